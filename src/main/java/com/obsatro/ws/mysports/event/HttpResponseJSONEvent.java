/*
 * Lazily parses the response body as a JSON object and gives subclasses lookups by key. decode
 * parses the body once into the json field, and getString and getArray then read that field. A
 * failed lookup is logged and returns null instead of throwing.
 */
package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;
import com.obsatro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseJSONEvent extends HttpResponseEvent {
    private static final String TAG = "HttpResponseJSONEvent";

    private JSONObject json;

    /**
     * Parses only while json is still null, so the first successful call caches the object for
     * every later lookup. A missing body raises JSONException, which the callers below catch.
     */
    private JSONObject decode() throws JSONException {
        if (json == null) {
            final String s = getBodyString();
            if (s != null) {
                json = new JSONObject(s);
            } else {
                throw new JSONException("no body");
            }
        }
        return null;
    }

    String getString(final String aTag) {
        String res = null;
        try {
            decode();
            // A key that is absent or holds a value that is not a string throws JSONException, so
            // the method logs the failure and returns null.
            res = json.getString(aTag);
        } catch (final JSONException e) {
            Logger.error(TAG, "failed to getString "+aTag+" from "+json);
            Logger.exception(e);
        }
        return res;
    }

    JSONArray getArray(final String aTag) {
        JSONArray res = null;
        try {
            decode();
            res = json.getJSONArray(aTag);
        } catch (final JSONException e) {
            Logger.error(TAG, "failed to getString "+aTag+" from "+json);
            Logger.exception(e);
        }
        return res;
    }
}
