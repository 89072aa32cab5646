/*
 * Wraps one Bluetooth device and drives it from bonding through a GATT connection to disconnect,
 * reporting every state change. connect() first runs initiateBonding(); its onBonded callback runs
 * either at once, when the address is already bonded, or later from onBondStateChanged(). That
 * callback opens the GATT link and creates the MessageProxy that queues reads and writes. Every
 * transition goes through setConnectionState(), which stores the state, runs the matching on...()
 * hook and posts a sticky BleDeviceConnectionStateChanged on the EventBus. An atomic flag allows
 * one bonding request at a time, and a failed bond is retried at most MAX_BONDING_RETRIES times
 * per connect().
 */
package com.obsatro.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obsatro.ble.callback.BondStateChangedCallback;
import com.obsatro.ble.callback.InitiateBondingCallback;
import com.obsatro.ble.service.messaging.MessageProxy;
import com.obsatro.ble.service.messaging.ReadCharacteristicMessage;
import com.obsatro.ble.service.messaging.WriteCharacteristicMessage;
import com.obsatro.ble.service.messaging.WriteDescriptorMessage;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Subclasses supply the GATT callback that createBtGatt() hands to connectGatt(), plus a device
 * path; equality and hashing use the address alone.
 */
public abstract class BleDevice implements BondStateChangedCallback {

    private static final String TAG = "BleDevice";

    /**
     * Used by retryBonding(): the count restarts at 0 on each connect(), so with 1 a failed bond
     * is retried once (0 < 1) and the next failure is only logged (1 < 1 is false).
     */
    public static final int MAX_BONDING_RETRIES = 1;

    public static final int STATE_DISCONNECTING = 3;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 0;

    protected BluetoothGatt mBtGatt;

    protected BluetoothDevice mBtDevice;
    /**
     * Name and address are captured once in the constructor and returned by toString().
     */
    private String mBtDeviceToString;
    protected BleDeviceConnectionState mConnectionState = BleDeviceConnectionState.DISCONNECTED;

    /**
     * Set only by onDisconnected(); once true, the onBonded callback of connect() refuses to open
     * a new GATT link on this instance.
     */
    protected boolean mIsDisconnected;

    /**
     * True while a bond request awaits a bond-state change; compareAndSet in initiateBonding()
     * lets only one request start at a time.
     */
    private AtomicBoolean waitingForBondingChanges = new AtomicBoolean(false);
    /**
     * Callback of the latest accepted initiateBonding(); onBondStateChanged() and retryBonding()
     * reuse it.
     */
    private InitiateBondingCallback mBondingCallback;
    private int mBondingRetryCount = 0;
    /**
     * Previous state seen by onBondStateChanged(), used to tell a BONDING to NONE drop, a failed
     * bond, apart from other NONE reports.
     */
    private int mLastChangedBondState;
    /**
     * Created in onBonded, so reads and writes issued before connect() gets that far find it null.
     */
    private MessageProxy mMessageProxy;
    private Context mContext;

    public BleDevice(Context context, BluetoothDevice btDevice) {
        mContext = context;
        mBtDevice = btDevice;
        mBtDeviceToString = mBtDevice.getName() + " " + mBtDevice.getAddress();
    }

