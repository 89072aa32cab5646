/*
 * Holds the raw capability bytes reported by a device and answers whether a given capability is
 * supported. Each DeviceCapabilities constant maps to one bit, chosen by its ordinal.
 */
package com.obsatro.ble.service.model;

import java.io.Serializable;

public class DeviceCapabilitiesObject implements Serializable {

    private static final long serialVersionUID = -8671884948462768524L;

    private boolean mIsSuccessful;

    private byte[] mDeviceCapabilitiesData;

    public boolean isSuccessful() {
        return mIsSuccessful;
    }

    public void setIsSuccessful(boolean isSuccessful) {
        mIsSuccessful = isSuccessful;
    }

    public void setByteArray(byte[] value) {
        mDeviceCapabilitiesData = value;
    }

    public byte[] getByteArray() {
        return mDeviceCapabilitiesData;
    }

    /**
     * Bit n is in byte n/8 at bit n%8, least significant bit first. For OTA_FIRMWARE_UPDATE,
     * ordinal 9, that is byte 1, bit 1. The array must be set and long enough: the last constant,
     * ordinal 19, needs three bytes.
     */
    public boolean isCapabilitySupported(DeviceCapabilities deviceCapability) {

        final int byteLocation = deviceCapability.ordinal() / 8;
        final int bitLocation = deviceCapability.ordinal() % 8;

        return (((mDeviceCapabilitiesData[byteLocation]) >> bitLocation) & (0x01)) == 1;
    }

    /**
     * The declaration order is the bit position, so reordering constants or inserting one in the
     * middle shifts every later capability to a different bit.
     */
    public enum DeviceCapabilities {
        REST_API,  // 0
        UI_PROD,  // 1
        SETTING_SYNC_OVER_REST,  // 2
        ALWAYS_ON_CONNECTION,  // 3
        NOTIFICATIONS,  // 4
        QUICK_GPS,  // 5
        SET_UTC_TIME,  // 6
        SET_UTC_TIME_OVER_REST,  // 7
        REBOOT,  // 8
        OTA_FIRMWARE_UPDATE,  // 9
        POWER_SAVING_MODE,  // 10
        DEVICE_INITIATED_BKGND_SYNC,  // 11
        SPORTS_ACTIVITIES,  // 12
        GOLF_ACTIVITIES,  // 13
        STEP_COUNTING,  // 14
        SETTING_GOALS_UI,  // 15
        MAX_RELIABLE_FILE_SEND_500_BYTES_PER_SEC,  // 16
        SPLIT_FIRMWARE_STITCHING,  // 17
        MANIFESTIBLE_FILES,  // 18
        RECOVERABLE_FILE_TRANSFER,  // 19
    }
}
