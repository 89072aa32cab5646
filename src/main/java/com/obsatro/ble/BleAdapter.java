/*
 * Thin wrapper that passes enabled checks, classic discovery and LE scanning straight to the
 * platform BluetoothAdapter, and builds a WatchDevice for an address. The wrapped adapter may be
 * null; exists() reports that, and every other method dereferences it, so exists() must be true
 * before they are called.
 */
package com.obsatro.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obsatro.ble.device.WatchDevice;

public class BleAdapter {

    private BluetoothAdapter mBtAdapter;

    public BleAdapter(BluetoothAdapter btAdapter) {
        this.mBtAdapter = btAdapter;
    }

    public boolean isEnabled() {
        return mBtAdapter.isEnabled();
    }

    public boolean exists() {
        return mBtAdapter != null;
    }

    public boolean startDiscovery() {
        return mBtAdapter.startDiscovery();
    }

    public boolean cancelDiscovery() {
        return mBtAdapter.cancelDiscovery();
    }

    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return mBtAdapter.startLeScan(callback);
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback callback){
        mBtAdapter.stopLeScan(callback);
    }

    public WatchDevice getWatchDevice(final Context context, final String address, final BleDevice.WatchBluetoothType watchBluetoothType, final boolean isPairing) {
        // Returns null when no BluetoothDevice comes back for the address; otherwise each call
        // builds a new WatchDevice carrying the given type and pairing flag.
        final BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(address);
        if (btDevice == null) {
            return null;
        }
        return new WatchDevice(context, btDevice, watchBluetoothType, isPairing);
    }

}
