/*
 * Wraps the platform BluetoothManager and builds a BleAdapter from its adapter; with a null
 * manager, getAdapter() returns null and exists() returns false.
 */
package com.obsatro.ble;

import android.bluetooth.BluetoothManager;

public class BleManager {

    private BluetoothManager mBtManager;
    private BleAdapter mBleAdapter;

    public BleManager(BluetoothManager btManager) {
        this.mBtManager = btManager;
        if (btManager != null) {
            this.mBleAdapter = new BleAdapter(btManager.getAdapter());
        }
    }

    public BleAdapter getAdapter() {
        return mBleAdapter;
    }

    public boolean exists() {
        return mBtManager != null;
    }

}
