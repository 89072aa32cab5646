/*
 * Carries the auth value, device id and product id of a device registration and converts itself to
 * and from JSON with Gson, using the names given by SerializedName.
 */
package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class MySportsDeviceRegisterRequest {

    /**
     * auth
     */
    @SerializedName("auth")
    String mAuth;

    /**
     * device_id
     */
    @SerializedName("device_id")
    String mDeviceId;

    /**
     * product_id
     */
    @SerializedName("product_id")
    String mProductId;

    public MySportsDeviceRegisterRequest(String auth, String deviceId, String productId) {
        mAuth = auth;
        mDeviceId = deviceId;
        mProductId = productId;
    }

    @Override
    public String toString() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();
        Gson gson = builder.create();
        return gson.toJson(this);
    }

    /**
     * Gson returns null for null or empty input instead of throwing.
     */
    public static MySportsDeviceRegisterRequest fromString(String jsonString) {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();

        Gson gson = builder.create();
        return gson.fromJson(jsonString, MySportsDeviceRegisterRequest.class);
    }
}
