/*
 * Holds a watch's device information strings and derives its WatchDeviceType from the hardware
 * revision. The type is set only in setHardwareRevision, which asks DeviceCapabilitiesUtil for it.
 * If the result is NONE or the revision is empty, it falls back to SPORTS_WATCH and logs an
 * "Unknown Device" analytics event, and it always records the chosen type as a Crashlytics string.
 * toJsonString and fromJson carry the string fields under short keys. The type itself is not
 * written to JSON; fromJson works it out again through setHardwareRevision.
 */
package com.obsatro.ble.service.model;

import android.text.TextUtils;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.util.AnswersEventHelper;
import com.obsatro.ble.util.DeviceCapabilitiesUtil;
import com.obsatro.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInformationObject implements Serializable {

    private static final long serialVersionUID = 5551966739913887514L;

    /**
     * Crashlytics key under which the current watch type's name is stored; it is public so other
     * code can use the same key.
     */
    public static final String WATCH_DEVICE_TYPE = "WatchDeviceType";

    private static final String TAG = "DeviceInformationObject";

    /**
     * These keys are shared by toJsonString and fromJson; renaming one means JSON written with the
     * old key no longer fills that field.
     */
    private static final String SYSTEM_ID = "systemId";
    private static final String MODEL_NUMBER = "modNum";
    private static final String SERIAL_NUMBER = "serNum";
    private static final String HW_REVISION = "hwRev";
    private static final String SW_REVISION = "swRev";
    private static final String MANUFACTURER_NAME = "manName";
    private static final String WATCH_NAME = "watchName";

    /**
     * Starts true, unlike the success flags of the battery and capability objects, which start
     * false.
     */
    private boolean mIsSuccessful = true;
    private String mSystemId;
    private String mModelNumber;
    private String mSerialNumber;
    private String mHardwareRevision;
    private String mSoftwareRevision;
    private String mManufacturerName;
    private String mWatchName;
    /**
     * Null until setHardwareRevision has run; after that it is never NONE, since NONE is replaced
     * by SPORTS_WATCH.
     */
    private WatchDevice.WatchDeviceType mWatchDeviceType;

    public boolean isSuccessful() {
        return mIsSuccessful;
    }

    public void setSuccessful(boolean isSuccessful) {
        mIsSuccessful = isSuccessful;
    }

    public String getSystemId() {
        return mSystemId;
    }

    public void setSystemId(String systemId) {
        mSystemId = systemId;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public void setModelNumber(String modelNumber) {
        mModelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    /**
     * Besides storing the revision, each call recomputes the watch type. The unknown-device event
     * reads mSerialNumber, so the serial number should be set first, as fromJson does; otherwise
     * the event carries null or an older value.
     */
    public void setHardwareRevision(String hardwareRevision) {
        mHardwareRevision = hardwareRevision;
        if (!TextUtils.isEmpty(hardwareRevision)) {
            WatchDevice.WatchDeviceType watchDeviceType = DeviceCapabilitiesUtil.getWatchDeviceType(hardwareRevision);
            if (watchDeviceType == WatchDevice.WatchDeviceType.NONE) {
                CustomEvent event = new CustomEvent("Unknown Device");
                event.putCustomAttribute("hardwareRevision", hardwareRevision);
                event.putCustomAttribute("serialNumber", mSerialNumber);
                AnswersEventHelper.logEvent(event);

                // We do not want to return NONE as the watch type. Set to a default of SportsWatch.
                watchDeviceType = WatchDevice.WatchDeviceType.SPORTS_WATCH;
            }
            setWatchDeviceType(watchDeviceType);
        } else {
            // A null or empty revision skips the lookup entirely, and the event records the
            // literal "isEmpty" in place of the revision.
            CustomEvent event = new CustomEvent("Unknown Device");
            event.putCustomAttribute("hardwareRevision", "isEmpty");
            AnswersEventHelper.logEvent(event);

            // We do not want to return NONE as the watch type. Set to a default of SportsWatch.
            setWatchDeviceType(WatchDevice.WatchDeviceType.SPORTS_WATCH);
        }
    }

    public String getSoftwareRevision() {
        return mSoftwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        mSoftwareRevision = softwareRevision;
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        mManufacturerName = manufacturerName;
    }

    public String getWatchName() {
        return mWatchName;
    }

    public void setWatchName(String watchName) {
        mWatchName = watchName;
    }

    /**
     * Private, so the type can change only through setHardwareRevision; each change is also pushed
     * to Crashlytics, so crash reports carry the latest type.
     */
    private void setWatchDeviceType(WatchDevice.WatchDeviceType watchDeviceType) {
        mWatchDeviceType = watchDeviceType;
        Logger.setCrashlyticsString(WATCH_DEVICE_TYPE, mWatchDeviceType.name());
    }

    public WatchDevice.WatchDeviceType getWatchDeviceType() {
        return mWatchDeviceType;
    }

    /**
     * Model number and hardware revision are left out. Manufacturer and watch name add an extra
     * newline after their value, and a null field leaves its label with no value.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("System Id : ");
        if (mSystemId != null) {
            sb.append(mSystemId);
        }

        sb.append("\nSerial Number : ");
        if (mSerialNumber != null) {
            sb.append(mSerialNumber);
        }

        sb.append("\nSoftware Revision : ");
        if (mSoftwareRevision != null) {
            sb.append(mSoftwareRevision);
        }

        sb.append("\nManufacturer Name : ");
        if (mManufacturerName != null) {
            sb.append(mManufacturerName + "\n");
        }

        sb.append("\nWatch Name : ");
        if (mWatchName != null) {
            sb.append(mWatchName + "\n");
        }

        return sb.toString();
    }

    /**
     * putOpt skips null values, so unset fields are left out of the JSON instead of being written
     * as null; a JSONException makes the method return null.
     */
    public String toJsonString() {
        JSONObject deviceInfoJson = new JSONObject();
        try {
            deviceInfoJson.putOpt(SYSTEM_ID, mSystemId);
            deviceInfoJson.putOpt(MODEL_NUMBER, mModelNumber);
            deviceInfoJson.putOpt(SERIAL_NUMBER, mSerialNumber);
            deviceInfoJson.putOpt(HW_REVISION, mHardwareRevision);
            deviceInfoJson.putOpt(SW_REVISION, mSoftwareRevision);
            deviceInfoJson.putOpt(MANUFACTURER_NAME, mManufacturerName);
            deviceInfoJson.putOpt(WATCH_NAME, mWatchName);

        } catch (JSONException e) {
            Logger.error(TAG, e);
            return null;
        }

        return deviceInfoJson.toString();
    }

    /**
     * Returns null when the text cannot be parsed as a JSON object.
     */
    public static DeviceInformationObject fromJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            DeviceInformationObject deviceInformationObject = new DeviceInformationObject();
            // optString gives an empty string for a missing key, so absent fields become "" rather
            // than null. A missing hwRev therefore leads to SPORTS_WATCH and an "isEmpty" event.
            deviceInformationObject.setSystemId(jsonObject.optString(SYSTEM_ID));
            deviceInformationObject.setModelNumber(jsonObject.optString(MODEL_NUMBER));
            // Set before the hardware revision, so that the unknown-device event raised there can
            // include the serial number.
            deviceInformationObject.setSerialNumber(jsonObject.optString(SERIAL_NUMBER));
            deviceInformationObject.setHardwareRevision(jsonObject.optString(HW_REVISION));
            deviceInformationObject.setSoftwareRevision(jsonObject.optString(SW_REVISION));
            deviceInformationObject.setManufacturerName(jsonObject.optString(MANUFACTURER_NAME));
            deviceInformationObject.setWatchName(jsonObject.optString(WATCH_NAME));
            return deviceInformationObject;
        } catch (JSONException e) {
            Logger.error(TAG, e);
            return null;
        }
    }

}
