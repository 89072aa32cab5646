/*
 * Builds the JSON body of a login request from an email, a password and two flags, and reads one
 * back; Gson leaves a flag false when it is absent from the JSON given to fromString.
 */
package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * This model is used for a login request. It contains the relevant request
 * body fields.
 */

public class MySportsLoginRequest {

    /**
     * email
     */
    @SerializedName("email")
    private String mEmail;

    /**
     * password
     */
    @SerializedName("password")
    private String mPassword;

    /**
     * remember me
     */
    @SerializedName("remember_me")
    private boolean mRememberMe;

    /**
     * request token
     */
    @SerializedName("token_request")
    private boolean mRequestToken;

    public MySportsLoginRequest(String email, String password, boolean rememberMe,
            boolean requestToken) {
        mEmail = email;
        mPassword = password;
        mRememberMe = rememberMe;
        mRequestToken = requestToken;
    }

    @Override
    public String toString() {
        // The output is the full request body, password included; with escaping off, a password
        // containing & or < is written as typed, and fromString's default Gson reads either form.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }

    public static MySportsLoginRequest fromString(String jsonString) {
        return new Gson().fromJson(jsonString, MySportsLoginRequest.class);
    }
}
