/*
 * Pairs a User with a signed URL as the body of a user detail request and converts it to and from
 * JSON with Gson.
 */
package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * This model is used for a user detail request. It contains the relevant body fields.
 */
public class MySportsUserDetailRequest {

    /** user */
    @SerializedName("user")
    User mUser;

    /** signed_url */
    @SerializedName("signed_url")
    String mSignedUrl;

    public MySportsUserDetailRequest(User user, String signedUrl) {
        mUser = user;
        mSignedUrl = signedUrl;
    }

    @Override
    public String toString() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();
        Gson gson = builder.create();
        return gson.toJson(this);
    }

    public static MySportsUserDetailRequest fromString(String jsonString) {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();

        Gson gson = builder.create();
        return gson.fromJson(jsonString, MySportsUserDetailRequest.class);
    }
}
