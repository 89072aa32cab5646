/*
 * Callback reporting whether device information setup succeeded, then the DeviceInformationObject
 * that was read.
 */
package com.obsatro.ble.service.callback;

import com.obsatro.ble.service.model.DeviceInformationObject;

public interface DeviceInformationServiceCallback {

    void onDeviceInformationInitialised(boolean success);

    void onDeviceInformationReceived(DeviceInformationObject deviceInformationObject);
}
