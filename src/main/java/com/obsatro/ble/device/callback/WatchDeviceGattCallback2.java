/*
 * Abstract base for GattCallbackInterface callbacks: it accepts every service as relevant and
 * makes subclasses implement connection state, descriptor write, RSSI and service discovery
 * handling.
 */
package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public abstract class WatchDeviceGattCallback2 extends GattCallbackInterface {

    @Override
    public boolean isRelevantToService(BluetoothGattService service) {
        return true;
    }

    @Override
    public String getClassName() {
        // Returns this abstract class's name rather than the subclass's, so every subclass reports
        // the same name.
        return WatchDeviceGattCallback2.class.getName();
    }

    @Override
    public abstract void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    @Override
    public abstract void onDescriptorWrite(BluetoothGatt gatt,
                                           BluetoothGattDescriptor descriptor, int status);

    @Override
    public abstract void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    @Override
    public abstract void onServicesDiscovered(BluetoothGatt gatt, int status);

}
