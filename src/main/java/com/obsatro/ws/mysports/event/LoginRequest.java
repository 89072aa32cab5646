/*
 * Login payload serialised to JSON by Gson, using the key names given in the SerializedName
 * annotations rather than the Java field names.
 */
package com.obsatro.ws.mysports.event;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("email")
    private final String mUsername;

    @SerializedName("password")
    private final String mPassword;

    @SerializedName("token_request")
    private final boolean mRequestToken;

    public LoginRequest(String aUsername, String aPassword, boolean aRequestToken) {
        mUsername = aUsername;
        mPassword = aPassword;
        mRequestToken = aRequestToken;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isTokenRequested() {
        return mRequestToken;
    }

    /**
     * Produces an object with the keys email, password and token_request, for example
     * {"email":"a","password":"b","token_request":true}; by Gson's defaults a null field is left
     * out of the output.
     */
    public String toJson() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

}