    /**
     * Resets the retry count, then requests bonding; the GATT link is opened only from onBonded,
     * which can run synchronously inside initiateBonding() when the device is already bonded. A
     * false result, from a null device or from a request already pending, drops the state to
     * DISCONNECTED.
     */
    public void connect(final Context context, final boolean autoConnect) {
        mBondingRetryCount = 0;
        boolean success = initiateBonding(new InitiateBondingCallback() {
            @Override
            public void onBonded() {
                Logger.info(TAG, "Bluetooth: onBonded");
                if (!mIsDisconnected) {
                    Logger.debug(TAG, "connecting:" + this);
                    // createBtGatt() returns an existing gatt instead of opening a second one.
                    mBtGatt = createBtGatt(context, autoConnect);
                    Logger.debug(TAG, "created gatt:" + mBtGatt);
                    mMessageProxy = new MessageProxy();
                    if (mBtGatt != null) {
                        mBtGatt.connect();
                        setConnectionState(BleDeviceConnectionState.CONNECTING);
                    } else {
                        Logger.exception(new Exception("Logging stack trace."));
                        // With no gatt, DISCONNECTING runs onDisconnecting(), which finds mBtGatt
                        // null and moves straight on to DISCONNECTED.
                        setConnectionState(BleDeviceConnectionState.DISCONNECTING);
                    }
                } else {
                    Logger.exception(new Exception("Tried to connect same BleDevice instance after disconnect happened."));
                }
            }

            @Override
            public void onBusyAlreadyBonding() {
                Logger.error(TAG, "Bluetooth: onBusyAlreadyBonding");
            }
        });

        if(!success) {
            Logger.error(TAG, "Failed to initiate bonding");
            setConnectionState(BleDeviceConnectionState.DISCONNECTED);
        }
    }

    @Override
    public synchronized void onBondStateChanged(int state) {
        Logger.info(TAG, "Bluetooth: onBondStateChanged = " + state);

        if (state == BluetoothDevice.BOND_BONDED && mBondingCallback != null) {
            mBondingCallback.onBonded();
        }

        // Clearing the flag before the retry below is required, otherwise compareAndSet in
        // initiateBonding() would still see a request pending and refuse it.
        if (state != BluetoothDevice.BOND_BONDING) {
            waitingForBondingChanges.set(false);
        }

        // Example: BONDING followed by NONE means the attempt failed, so bonding is retried; NONE
        // without a preceding BONDING is not retried.
        if (state == BluetoothDevice.BOND_NONE && mLastChangedBondState == BluetoothDevice.BOND_BONDING) {
            mLastChangedBondState = -1;
            retryBonding();
        }

        // Recorded last, so this state is the one the next call compares against; it also replaces
        // the -1 set above.
        mLastChangedBondState = state;
    }

    private void retryBonding() {
        Logger.info(TAG, "Bluetooth: retryBonding");

        if (mBondingRetryCount++ < MAX_BONDING_RETRIES) {
            initiateBonding(mBondingCallback);
        } else {
            Logger.info(TAG, "Bluetooth: retryBonding: cannot retry bonding. Maximum retry count is "+MAX_BONDING_RETRIES);
        }
    }

    /**
     * Returns true when a bond request is accepted, including when the device is already bonded,
     * and false when the device is null or another request is pending. In the pending case the
     * busy notice goes to the callback stored by the earlier request, not to b.
     */
    public synchronized boolean initiateBonding(InitiateBondingCallback b) {
        boolean result = false;
        Logger.debug(TAG, "Bluetooth: initiateBonding");

        if (waitingForBondingChanges.compareAndSet(false, true)) { // no bonding already in progress
            result = true; // start bonding process
            mBondingCallback = b;

            final BluetoothDevice device = getBluetoothDevice();

            if (device != null) {
                // Already bonded: no bond-state change will follow, so the flag is cleared here
                // and onBonded runs on the calling thread before this method returns.
                if (isAlreadyBonded(device.getAddress())) {
                    result = true;
                    waitingForBondingChanges.set(false);
                    if (mBondingCallback != null) {
                        mBondingCallback.onBonded();
                    }
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // From here the outcome arrives through onBondStateChanged(); the return value
                    // of createBond() is not checked.
                    device.createBond();
                } else {
                    try {
                        Logger.debug(TAG, "Bluetooth: initiateBonding: using reflection");
                        // Before KitKat createBond is looked up by reflection; if that throws,
                        // result stays true and the flag stays set until a bond state other than
                        // BONDING arrives.
                        Method mm = device.getClass().getMethod("createBond", (Class[])null);
                        mm.invoke(device, (Object[])null);
                        Logger.debug(TAG, "Bluetooth: initiateBonding: used reflection");
                    } catch (Exception e) {
                        Logger.debug(TAG, "Bluetooth: initiateBonding: reflection failed sending 0 auth token");
                    }
                }
            } else{
                Logger.error(TAG, "initiateBonding - device is null");
                waitingForBondingChanges.set(false);
                result = false;
            }
        } else { // Another bonding already in progress
            if (mBondingCallback != null) {
                mBondingCallback.onBusyAlreadyBonding();
            }
        }
        return result;
    }

