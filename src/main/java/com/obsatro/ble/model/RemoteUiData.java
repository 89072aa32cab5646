package com.obsatro.ble.model;

import com.google.gson.Gson;

/**
 * Setting flags paired with has* flags saying which features the connected watch supports.
 */
public class RemoteUiData {

    /** Flag representing the All Day HR settings on the remote ui. */
    public boolean allDayHeartRate = false;

    /** Flag representing the Sleep Tracking settings on the remote ui. */
    public boolean sleepTracking = false;

    /** Flag representing the phone notification setting on the remote ui. */
    public boolean phoneNotifications = false;

    /** Flag representing the gesture detection feature in the watch. */
    public boolean gestureDetection = false;

    /** Flag representing if the watch is worn on left or right hand. */
    public int wristSide = 0;

    /**
     * Flag representing if the device supports the all day heart rate feature.
     * This is then used to know which feature is supported on the watch that is connected.
     */
    public boolean hasAllDayHeartRate = false;

    /**
     * Flag representing if the device supports sleep tracking feature.
     */
    public boolean hasSleepTracking = false;

    /**
     * Flag representing if the device has phone notification support.
     */
    public boolean hasPhoneNotifications = false;

    /**
     * Flag representing if this device supports gesture detection and wrist side detection.
     */
    public boolean hasGestureDetection = false;
    public boolean hasWristSide = false;

    @Override
    public String toString() {
        // Only the setting values are printed; the has* support flags are left out.
        return "RemoteUiData{" +
                "allDayHeartRate=" + allDayHeartRate +
                ", sleepTracking=" + sleepTracking +
                ", phoneNotifications=" + phoneNotifications +
                ", gestureDetection=" + gestureDetection +
                ", wristSide=" + wristSide +
                '}';
    }

    /**
     * Converts object to json string.
     *
     * @return String containing json representation of current settings.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        // Gson writes every field by name, so renaming a field changes its JSON key and values
        // stored under the old key are not read back.
        return gson.toJson(this);
    }

    /**
     * Populates RemoteUiData using a json string.
     *
     * @param jsonString Json representation of current object.
     * @return RemoteUiData object, null if the json string is null or empty.
     */
    public static RemoteUiData fromJson(String jsonString) {
        Gson gson = new Gson();
        // Keys missing from the JSON leave the field initializer values, false or 0.
        return gson.fromJson(jsonString, RemoteUiData.class);
    }
}
