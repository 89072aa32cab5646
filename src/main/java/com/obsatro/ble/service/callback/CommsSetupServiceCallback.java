/*
 * Callback for comms setup results, device capabilities and the watch's PIN answers.
 */
package com.obsatro.ble.service.callback;

import com.obsatro.ble.service.model.DeviceCapabilitiesObject;

public interface CommsSetupServiceCallback {

    void onCommsSetupInitialised(boolean success);

    void onCommsSetupReleased(boolean success);

    void onDeviceCapabilitiesReceived(DeviceCapabilitiesObject deviceCapabilitiesObject);

    /**
     * There is one method per AuthTokenResponse value: valid, invalid and reconnect.
     */
    void receivedValidAuthTokenExchange();

    void receivedInvalidAuthTokenExchange();

    void receivedReconnectAuthTokenExchange();
}
