/*
 * Serializes GATT operations so that only one runs at a time. sendMessage queues each Message and
 * runs it at once only if the queue was empty. The GATT callback built in the constructor turns
 * each read or write completion into a message of the same kind. It passes that message to
 * acknowledgeMessage, which removes the matching queue head and runs the next message. All public
 * methods that touch the queue are synchronized on the proxy. clearQueue also sets a flag that
 * makes sendMessage drop later messages, while removeMessages only empties the queue.
 */
package com.obsatro.ble.service.messaging;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.obsatro.ble.device.callback.MessageProxyGattCallback;
import com.obsatro.util.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Restricts sending messages, also guarantees one message is sent and acknowledged before moving to the next.
 */
public class MessageProxy {

    /**
     * The head is the message currently running on the device; the entries behind it wait for its
     * acknowledgement.
     */
    private ConcurrentLinkedQueue<Message> mMessageQueue = new ConcurrentLinkedQueue<Message>();
    private static final String TAG = "MessageProxy";
    /**
     * Only clearQueue sets this, and nothing in this class sets it back to false, so after
     * clearQueue every later sendMessage is dropped.
     */
    private boolean mIgnoreNewMessages = false;
    private MessageProxyGattCallback mMessageProxyGattCallback;

    public MessageProxy() {
        initGattCallback();
    }

    /**
     * If another message is already pending, a non-descriptor message is logged as an exception
     * and a descriptor write only as a warning, but both are still queued to run later.
     */
    public synchronized void sendMessage(Message message) {
        if (!mIgnoreNewMessages) {
            Logger.debug(TAG, "Sending message:" + message);
            boolean sendFirstMessage = false;
            if (mMessageQueue.isEmpty()) {
                Logger.debug(TAG, "Adding to an empty list.");
                sendFirstMessage = true;
            } else if (!(message instanceof WriteDescriptorMessage)) {
                Exception e = new Exception(
                        "Attempting to send a message " + "before the current message is complete." + message);
                Logger.exception(e);
            } else {
                Logger.warning(TAG, "Attempting to write a descriptor before the current message is complete." +
                        message);

            }
            // Queued before it runs so that, when its completion reaches acknowledgeMessage, this
            // message is already the head it is compared against.
            mMessageQueue.add(message);
            if (sendFirstMessage) {
                Logger.debug(TAG, "Sending first message.");
                message.execute();
            }
        } else {
            Logger.warning(TAG, "Ignoring message due to flag.");
        }
    }

    /**
     * Returns true only when the message equals the queue head; it then removes the head and runs
     * the next message, if any. On an empty queue or a mismatch nothing changes and it returns
     * false.
     */
    public synchronized boolean acknowledgeMessage(Message message) {
        boolean haveAcknowledged = false;
        Logger.debug(TAG, "Acknowledging message:" + message);
        Message currentMessage = mMessageQueue.peek();
        if (currentMessage != null && currentMessage.equals(message)) {
            mMessageQueue.remove();

            if (!mMessageQueue.isEmpty()) {
                Logger.debug(TAG, "Sending next message.");
                mMessageQueue.peek().execute();
            } else {
                Logger.debug(TAG, "Message queue is empty.");
            }
            haveAcknowledged = true;
        }
        return haveAcknowledged;
    }

    public synchronized void clearQueue() {
        Logger.debug(TAG, "Clearing the Message Queue.");
        mIgnoreNewMessages = true;
        mMessageQueue.clear();
    }

    /**
     * Unlike clearQueue this leaves the ignore flag alone, so the next sendMessage finds an empty
     * queue and runs at once.
     */
    public synchronized void removeMessages() {
        Logger.debug(TAG, "Removing leftover meesages.");
        mMessageQueue.clear();
    }

    private void initGattCallback() {
        // The status argument is never read, so a failed read or write acknowledges and advances
        // the queue just like a successful one.
        mMessageProxyGattCallback = new MessageProxyGattCallback() {

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                Logger.info(TAG, "GattCallback: onCharacteristicRead");
                ReadCharacteristicMessage rcm = new ReadCharacteristicMessage(characteristic, gatt);
                MessageProxy.this.acknowledgeMessage(rcm);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                Logger.info(TAG, "GattCallback: onCharacteristicWrite");
                WriteCharacteristicMessage wcm = new WriteCharacteristicMessage(characteristic, gatt);
                MessageProxy.this.acknowledgeMessage(wcm);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor, int status) {
                Logger.info(TAG, "GattCallback: onDescriptorRead");
                ReadDescriptorMessage rdm = new ReadDescriptorMessage(descriptor, gatt);
                MessageProxy.this.acknowledgeMessage(rdm);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Logger.info(TAG, "GattCallback: onDescriptorWrite");
                WriteDescriptorMessage wdm = new WriteDescriptorMessage(descriptor, gatt);
                MessageProxy.this.acknowledgeMessage(wdm);
            }

        };
    }

    public MessageProxyGattCallback getMessageProxyGattCallback() {
        return mMessageProxyGattCallback;
    }
}
