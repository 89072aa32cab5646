package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * This model represents the response to a device registration.
 */
public class MySportsDeviceRegisteredResponse {

    /**
     * access_token
     */
    @SerializedName("access_token")
    String mAccessToken;

    /**
     * access_secret
     */
    @SerializedName("access_secret")
    String mAccessSecret;

    /**
     * error
     */
    @SerializedName("error")
    String mError;

    /**
     * status
     */
    @SerializedName("status")
    String mStatus;

    /**
     * device_id
     */
    @SerializedName("device_id")
    String mDeviceId;

    /**
     * Fields missing from the JSON stay null. A reply that carries only error and status leaves
     * both token fields null.
     */
    public static MySportsDeviceRegisteredResponse fromString(String jsonString) {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();

        Gson gson = builder.create();
        return gson.fromJson(jsonString, MySportsDeviceRegisteredResponse.class);
    }

    /**
     * Serialises every field, including access_token and access_secret, so the output carries the
     * credentials. Dates use yyyy-MM-dd and HTML characters are not escaped.
     */
    @Override
    public String toString() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();
        Gson gson = builder.create();
        return gson.toJson(this);
    }

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * @param accessToken the accessToken to set
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * @return the accessSecret
     */
    public String getAccessSecret() {
        return mAccessSecret;
    }

    /**
     * @param accessSecret the accessSecret to set
     */
    public void setAccessSecret(String accessSecret) {
        mAccessSecret = accessSecret;
    }

    /**
     * @return the error
     */
    public String getError() {
        return mError;
    }

    /**
     * @param error the error to set
     */
    public void setError(String error) {
        mError = error;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
