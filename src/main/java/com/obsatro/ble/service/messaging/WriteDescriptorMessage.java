/*
 * Wraps one descriptor write on a given GATT connection. It is the one message type MessageProxy
 * accepts with only a warning while another message is still pending.
 */
package com.obsatro.ble.service.messaging;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.obsatro.util.Logger;

public class WriteDescriptorMessage extends Message {

    private static final String TAG = "WriteDescriptorMessage";
    private final BluetoothGattDescriptor mDescriptor;
    private final BluetoothGatt mBluetoothGatt;

    /**
     * Both the descriptor and the gatt must be non-null; either null throws NullPointerException
     * before any field is set.
     */
    public WriteDescriptorMessage(BluetoothGattDescriptor descriptor, BluetoothGatt bluetoothGatt) {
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
        // Unlike the other message types, a successful start of the write is also logged, at debug
        // level.
        boolean result = mBluetoothGatt.writeDescriptor(mDescriptor);
        if (!result) {
            Logger.error(TAG, "Failed sending message:" + this);
        } else {
            Logger.debug(TAG, "Succeeded sending message:" + this);
        }
    }

    @Override
    public int hashCode() {
        return mDescriptor.getUuid().hashCode() + mBluetoothGatt.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof WriteDescriptorMessage) {
            WriteDescriptorMessage other = (WriteDescriptorMessage) o;
            // Only a WriteDescriptorMessage on the same gatt with an equal descriptor matches, so
            // a read of that descriptor cannot acknowledge a pending write.
            if (mBluetoothGatt.equals(other.mBluetoothGatt) &&
                    mDescriptor.equals(other.mDescriptor)) {
                equals = true;
            }
        }
        return equals;
    }

    @Override
    public String toString() {
        return "WriteDescriptorMessage with uuid:" + mDescriptor.getUuid().toString();
    }
}
