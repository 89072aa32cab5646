/*
 * Callback told of a Bluetooth state change; no new state is passed.
 */
package com.obsatro.ble.device.callback;

public interface BluetoothStateReceiverCallback {

    void onBluetoothStateChanged();
}
