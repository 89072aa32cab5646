/*
 * Holds one scan hit: name, address, discovered flag and watch Bluetooth type. Equality and hash
 * depend only on the address, so repeated hits for the same device collapse into one entry in a
 * set.
 */
package com.obsatro.ble;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BleScanResult {

    private static final String TAG = "BleScanResult";

    String mName;
    String mAddress;
    boolean mIsDiscovered;
    BleDevice.WatchBluetoothType mWatchBluetoothType;

    public BleScanResult(String name, String address, boolean isDiscovered, BleDevice.WatchBluetoothType watchBluetoothType) {
        this.mName = name;
        this.mAddress = address;
        this.mIsDiscovered = isDiscovered;
        this.mWatchBluetoothType = watchBluetoothType;
    }

    public String getName() {
        // A null name is replaced by a fixed default name.
        return mName != null ? mName : "TomTom SportsWatch";
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean isDiscovered() {
        return mIsDiscovered;
    }

    public BleDevice.WatchBluetoothType getWatchBluetoothType() {
        return mWatchBluetoothType;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof BleScanResult) {
            BleScanResult other = (BleScanResult) o;

            // Compares addresses only; name, discovered flag and type are ignored, which keeps
            // equals() consistent with hashCode().
            result = mAddress.equals(other.getAddress());
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .append(this.mAddress)
                .toHashCode();
    }

}
