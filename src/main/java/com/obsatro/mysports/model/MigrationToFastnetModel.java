/*
 * Holds the values for a migration request and turns them into a JSON object string with Gson.
 * Callers fill a Builder through chained setters and call build. The private constructor copies
 * each builder field across. toJson then writes each field under the key in its SerializedName
 * annotation, not under the Java field name. Fields that are never set stay null, and Gson's
 * default settings leave null fields out of the output, so those keys are simply absent.
 */
package com.obsatro.mysports.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MigrationToFastnetModel {

    @SerializedName("user_authorisation_token")
    private String mUserAuthorisationToken;

    @SerializedName("user_authorisation_scheme")
    private String mUserAuthorisationScheme;

    @SerializedName("watch_authorisation_token")
    private String mWatchAuthorisationToken;

    @SerializedName("watch_adress")
    private String mWatchAdress;

    @SerializedName("device_bluetooth_type")
    private String mDeviceBluetoothType;

    @SerializedName("device_sn")
    private String mDeviceSn;

    @SerializedName("device_info")
    private String mDeviceInfo;

    /**
     * The value is a String, so it is written as a JSON string such as "true", not as a JSON
     * boolean.
     */
    @SerializedName("golf_user")
    private String mIsGolfUser;

    @SerializedName("user_email")
    private String mUserEmail;

    /**
     * Leaves every field null, so toJson on an instance built this way yields the empty object {}.
     */
    public MigrationToFastnetModel() {

    }

    /**
     * Copies each builder field once, so later setter calls on the same builder do not change this
     * instance.
     */
    private MigrationToFastnetModel(Builder builder){
        mUserAuthorisationToken = builder.mUserAuthorisationToken;
        mUserAuthorisationScheme = builder.mUserAuthorisationScheme;
        mWatchAuthorisationToken = builder.mWatchAuthorisationToken;
        mWatchAdress = builder.mWatchAdrress;
        mDeviceBluetoothType = builder.mDeviceBluetoothType;
        mDeviceSn = builder.mDeviceSn;
        mDeviceInfo = builder.mDeviceInfo;
        mIsGolfUser = builder.mIsGolfUser;
        mUserEmail = builder.mUserEmail;
    }

    public String toJson() {
        // A new Gson with default settings is created on each call; the SerializedName keys set
        // the names, and null fields are skipped.
        Gson gson = new Gson();

        return gson.toJson(this);
    }

    /**
     * Each setter stores its value and returns this so calls can chain. Any setter may be skipped,
     * which leaves that key out of the JSON.
     */
    public static class Builder {
        private String mUserAuthorisationToken;
        private String mUserAuthorisationScheme;
        private String mWatchAuthorisationToken;
        private String mWatchAdrress;
        private String mDeviceBluetoothType;
        private String mDeviceSn;
        private String mDeviceInfo;
        private String mIsGolfUser;
        private String mUserEmail;

        public Builder setDeviceInfo(String deviceInfo) {
            mDeviceInfo = deviceInfo;
            return this;
        }
        public Builder setUserAuthorisationToken(String userAuthorisationToken) {
            mUserAuthorisationToken = userAuthorisationToken;
            return this;
        }

        public Builder setUserAuthorisationScheme(String userAuthorisationScheme) {
            mUserAuthorisationScheme = userAuthorisationScheme;
            return this;
        }

        public Builder setWatchAuthorisationToken(String watchAuthorisationToken) {
            mWatchAuthorisationToken = watchAuthorisationToken;
            return this;
        }

        public Builder setWatchAdress(String watchAdress) {
            mWatchAdrress = watchAdress;
            return this;
        }

        public Builder setDeviceBluetoothType(String deviceBluetoothType) {
            mDeviceBluetoothType = deviceBluetoothType;
            return this;
        }

        public Builder setDeviceSn(String deviceSn) {
            mDeviceSn = deviceSn;
            return this;
        }

        public Builder setIsGolfUser(String isGolfUser) {
            this.mIsGolfUser = isGolfUser;
            return this;
        }

        public Builder setUserEmail(String email) {
            this.mUserEmail = email;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current values, so one builder can
         * produce several models.
         */
        public MigrationToFastnetModel build() {
            return new MigrationToFastnetModel(this);
        }
    }
}
