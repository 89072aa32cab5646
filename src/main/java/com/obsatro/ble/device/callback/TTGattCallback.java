/*
 * Forwards Android GATT events from one shared BluetoothGattCallback to subscribers that register
 * a GattCallbackInterface. Each override packs its event into callBack, which posts a delivery
 * task to a dispatch queue and blocks the calling thread until that task has run. The task walks
 * the subscriber names in list order and looks each one up in a map of weak references. It drops
 * subscribers that have been collected and calls the matching method on the rest, filtering
 * characteristic and descriptor events by service. Register, unRegister and clear also post tasks
 * to the same queue, so the list and map are only read or changed inside tasks on that queue.
 */
package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.obsatro.ble.dispatchqueue.DispatchQueue;
import com.obsatro.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * <code>TTGattCallBack</code> is a singleton which represents a callback wrapper of {@link BluetoothGattCallback}
 * which forwards the BLE events to the registered subscribers.
 *
 * Singleton - a single {@link BluetoothGattCallback} instance is handed out to be used with the GATT.
 *
 * Callback wrapper - subscribers register a {@link GattCallbackInterface} instead of a GATT callback of their own.
 *
 * Dispatch - It does that by dispatching it to a dispatch queue to make sure that callbacks get processed in the order they come in.
 *            this prevents multithreaded handling of the callbacks.
 */
public enum TTGattCallback {

    /**
     * The single enum constant gives one process-wide instance, so every caller shares the same
     * subscriber list, map, queue and forwarding callback.
     */
    INSTANCE;

    public static final String TAG                  = "TTGattCallback";

    /**
     * These -1 placeholders fill the arguments an event does not carry, so callBack can keep one
     * fixed signature. None of them reaches a subscriber, because each switch branch passes on
     * only the arguments its own event supplied.
     */
    private static final int DEFAULT_STATUS         = -1;
    private static final int DEFAULT_NEW_STATE      = -1;
    private static final int DEFAULT_RSSI           = -1;
    private static final int DEFAULT_MTU            = -1;

    /**
     * Keyed by the subscriber's getClassName value, so two subscribers returning the same name
     * share one slot and the later one replaces the earlier. References are weak so a subscriber
     * can be collected without calling unRegister; such entries are pruned during the next event
     * delivery.
     */
    private HashMap<String, WeakReference<GattCallbackInterface>> mCallbackInterfaceMap = new HashMap<>();
    /**
     * Holds the order of delivery: names appear once each, in registration order, and
     * re-registering moves a name to the end.
     */
    private ArrayList<String> mSubscriberList                               = new ArrayList<>();
    /**
     * Every task that reads or changes the list or the map is posted to this queue, including
     * registration and event delivery.
     */
    private DispatchQueue mCallbackDispatchQueue                            = new DispatchQueue("CallbackDispatchQueue");


    /**
     * Selects the switch branch in callBack and supplies the method name used in the verbose log
     * lines.
     */
    private enum CallbackMethod {

        CONNECTION_STATE_CHANGE     ("onConnectionStateChange"),
        SERVICES_DISCOVERED         ("onServicesDiscovered"),
        CHARACTERISTIC_READ         ("onCharacteristicRead"),
        CHARACTERISTIC_WRITE        ("onCharacteristicWrite"),
        CHARACTERISTIC_CHANGED      ("onCharacteristicChanged"),
        DESCRIPTOR_READ             ("onDescriptorRead"),
        DESCRIPTOR_WRITE            ("onDescriptorWrite"),
        RELIABLE_WRITE_COMPLETED    ("onReliableWriteCompleted"),
        READ_REMOTE_RSSI            ("onReadRemoteRssi"),
        MTU_CHANGED                 ("onMtuChanged");

        private String mMethodName;
        CallbackMethod (String methodName)
        {
            this.mMethodName = methodName;
        }

        public String getMethodName () {return mMethodName;}
    }


