/*
 * Wraps one DeviceInformationObject, set once in the constructor and handed back unchanged by
 * getDIO; a null passed in is stored as is.
 */
package com.obsatro.ble.device.event;

import com.obsatro.ble.service.model.DeviceInformationObject;

public class DeviceInformationObjectEvent {
    private DeviceInformationObject mDIO;

    public DeviceInformationObjectEvent(DeviceInformationObject dio) {
        mDIO = dio;
    }

    public DeviceInformationObject getDIO() {
        return mDIO;
    }
}
