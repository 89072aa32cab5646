/*
 * Carries the account e-mail for a password reset and converts it to and from JSON with Gson,
 * under the key "email".
 */
package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a password reset request: the e-mail address of the account.
 */
public class MySportsPasswordChangeRequest {

    @SerializedName("email")
    private String mEmail;

    public MySportsPasswordChangeRequest(String email) {
        mEmail = email;
    }

    @Override
    public String toString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }

    public static MySportsPasswordChangeRequest fromString(String jsonString) {
        return new Gson().fromJson(jsonString, MySportsPasswordChangeRequest.class);
    }
}