    /**
     * Runs on whatever thread the Bluetooth stack uses for callbacks; each override hands its
     * arguments to callBack, which does not return until all subscribers have handled the event.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            TTGattCallback.this.callBack(CallbackMethod.CONNECTION_STATE_CHANGE, gatt, null, null, status, newState, DEFAULT_RSSI, DEFAULT_MTU);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            TTGattCallback.this.callBack(CallbackMethod.SERVICES_DISCOVERED, gatt, null, null, status, DEFAULT_NEW_STATE, DEFAULT_RSSI, DEFAULT_MTU);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            TTGattCallback.this.callBack(CallbackMethod.CHARACTERISTIC_READ, gatt, characteristic, null, status, DEFAULT_NEW_STATE, DEFAULT_RSSI, DEFAULT_MTU);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            TTGattCallback.this.callBack(CallbackMethod.CHARACTERISTIC_WRITE, gatt, characteristic, null, status, DEFAULT_NEW_STATE, DEFAULT_RSSI, DEFAULT_MTU);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            TTGattCallback.this.callBack(CallbackMethod.CHARACTERISTIC_CHANGED, gatt, characteristic, null, DEFAULT_STATUS, DEFAULT_NEW_STATE, DEFAULT_RSSI, DEFAULT_MTU);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            TTGattCallback.this.callBack(CallbackMethod.DESCRIPTOR_READ, gatt, null, descriptor, status, DEFAULT_NEW_STATE, DEFAULT_RSSI, DEFAULT_MTU);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            TTGattCallback.this.callBack(CallbackMethod.DESCRIPTOR_WRITE, gatt, null, descriptor, status, DEFAULT_NEW_STATE, DEFAULT_RSSI, DEFAULT_MTU);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            TTGattCallback.this.callBack(CallbackMethod.RELIABLE_WRITE_COMPLETED, gatt, null, null, status, DEFAULT_NEW_STATE, DEFAULT_RSSI, DEFAULT_MTU);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            TTGattCallback.this.callBack(CallbackMethod.READ_REMOTE_RSSI, gatt, null, null, status, DEFAULT_NEW_STATE, rssi, DEFAULT_MTU);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            TTGattCallback.this.callBack(CallbackMethod.MTU_CHANGED, gatt, null, null, status, DEFAULT_NEW_STATE, DEFAULT_RSSI, mtu);
        }

    };


    /**
     * Custom behaviour for each callback which includes necessary arguments given by the caller of it
     *
     * @param callbackMethod CallbackMethod that denotes scenario
     * @param gatt gatt instance
     * @param characteristic characteristic
     * @param descriptor descriptor
     * @param status status
     * @param newState new state
     * @param rssi rssi
     * @param mtu mtu
     *
     */
    private void callBack (final CallbackMethod callbackMethod,
                           final BluetoothGatt gatt,
                           final BluetoothGattCharacteristic characteristic,
                           final BluetoothGattDescriptor descriptor,
                           final int status,
                           final int newState,
                           final int rssi,
                           final int mtu) {

        // A count of one lets the calling thread wait for exactly this task; it is counted down in
        // the finally block so the wait also ends when a subscriber throws.
        final CountDownLatch latch = new CountDownLatch(1);

        mCallbackDispatchQueue.dispatch(new Runnable() {

            @Override
            public void run() {
                try {

                String expiredSpec  = "";
                String calledSpec   = "";

                // Indexed rather than iterator-based because expired entries are removed from the
                // list inside this loop.
                for (int i = 0; i < mSubscriberList.size(); i++) {
                    String subscriber = mSubscriberList.get(i);
                    // register, unRegister, clear and the pruning below each change the list and
                    // the map together, so every listed name has a map entry here.
                    WeakReference weakReference = mCallbackInterfaceMap.get(subscriber);
                    GattCallbackInterface gattCallbackInterface = (GattCallbackInterface) weakReference.get();

                    /* CHECK IF THE SUBSCRIBER IS EXPIRED */

                    if (gattCallbackInterface == null) {
                        // Removal by name takes the entry at index i, since names are unique in
                        // the list. Example: with [A, B, C] and B expired at i = 1, the list
                        // becomes [A, C], i drops to 0, and the loop's increment brings it back to
                        // 1, which now holds C.
                        mSubscriberList.remove(subscriber);
                        mCallbackInterfaceMap.remove(subscriber);
                        // the next subscriber moved into this index
                        i--;
                        // Collects the pruned names so a single log line per event reports them.
                        expiredSpec += ("\n GattCallback: " + subscriber);
                        continue;
                    }

                    /* DO THE CALLBACK */

                    switch (callbackMethod) {
                        // Connection, discovery, reliable-write, RSSI and MTU events carry no
                        // characteristic, so they go to every live subscriber without a service
                        // filter.
                        case CONNECTION_STATE_CHANGE:
                            gattCallbackInterface.onConnectionStateChange(gatt, status, newState);
                            calledSpec += ("\n GattCallback: " + subscriber);
                            break;

                        case SERVICES_DISCOVERED:
                            gattCallbackInterface.onServicesDiscovered(gatt, status);
                            calledSpec += ("\n GattCallback: " + subscriber);
                            break;

                        case CHARACTERISTIC_READ:
                            // Only subscribers whose isRelevantToService accepts the
                            // characteristic's owning service get the read; others are skipped and
                            // are not listed as called.
                            if (gattCallbackInterface.isRelevantToService(characteristic.getService())) {
                                gattCallbackInterface.onCharacteristicRead(gatt, characteristic, status);
                                calledSpec += ("\n GattCallback: " + subscriber);
                            }
                            break;

                        case CHARACTERISTIC_WRITE:
                            if (gattCallbackInterface.isRelevantToService(characteristic.getService())) {
                                gattCallbackInterface.onCharacteristicWrite(gatt, characteristic, status);
                                calledSpec += ("\n GattCallback: " + subscriber);
                            }
                            break;

                        case CHARACTERISTIC_CHANGED:
                            if (gattCallbackInterface.isRelevantToService(characteristic.getService())) {
                                gattCallbackInterface.onCharacteristicChanged(gatt, characteristic);
                                calledSpec += ("\n GattCallback: " + subscriber);
                            }
                            break;

                        case DESCRIPTOR_READ:
                            // Descriptor events find their service through the descriptor's
                            // characteristic, and are then filtered the same way as characteristic
                            // events.
                            if (gattCallbackInterface.isRelevantToService(descriptor.getCharacteristic().getService())) {
                                gattCallbackInterface.onDescriptorRead(gatt, descriptor, status);
                                calledSpec += ("\n GattCallback: " + subscriber);
                            }
                            break;

                        case DESCRIPTOR_WRITE:
                            if (gattCallbackInterface.isRelevantToService(descriptor.getCharacteristic().getService())) {
                                gattCallbackInterface.onDescriptorWrite(gatt, descriptor, status);
                                calledSpec += ("\n GattCallback: " + subscriber);
                            }
                            break;

                        case RELIABLE_WRITE_COMPLETED:
                            gattCallbackInterface.onReliableWriteCompleted(gatt, status);
                            calledSpec += ("\n GattCallback: " + subscriber);
                            break;

                        case READ_REMOTE_RSSI:
                            gattCallbackInterface.onReadRemoteRssi(gatt, rssi, status);
                            calledSpec += ("\n GattCallback: " + subscriber);
                            break;

                        case MTU_CHANGED:
                            gattCallbackInterface.onMtuChanged(gatt, mtu, status);
                            calledSpec += ("\n GattCallback: " + subscriber);
                            break;

                    }
                }

                /* LOG EXPIRED AND CALLED SUBSCRIBERS */

                Logger.verbose(TAG, "GattCallback: " + callbackMethod.getMethodName() + ": Subscriber expired for " +  (expiredSpec.equals("") ? "none" : expiredSpec));
                // Both log lines are written once per event after the loop, and print "none" when
                // no name was collected.
                Logger.verbose(TAG, "GattCallback: " + callbackMethod.getMethodName() + ": Subscriber called for " +  (calledSpec.equals("") ? "none" : calledSpec));

                } catch (RuntimeException e) {
                    // A failing subscriber must not end this queue's thread, or no later event is
                    // delivered.
                    Logger.exception(e);
                } finally {
                    // Runs whether delivery finished or threw, so the waiting caller below is
                    // always released.
                    latch.countDown();
                }
            }
        });

        try {
            // Blocking here holds the Bluetooth callback thread until every subscriber has handled
            // this event, so the next callback from that thread cannot start before then.
            latch.await();   // To make sure that the dispatch has been actually done
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt is turned into an unchecked exception that names the event; the posted
            // delivery task is not cancelled by this.
            throw new IllegalStateException("This thread is not supposed to be interrupted when waiting to complete: " + callbackMethod.getMethodName());
        }
    }


