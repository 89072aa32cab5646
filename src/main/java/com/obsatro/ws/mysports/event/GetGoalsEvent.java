package com.obsatro.ws.mysports.event;

import com.google.gson.JsonParseException;
import com.squareup.okhttp.Response;
import com.obsatro.http.HttpResponseEvent;
import com.obsatro.util.Logger;
import com.obsatro.ws.model.MySportsGoalsResponse;

/**
 * Response to a request for the user's goals; the body is parsed into a MySportsGoalsResponse.
 */
public class GetGoalsEvent extends HttpResponseEvent {
    private static final String TAG = "GetGoalsEvent";

    private MySportsGoalsResponse mMySportsGoalsResponse;

    @Override
    public void setResponse(final Response response) {
        super.setResponse(response);
        final String body = getBodyString();
        if (isSuccessful() && body != null) {
            try {
                mMySportsGoalsResponse = MySportsGoalsResponse.fromString(body);
            } catch (final JsonParseException e) {
                Logger.error(TAG, "Couldn't parse goals: " + e.getMessage());
                mMySportsGoalsResponse = null;
            }
        }
    }

    /**
     * @return the parsed goals, or null when the request failed or the body could not be parsed.
     */
    public MySportsGoalsResponse getMySportsGoalsResponse() {
        return mMySportsGoalsResponse;
    }
}
