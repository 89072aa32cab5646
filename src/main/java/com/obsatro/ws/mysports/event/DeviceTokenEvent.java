package com.obsatro.ws.mysports.event;

/**
 * Response to a request for new watch credentials: the token and secret to write to the watch and
 * the auth code that registers the watch to the account.
 */
public class DeviceTokenEvent extends HttpResponseJSONEvent {

    public String getToken() {
        return getString("token");
    }

    public String getSecret() {
        return getString("secret");
    }

    public String getAuth() {
        return getString("auth");
    }
}
