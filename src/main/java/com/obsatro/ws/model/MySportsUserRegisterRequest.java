/*
 * Holds a User, a password and a signed URL as the body of a user registration request, written
 * and read with Gson under the names user, password and signed_url.
 */
package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class MySportsUserRegisterRequest {

    /**
     * mUser
     */
    @SerializedName("user")
    User mUser;

    /**
     * mPassword
     */
    @SerializedName("password")
    String mPassword;

    /**
     * signed_url
     */
    @SerializedName("signed_url")
    String mSignedUrl;

    public MySportsUserRegisterRequest(User user, String password, String signedUrl) {
        mUser = user;
        mPassword = password;
        mSignedUrl = signedUrl;
    }

    @Override
    public String toString() {
        // Uses the same settings as the user detail request: any Date reached through User is
        // written as a day with no time part, and URL characters such as & stay unescaped.
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();
        Gson gson = builder.create();
        return gson.toJson(this);
    }

    public static MySportsUserRegisterRequest fromString(String jsonString) {
        // Reading uses the same pattern, so a day string written by toString parses back to
        // midnight of that day in the default time zone.
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();

        Gson gson = builder.create();
        return gson.fromJson(jsonString, MySportsUserRegisterRequest.class);
    }

}
