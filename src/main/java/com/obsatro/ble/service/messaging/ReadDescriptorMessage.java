/*
 * Wraps one descriptor read on a given GATT connection. The proxy queues it, starts it with
 * execute, and identifies its completion by equality with the message built in onDescriptorRead.
 */
package com.obsatro.ble.service.messaging;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.obsatro.util.Logger;

/**
 * This command will let the GATT IO read a gatt descriptor
 */
public class ReadDescriptorMessage extends Message {

    private static final String TAG = "ReadDescriptorMessage";
    private final BluetoothGattDescriptor mDescriptor;
    private final BluetoothGatt mBluetoothGatt;

    /**
     * Rejects a null descriptor or gatt at once with NullPointerException; the fields are final
     * and not checked again.
     */
    public ReadDescriptorMessage(BluetoothGattDescriptor descriptor, BluetoothGatt bluetoothGatt) {
        if (descriptor == null) {
            throw new NullPointerException("descriptor cant be null");
        }
        if (bluetoothGatt == null) {
            throw new NullPointerException("bluetoothGatt cant be null");
        }
        mDescriptor = descriptor;
        mBluetoothGatt = bluetoothGatt;
    }

    @Override
    public void execute() {
        // When readDescriptor returns false the read was not started; the failure is just logged,
        // and no queue state changes here.
        boolean result = mBluetoothGatt.readDescriptor(mDescriptor);
        if (!result) {
            Logger.error(TAG, "Failed reading message:" + this);
        }
    }

    @Override
    public int hashCode() {
        return mDescriptor.getUuid().hashCode() + mBluetoothGatt.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof ReadDescriptorMessage) {
            ReadDescriptorMessage other = (ReadDescriptorMessage) o;
            // A write message for the same descriptor is not equal, because the instanceof check
            // restricts matches to ReadDescriptorMessage.
            if (mBluetoothGatt.equals(other.mBluetoothGatt) &&
                    mDescriptor.equals(other.mDescriptor)) {
                equals = true;
            }
        }
        return equals;
    }

    @Override
    public String toString() {
        return "ReadDescriptorMessage with uuid:" + mDescriptor.getUuid().toString();
    }
}
