/*
 * Reads login tokens from a JSON response through the lookups inherited from
 * HttpResponseJSONEvent; each method returns null when the expected fields are missing.
 */
package com.obsatro.ws.mysports.event;

import android.util.Pair;

import com.obsatro.util.Logger;

public class LoginEvent extends HttpResponseJSONEvent {
    private static final String TAG = "LoginEvent";

    public String getBearerToken() {
        String ret = null;
        final String type = getString("token_type");
        // The type comparison ignores case, so "bearer" and "BEARER" both yield the token, while
        // any other type or a missing type logs an error and returns null.
        if (type != null && type.equalsIgnoreCase("Bearer")) {
            ret = getString("token");
        } else {
            Logger.error(TAG,"No tokens found!");
        }
        return ret;
    }

    public Pair<String, String> getAuthTokenAndScheme() {
        final String type = getString("token_type");
        // The pair holds the token first and the scheme second; when token_type is missing or
        // empty the method returns null.
        return (type != null && !type.isEmpty()) ? new Pair<>(getString("token"), type) : null;
    }
}
