/*
 * Describes a request to change one device setting: a Type plus either an on/off flag or an
 * integer value, chosen by which constructor is used.
 */
package com.obsatro.ble.device.event;

public class DeviceSettingChangeRequestEvent {

    public enum Type {
        ALL_DAY_HEART_RATE,
        SLEEP_TRACKING,
        PHONE_NOTIFICATIONS,
        WRIST_SIDE,
        GESTURE_DETECTION,
    }

    private final Type mType;
    private int mIntValue ;
    private boolean mEnabled;

    /**
     * Leaves mIntValue at its default 0, so getIntValue carries no meaning for flag-style
     * requests.
     */
    public DeviceSettingChangeRequestEvent(final Type type, final boolean enabled) {
        mType = type;
        mEnabled = enabled;
    }

    /**
     * Leaves mEnabled at its default false, so callers must read getIntValue, not isEnabled, for
     * these requests.
     */
    public DeviceSettingChangeRequestEvent(final Type type, final int value) {
        mType = type;
        mIntValue = value;
    }

    public Type getType() {
        return mType;
    }

    public int getIntValue() {
        return mIntValue;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public String toString(){
        return "DeviceSettingChangeRequestEvent{" +
                "mType = " + mType +
                "mEnabled = " + mEnabled +
                "mIntValue = " + mIntValue +
                "}";
    }
}
