/*
 * Wraps one characteristic read on a given GATT connection. MessageProxy can queue it, start it
 * with execute, and match the read callback against it with equals.
 */
package com.obsatro.ble.service.messaging;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obsatro.util.Logger;

public class ReadCharacteristicMessage extends Message {

    private static final String TAG = "ReadCharacteristicMessage";
    private final BluetoothGattCharacteristic mCharacteristic;
    private final BluetoothGatt mBluetoothGatt;

    /**
     * Both arguments are required; a null throws NullPointerException here, so execute, hashCode
     * and toString can use the fields without checks.
     */
    public ReadCharacteristicMessage(BluetoothGattCharacteristic characteristic, BluetoothGatt bluetoothGatt) {
        if (characteristic == null) {
            throw new NullPointerException("characteristic cant be null");
        }
        if (bluetoothGatt == null) {
            throw new NullPointerException("bluetoothGatt cant be null");
        }
        mCharacteristic = characteristic;
        mBluetoothGatt = bluetoothGatt;
    }

    @Override
    public void execute() {
        // A false result means the read could not be started; it is only logged, and the message
        // is not removed from the proxy's queue here.
        boolean result = mBluetoothGatt.readCharacteristic(mCharacteristic);
        if (!result) {
            Logger.error(TAG, "Failed reading message:" + this);
        }
    }


    @Override
    public int hashCode() {
        return mCharacteristic.getUuid().hashCode() + mBluetoothGatt.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof ReadCharacteristicMessage) {
            ReadCharacteristicMessage other = (ReadCharacteristicMessage) o;
            // Matches only another read message on the same gatt with an equal characteristic;
            // this is how the message built in onCharacteristicRead finds the queued one.
            if (mBluetoothGatt.equals(other.mBluetoothGatt) &&
                    mCharacteristic.equals(other.mCharacteristic)) {
                equals = true;
            }
        }
        return equals;
    }

    @Override
    public String toString() {
        return "ReadCharacteristicMessage with uuid:" + mCharacteristic.getUuid().toString();
    }
}
