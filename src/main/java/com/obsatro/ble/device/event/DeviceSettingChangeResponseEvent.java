/*
 * Reports whether a device setting change succeeded, tagged with the request Type so a listener
 * can pair it with the DeviceSettingChangeRequestEvent it answers.
 */
package com.obsatro.ble.device.event;

public class DeviceSettingChangeResponseEvent {

    private boolean mSuccess;

    private DeviceSettingChangeRequestEvent.Type mRequestType;

    public DeviceSettingChangeResponseEvent(final boolean success, final DeviceSettingChangeRequestEvent.Type requestType) {
        mSuccess = success;
        mRequestType = requestType;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public DeviceSettingChangeRequestEvent.Type getRequestType() {
        return mRequestType;
    }

    @Override
    public String toString(){
        // Only the success flag is printed; the request type is left out.
        return String.format("DeviceSettingChangeResponseEvent{success=%b}", mSuccess);
    }
}
