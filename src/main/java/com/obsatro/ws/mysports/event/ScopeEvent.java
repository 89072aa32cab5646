/*
 * Abstract base for JSON responses that describe a credential's principal, token type and granted
 * scope, read through the key lookups of HttpResponseJSONEvent.
 */
package com.obsatro.ws.mysports.event;

import com.obsatro.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ScopeEvent extends HttpResponseJSONEvent {
    private static final String TAG = "ScopeEvent";

    public String getPrincipal() {
        return getString("principal");
    }

    public String getTokenType() {
        return getString("token_type");
    }

    public List<String> getScope() {
        List<String> res = null;
        final JSONArray array = getArray("scope");
        // A missing or non-array scope field gives null, while an empty array gives an empty list,
        // so callers can tell the two cases apart.
        if (array == null) {
            res = null;
        } else {
            try {
                res = new ArrayList<>(array.length());
                for (int i=0;i<array.length();i++) {
                    res.add(array.getString(i));
                }
            } catch (final JSONException e) {
                Logger.error(TAG, "failed to getString from "+array);
                Logger.exception(e);
                res = null;
            }
        }
        return res;
    }

}
