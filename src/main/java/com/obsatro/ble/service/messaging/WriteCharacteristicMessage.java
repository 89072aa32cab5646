/*
 * Wraps one characteristic write on a given GATT connection. Whatever value is currently set on
 * the characteristic object is what gets written when execute runs, not a value captured at
 * construction.
 */
package com.obsatro.ble.service.messaging;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obsatro.util.Logger;

public final class WriteCharacteristicMessage extends Message {

    private static final String TAG = "WriteCharacteristicMessage";
    private final BluetoothGattCharacteristic mCharacteristic;
    private final BluetoothGatt mBluetoothGatt;

    /**
     * Nulls are refused at construction with NullPointerException, so every later method can
     * dereference both fields.
     */
    public WriteCharacteristicMessage(BluetoothGattCharacteristic characteristic, BluetoothGatt bluetoothGatt) {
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
        // A false return means the write was not started; it is logged only, and acknowledgement
        // is still left to the write callback.
        boolean result = mBluetoothGatt.writeCharacteristic(mCharacteristic);
        if (!result) {
            Logger.error(TAG, "Failed sending message:" + this);
        }
    }

    @Override
    public int hashCode() {
        return mCharacteristic.getUuid().hashCode() + mBluetoothGatt.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof WriteCharacteristicMessage) {
            WriteCharacteristicMessage other = (WriteCharacteristicMessage) o;
            // Equal when both gatt and characteristic are equal, which lets onCharacteristicWrite
            // rebuild an equal message from its arguments and acknowledge the queued write.
            if (mBluetoothGatt.equals(other.mBluetoothGatt) &&
                    mCharacteristic.equals(other.mCharacteristic)) {
                equals = true;
            }
        }
        return equals;
    }

    @Override
    public String toString() {
        return "WriteCharacteristicMessage with uuid:" + mCharacteristic.getUuid().toString();
    }
}