    private boolean isAlreadyBonded(String address) {
       // Without an adapter or a bonded-device set the address counts as not bonded, which sends
       // initiateBonding() down the createBond path.
       if(BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().getBondedDevices() == null ){
           return false;
       }
        final Set<BluetoothDevice> bluetoothDeviceSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (final BluetoothDevice dev: bluetoothDeviceSet) {
            // Matching is by exact address string equality.
            if (address.equals(dev.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return mBtDevice.getName();
    }

    public String getAddress() {
        return mBtDevice.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBtDevice;
    }

    public boolean isDisconnected() {
        return mIsDisconnected;
    }

    public BluetoothGatt getBtGatt() {
        return mBtGatt;
    }

    private BluetoothGatt createBtGatt(Context context, boolean autoConnect) {
        BluetoothGatt btGatt;
        // An existing gatt is returned as-is, so a repeated connect() on a live instance does not
        // open a second connection.
        if(null != mBtGatt) {
            Logger.error(TAG, "Gatt exists. Trying to connect while watch " + System.identityHashCode(this) + " is in connection state" + mConnectionState.name());
            btGatt = mBtGatt;
        } else {
            // The subclass's callback receives the GATT events of this connection.
            btGatt = mBtDevice.connectGatt(context, autoConnect, getBluetoothGattCallback());
        }
        return btGatt;
    }

    public void disconnectClose() {
        // All teardown work happens in the DISCONNECTING hook.
        Logger.info(TAG, "Disconnect and close!");
        setConnectionState(BleDeviceConnectionState.DISCONNECTING);
    }

    public BleDeviceConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Setting the same state again is ignored, except DISCONNECTED, which reruns onDisconnected.
     * The event and the disconnect date are only produced on an actual change. Handlers run after
     * mConnectionState is updated; when one sets another state, that event is posted and the outer
     * call posts none of its own.
     */
    public final void setConnectionState(BleDeviceConnectionState connectionState) {
        Logger.debug(TAG, "Current ConnectionState: " + mConnectionState.name() + " New ConnectionState:" + connectionState.name());
        // DISCONNECTED passes even when already current and reruns onDisconnected(); since old and
        // new state then match, no event is posted and no date stored.
        if (connectionState == mConnectionState && connectionState != BleDeviceConnectionState.DISCONNECTED) {
            Logger.info(TAG, "Ignoring post event, trying to set same connection state -> " + connectionState);
        } else {
            BleDeviceConnectionState oldState = mConnectionState;
            mConnectionState = connectionState;
            // WAITING_FOR_BONDED has no case, so setting it only stores the state and posts the
            // event.
            switch (connectionState) {
                case DISCONNECTED:
                    onDisconnected();
                    break;
                case DISCONNECTING:
                    onDisconnecting();
                    break;
                case COMMUNICATING:
                    onCommunicating();
                    break;
                case CONNECTED:
                    onConnected();
                    break;
                case CONNECTING:
                    onConnecting();
                    break;
                case IDLE:
                    onIdle();
                    break;
                case NOT_PAIRED:
                    onNotPaired();
                    break;
                case PAIRED:
                    onPaired();
                    break;
                case PAIRING:
                    onPairing();
                    break;
                case READY:
                    onReady();
                    break;
                case RECONNECT:
                    onReconnect();
                    break;
            }
            // Example: from CONNECTING, disconnectClose() with no gatt sets DISCONNECTING;
            // onDisconnecting() sets DISCONNECTED, which posts DISCONNECTING to DISCONNECTED. Back
            // here mConnectionState is DISCONNECTED rather than DISCONNECTING, so no CONNECTING to
            // DISCONNECTING event is posted.
            if (oldState != connectionState && mConnectionState == connectionState) {
                if (connectionState == BleDeviceConnectionState.DISCONNECTED) {
                    // The date is stored before the event goes out, so it is already saved when
                    // subscribers see DISCONNECTED.
                    BleSharedPreferences.setDisconnectedDate(new Date());
                }
                // postSticky keeps the latest event of this type on the bus, so subscribers that
                // register later still receive it.
                EventBus.getDefault().postSticky(new BleDeviceConnectionStateChanged(oldState, connectionState));
            }
        }
    }

    /**
     * Drops queued GATT messages first so nothing more is sent on a link being torn down. With a
     * gatt only disconnect() is called and the state stays DISCONNECTING here; without one it goes
     * straight to DISCONNECTED.
     */
    protected void onDisconnecting() {
        Logger.info(TAG, "onDisconnecting");
        if (mMessageProxy != null) {
            mMessageProxy.clearQueue();
        }
        try {
            if (mBtGatt != null) {
                Logger.info(TAG, "Disconnecting BtGatt");
                mBtGatt.disconnect();
            } else {
                setConnectionState(BleDeviceConnectionState.DISCONNECTED);
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, "BluetoothGatt null in onDisconnecting");
            setConnectionState(BleDeviceConnectionState.DISCONNECTED);
        }
    }

    /**
     * Closes and drops the gatt, then marks the instance disconnected, which stops any later
     * connect() on it from opening a link.
     */
    protected void onDisconnected() {
        Logger.info(TAG, "onDisconnected");
        try {
            if (mBtGatt != null) {
                Logger.info(TAG, "Closing BtGatt");
                mBtGatt.close();
                mBtGatt = null;
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, "BluetoothGatt null in onDisconnected");
        }
        mIsDisconnected = true;
    }

    /**
     * Runs on the main looper and waits about 1 s after disconnect and again after close, without
     * blocking that thread; a disconnectClose() meanwhile ends in DISCONNECTED instead of a new
     * connect. Nothing happens when there is no gatt. mIsDisconnected is left false,
     * so the connect() here passes the onBonded check.
     */
    protected void onReconnect() {
        Logger.info(TAG, "onReconnect");
        // Handler on the main looper, so the whole disconnect, close and reconnect sequence runs
        // on the main thread.
        final Handler gattCloseHandler = new Handler(Looper.getMainLooper());
        gattCloseHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBtGatt != null) {
                    Logger.info(TAG, "Closing BtGatt");
                    // Held in a local so the delayed close acts on this same gatt even after
                    // mBtGatt is cleared.
                    final BluetoothGatt gatt = mBtGatt;
                    gatt.disconnect();
                    gattCloseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.close();
                            gattCloseHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // a closed gatt cannot be reused, let connect() create a new one
                                    mBtGatt = null;
                                    if (mConnectionState == BleDeviceConnectionState.DISCONNECTING) {
                                        // disconnectClose() came meanwhile, and the link is already down
                                        setConnectionState(BleDeviceConnectionState.DISCONNECTED);
                                    } else {
                                        Logger.warning(TAG, "connect again");
                                        // Uses autoConnect true and the context from the
                                        // constructor; connect() also resets the bonding retry
                                        // count.
                                        connect(mContext, true);
                                    }
                                }
                            }, 1000);
                        }
                    }, 1000);
                }
            }
        });
    }

    protected void onCommunicating() {
        Logger.info(TAG, "Communicating...");
    }

    protected void onConnected() {
        Logger.info(TAG, "Connected...");
    }

    protected void onConnecting() {
        Logger.info(TAG, "Connecting...");
    }

    protected void onIdle() {
        Logger.info(TAG, "Idle...");
    }

    protected void onNotPaired() {
        Logger.info(TAG, "Not paired...");
    }

    protected void onPaired() {
        Logger.info(TAG, "Paired...");
    }

    protected void onPairing() {
        Logger.info(TAG, "Pairing...");
    }

    protected void onReady() {
        Logger.info(TAG, "Ready...");
    }

    public Context getContext() {
        return mContext;
    }

    public MessageProxy getMessageProxy() {
        return mMessageProxy;
    }

    /**
     * Codes are matched case-sensitively by getByCode().
     */
    public enum WatchBluetoothType {
        UNKNOWN("unknown"),
        V1("v1"),
        V2("v2");

        private String mCode;

        private WatchBluetoothType(String code) {
            this.mCode = code;
        }

        public String getCode() {
            return this.mCode;
        }

        /**
         * Example: "v2" gives V2, while "V2", an unknown code or null give UNKNOWN.
         */
        public static WatchBluetoothType getByCode(String code) {
            if (code != null) {
                for (WatchBluetoothType c: WatchBluetoothType.values()) {
                    if (c.getCode().equals(code)) {
                        return c;
                    }
                }
                return UNKNOWN;
            } else {
                return UNKNOWN;
            }
        }
    }

    /**
     * Order here differs from the STATE_ int constants above: DISCONNECTED has ordinal 1 here,
     * while STATE_DISCONNECTED is 0.
     */
    public enum BleDeviceConnectionState {
        DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED, NOT_PAIRED, PAIRING, PAIRED, WAITING_FOR_BONDED, READY, COMMUNICATING, IDLE, RECONNECT
    }

    @Override
    public boolean equals(Object o) {
        // Only the address counts, so two instances for the same device are equal and land in the
        // same hash bucket.
        return (o instanceof BleDevice) && ((BleDevice) o).getAddress().equals(getAddress());
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(getAddress());
        return builder.hashCode();
    }

    @Override
    public String toString() {
        return mBtDevice == null ? "mBtDevice is null" : mBtDeviceToString;
    }

    /**
     * Non-static inner class, so each posted event also keeps a reference to the device that
     * posted it.
     */
    public class BleDeviceConnectionStateChanged {
        public BleDeviceConnectionState newState;
        public BleDeviceConnectionState previousState;

        public BleDeviceConnectionStateChanged(BleDeviceConnectionState previousState, BleDeviceConnectionState newState) {
            this.previousState = previousState;
            this.newState = newState;
        }

        @Override
        public String toString() {
            return "BleDeviceConnectionStateChanged{" +
                    "newState=" + newState +
                    ", previousState=" + previousState +
                    '}';
        }
    }

    /**
     * Goes straight to the gatt, bypassing the MessageProxy queue used by the read and write
     * methods; a gatt must exist.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return mBtGatt.setCharacteristicNotification(characteristic, enable);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The message captures the gatt current at this call; sending needs the proxy created in
        // onBonded.
        ReadCharacteristicMessage rcm = new ReadCharacteristicMessage(characteristic, mBtGatt);
        mMessageProxy.sendMessage(rcm);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        WriteCharacteristicMessage wcm = new WriteCharacteristicMessage(characteristic, mBtGatt);
        mMessageProxy.sendMessage(wcm);
    }

    public void readDescriptor(BluetoothGattDescriptor descriptor){
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public void writeDescriptor(BluetoothGattDescriptor descriptor){
        // BleService uses this to write the notification descriptor, queued like characteristic
        // writes.
        WriteDescriptorMessage wdm = new WriteDescriptorMessage(descriptor, mBtGatt);
        mMessageProxy.sendMessage(wdm);
    }

    public void executeReliableWrite(){
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public abstract String getDevicePath();

    /**
     * Fetched in createBtGatt() each time a new gatt is opened.
     */
    public abstract BluetoothGattCallback getBluetoothGattCallback();

}
