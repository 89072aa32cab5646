package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;

/**
 * A subscriber of {@link TTGattCallback}. Characteristic and descriptor events reach it only for
 * services it claims; subscribers are keyed by getClassName().
 */
public abstract class GattCallbackInterface extends BluetoothGattCallback {

    public abstract boolean isRelevantToService(BluetoothGattService service);

    public abstract String getClassName();
}