    /**
     * Get the Bluetooth Gatt callback
     *
     * @return the instance of BluetoothGattCallback
     */
    public BluetoothGattCallback getBluetoothGattCallback () {
        // The one forwarding callback; every GATT connection given this object delivers into the
        // same subscriber list.
        return mGattCallback;
    }


    /**
     * Register interface for subscription in all basic callbacks of {@link BluetoothGattCallback} invoked via this class (singleton).
     *
     * @param callbackInterface callback interface to register by the device
     */
    public void register (final GattCallbackInterface callbackInterface) {

        // Checked on the caller's thread so a null argument fails at once, instead of inside a
        // queued task.
        if(callbackInterface == null) {
            throw new IllegalArgumentException("Cannot register null callback");
        }

        // Registration happens later in a queued task, so the subscriber may not yet be in the
        // list when this method returns.
        mCallbackDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                String subscriberName = callbackInterface.getClassName();
                // A name that is already present is removed and appended again. Example: with [A,
                // B], registering A again gives [B, A], and A's map entry then points to the new
                // object.
                if (!mSubscriberList.contains(subscriberName)) {
                    mSubscriberList.add(subscriberName);

                } else {
                    Logger.info(TAG, "Subscriber " + subscriberName + " already exists, override with new subscriber and adding to the end of subscriber list");
                    mSubscriberList.remove(subscriberName);
                    mSubscriberList.add(subscriberName);
                }

                // put replaces any earlier weak reference under this name, so only the most
                // recently registered object with that name receives events.
                mCallbackInterfaceMap.put(callbackInterface.getClassName(), new WeakReference<>(callbackInterface));
            }
        });
    }


    /**
     * Un-register interface for subscription in all basic callbacks of {@link BluetoothGattCallback}
     * invoked via this class (singleton).
     *
     * @param callbackInterface callback interface to un-register by the device
     */
    public void unRegister (final GattCallbackInterface callbackInterface) {

        if(callbackInterface == null) {
            throw new IllegalArgumentException("Cannot un register null callback");
        }

        mCallbackDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {

                // Removal is by name only, so it removes whichever object currently holds that
                // name, even one registered after the argument.
                mCallbackInterfaceMap.remove(callbackInterface.getClassName());
                mSubscriberList.remove(callbackInterface.getClassName());
            }

        });
    }


    /**
     * Clear all registered listeners
     *
     */
    public void clear () {

        // Emptying is also a queued task, so, like registration, it has not necessarily happened
        // yet when this method returns.
        mCallbackDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                mCallbackInterfaceMap.clear();
                mSubscriberList.clear();
            }
        });
    }
}
