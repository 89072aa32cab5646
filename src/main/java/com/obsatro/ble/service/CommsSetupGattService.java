/*
 * Runs the communications-setup handshake with a watch over GATT: it exchanges an app version and
 * an authentication token, forwards sync notifications and reads device capabilities. init maps
 * four characteristics, enables auth-token notifications (and sync notifications above API 18),
 * then registers a forwarder with TTGattCallback.INSTANCE. sendAuthTokenAndAppVersion stores the
 * token and writes the app version. onCharacteristicWrite then writes the token, and the watch's
 * one-byte verdict arrives as a notification handled in onCharacteristicChanged. Results go to
 * CommsSetupServiceCallback, which killService clears.
 */
package com.obsatro.ble.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.BleService;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.callback.CommsSetupGattCallback;
import com.obsatro.ble.device.callback.TTGattCallback;
import com.obsatro.ble.service.callback.CommsSetupServiceCallback;
import com.obsatro.ble.service.model.DeviceCapabilitiesObject;
import com.obsatro.ble.util.AnswersEventHelper;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import java.util.UUID;

/**
 * Communications setup service: authentication token exchange, app version,
 * sync notifications and device capabilities.
 */
public class CommsSetupGattService extends BleService {
    public static final String TAG = "CommsSetupGattService";

    public static final UUID UUID_SERVICE_COMMUNICATIONS_SETUP = UUID.fromString("b993bf91-81e1-11e4-b4a9-0800200c9a66");
    public static final UUID UUID_CHARACTERISTIC_AUTH_TOKEN = UUID.fromString("b993bf92-81e1-11e4-b4a9-0800200c9a66");

    public static final UUID UUID_CHARACTERISTIC_APP_VERSION = UUID.fromString("b993bf93-81e1-11e4-b4a9-0800200c9a66");

    public static final UUID UUID_CHARACTERISTIC_SYNC = UUID.fromString("47ec27b0-5c56-11e5-a837-0800200c9a66");

    public static final UUID UUID_CHARACTERISTIC_DEVICE_CAPABILITY = UUID.fromString("c6945cb0-4ab4-11e7-9598-0800200c9a66");

    /**
     * Values of the first byte the watch notifies on the auth-token characteristic;
     * onCharacteristicChanged maps 1, 2 and 3 to the valid, invalid and reconnect callbacks and
     * throws on anything else.
     */
    private static final int AUTH_TOKEN_RESPONSE_VALID = 1;
    private static final int AUTH_TOKEN_RESPONSE_INVALID = 2;
    private static final int AUTH_TOKEN_RESPONSE_RECONNECT = 3;

    /**
     * Keys into the inherited characteristic map; initServiceCharacteristics fills keys 0 to 3
     * with literals that must stay in step with these constants.
     */
    private static final int AUTH_TOKEN_CHARACTERISTIC = 0;
    private static final int APP_VERSION_CHARACTERISTIC = 1;
    private static final int SYNC_CHARACTERISTIC = 2;
    private static final int DEVICE_CAPABILITY_CHARACTERISTIC = 3;

    private CommsSetupServiceCallback mCommsSetupServiceCallback;
    private CommsSetupGattCallback mCommsSetupGattCallback;

    /**
     * Sole receiver of sync notifications; while it is unset, sync updates are ignored.
     */
    private WatchDevice.OnCharacteristicChangedListener mOnCharacteristicChangedListener;

    /**
     * Token saved by sendAuthTokenAndAppVersion and read in onCharacteristicWrite, because the
     * token is written only after the app-version write completes.
     */
    private int mAuthToken;

    public CommsSetupGattService(final BleDevice bleDevice, final CommsSetupServiceCallback commsSetupServiceCallback) {
        super(bleDevice);
        mCommsSetupServiceCallback = commsSetupServiceCallback;
    }

    @Override
    public void init(final BleDevice bleDevice) {
        super.init(bleDevice);
        initServiceCharacteristics();
        // Auth-token notifications must be on before the handshake, because the watch's verdict
        // arrives as a notification; the resulting descriptor write leads to
        // onCommsSetupInitialised.
        setCharacteristicNotification(AUTH_TOKEN_CHARACTERISTIC, true);
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
            // Sync notification is only enabled here above API 18; otherwise use enableSyncNotification
            setCharacteristicNotification(SYNC_CHARACTERISTIC, true);
        }
        initGattCallback();
    }

    public void setOnCharacteristicChangedListener(WatchDevice.OnCharacteristicChangedListener listener){
        mOnCharacteristicChangedListener = listener;
    }

    @Override
    public void killService() {
        super.killService();
        // After this, descriptor and auth-token events are recorded as exceptions instead of being
        // reported, and capability results are dropped.
        mCommsSetupServiceCallback = null;
    }

    /**
     * Turning auth-token notifications off leads, on a successful descriptor write, to
     * onCommsSetupReleased.
     */
    public void disableNotification() {
        setCharacteristicNotification(AUTH_TOKEN_CHARACTERISTIC, false);
    }

    public void disableSyncNotification() {
        setCharacteristicNotification(SYNC_CHARACTERISTIC, false);
    }

    /**
     * Lets callers enable sync notifications on API 18 and below, where init skips it.
     */
    public void enableSyncNotification() {
        setCharacteristicNotification(SYNC_CHARACTERISTIC, true);
    }

    /**
     * Reacts only to the descriptor of the auth-token characteristic. On success, a descriptor
     * holding ENABLE_NOTIFICATION_VALUE reports onCommsSetupInitialised(true) and one holding
     * DISABLE_NOTIFICATION_VALUE reports onCommsSetupReleased(true). A failed status, an unknown
     * value or another characteristic is only logged, so the callback hears nothing.
     */
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // Usually when the descriptor changes, this means a notification is registered or unregistered for that characteristic
        if (descriptor.getCharacteristic().getUuid().equals(UUID_CHARACTERISTIC_AUTH_TOKEN)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notfication was succesfully registered/unregistered
                if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                    // Notfication was registered
                    if (mCommsSetupServiceCallback != null) {
                        mCommsSetupServiceCallback.onCommsSetupInitialised(true);
                    } else {
                        Logger.exception(new Exception("CommsSetup callback is null!"));
                    }
                } else if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                    // Notfication was unregistered
                    if (mCommsSetupServiceCallback != null) {
                        mCommsSetupServiceCallback.onCommsSetupReleased(true);
                    } else {
                        Logger.exception(new Exception("CommsSetup callback is null!"));
                    }
                } else {
                    Logger.error(TAG, "onDescriptorWrite: Unknown descriptor value = " + new String((descriptor.getValue())));
                }
            } else {
                // Failed to register/unregister notification
                Logger.error(TAG, "onDescriptorWrite: status is not success, status value is " + status);
            }

        } else {
            Logger.error(TAG, "onDescriptorWrite: Characteristic uuid is not auth token");
            Logger.error(TAG, "onDescriptorWrite: Characteristic uuid is not auth token");
        }
    }

    /**
     * getCharacteristic returns null for a UUID the service lacks, so a missing characteristic is
     * stored as null.
     */
    private void initServiceCharacteristics() {
        mServiceCharacteristicMap.put(0, mBtService.getCharacteristic(UUID_CHARACTERISTIC_AUTH_TOKEN));
        mServiceCharacteristicMap.put(1, mBtService.getCharacteristic(UUID_CHARACTERISTIC_APP_VERSION));
        mServiceCharacteristicMap.put(2, mBtService.getCharacteristic(UUID_CHARACTERISTIC_SYNC));
        mServiceCharacteristicMap.put(3, mBtService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_CAPABILITY));
    }

    /**
     * First step of the handshake: logs an analytics event with the phone model and OS release,
     * stores the token, and writes only the app-version characteristic. The token is sent from
     * onCharacteristicWrite once this write completes.
     */
    public void sendAuthTokenAndAppVersion(int authToken, byte osType, byte osVersion, byte appType, byte appVersion) {
        final CustomEvent sendingPinToWatch = new CustomEvent("SendingPinToWatch");
        String phoneDetails = StringHelper.join(Build.MODEL, " ", Build.VERSION.RELEASE);
        sendingPinToWatch.putCustomAttribute("Phone Information", phoneDetails);
        AnswersEventHelper.logEvent(sendingPinToWatch);

        mAuthToken = authToken;

        // Eight bytes: OS type and version at offsets 0 and 1, app type and version at 4 and 5,
        // zeros elsewhere.
        byte[] appVersionArray = new byte[]
                {osType, osVersion, 0x00, 0x00, appType, appVersion, 0x00, 0x00};

        // The value and write type are set on the characteristic before writeCharacteristic sends
        // it; with WRITE_TYPE_DEFAULT the write is acknowledged, and that acknowledgement drives
        // onCharacteristicWrite.
        getCharacteristics(APP_VERSION_CHARACTERISTIC).setValue(appVersionArray);
        getCharacteristics(APP_VERSION_CHARACTERISTIC).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mBleDevice.writeCharacteristic(getCharacteristics(APP_VERSION_CHARACTERISTIC));

        Logger.info(TAG, "writing app details to watch");
    }

    @Override
    protected UUID getServiceUuid() {
        return UUID_SERVICE_COMMUNICATIONS_SETUP;
    }

    /**
     * Static check by service UUID, usable on discovered services before any instance exists.
     */
    public static boolean isAuthenticationGattService(final BluetoothGattService gattService) {
        return gattService.getUuid().equals(UUID_SERVICE_COMMUNICATIONS_SETUP);
    }

    /**
     * Second step of the handshake. After the app-version write completes, whatever its status (a
     * failure is only recorded as an exception), the stored token is written to the auth-token
     * characteristic. Completion of the auth-token write is only logged.
     */
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(UUID_CHARACTERISTIC_APP_VERSION)) {
            Logger.info(TAG, "Wrote app version");
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.exception(new Exception("Failed to write to app version characteristic. Status: " + status));
            }

            // Little-endian encoding, low byte first: token 1234 (0x000004D2) becomes {0xD2, 0x04,
            // 0x00, 0x00}.
            byte[] authTokenArray = new byte[]
                    {(byte) (mAuthToken & 0xFF),
                            (byte) (mAuthToken >> 8 & 0xFF),
                            (byte) (mAuthToken >> 16 & 0xFF),
                            (byte) (mAuthToken >> 24 & 0xFF)};

            getCharacteristics(AUTH_TOKEN_CHARACTERISTIC).setValue(authTokenArray);
            getCharacteristics(AUTH_TOKEN_CHARACTERISTIC).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBleDevice.writeCharacteristic(getCharacteristics(AUTH_TOKEN_CHARACTERISTIC));

            Logger.info(TAG, "writing auth token to watch");
        } else if (characteristic.getUuid().equals(UUID_CHARACTERISTIC_AUTH_TOKEN)) {
            Logger.debug(TAG, "Wrote auth token");
        }
    }

    /**
     * Handles two notifications independently: sync values go to the listener when one is set, and
     * auth-token values are dispatched by their first byte.
     */
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if(mOnCharacteristicChangedListener != null && characteristic != null
                && characteristic.getUuid().equals(UUID_CHARACTERISTIC_SYNC)){

            Logger.debug(TAG, "RestApi: UUID_CHARACTERISTIC_SYNC");
            mOnCharacteristicChangedListener.onSyncResponseReceived(characteristic.getValue());

        }

        final UUID characUuid = characteristic.getUuid();
        if (characUuid.equals(UUID_CHARACTERISTIC_AUTH_TOKEN)) {
            final byte[] bytes = characteristic.getValue();
            // The first byte selects the verdict; e.g. 2 sets the pairing state to
            // AUTH_PIN_REJECTED and calls receivedInvalidAuthTokenExchange. A reconnect verdict
            // leaves the pairing state unchanged, and an unknown byte throws
            // IllegalArgumentException.
            switch (bytes[0]) {
                case AUTH_TOKEN_RESPONSE_VALID:
                    if (mCommsSetupServiceCallback != null) {
                        BleLogging.getInstance().setBlePairingState(BleLogging.BlePairingState.AUTH_PIN_CONFIRMED);
                        mCommsSetupServiceCallback.receivedValidAuthTokenExchange();
                    } else {
                        Logger.exception(new Exception("Authentication callback is null!"));
                    }
                    break;
                case AUTH_TOKEN_RESPONSE_INVALID:
                    if (mCommsSetupServiceCallback != null) {
                        BleLogging.getInstance().setBlePairingState(BleLogging.BlePairingState.AUTH_PIN_REJECTED);
                        mCommsSetupServiceCallback.receivedInvalidAuthTokenExchange();
                    } else {
                        Logger.exception(new Exception("Authentication callback is null!"));
                    }
                    break;
                case AUTH_TOKEN_RESPONSE_RECONNECT:
                    if (mCommsSetupServiceCallback != null) {
                        mCommsSetupServiceCallback.receivedReconnectAuthTokenExchange();
                    } else {
                        Logger.exception(new Exception("Authentication callback is null!"));
                    }
                    break;

                default:
                    throw new IllegalArgumentException("received unknown auth token response:" + bytes[0]);
            }

        }
    }
    /**
     * The result arrives later through onCharacteristicRead, or at once as a failure from
     * readCharacteristic.
     */
    public void requestDeviceCapabilities() {
        readCharacteristic(DEVICE_CAPABILITY_CHARACTERISTIC);
    }
    /**
     * Reads only while the device is not DISCONNECTED and otherwise does nothing. A null GATT
     * handle or characteristic yields a DeviceCapabilitiesObject with success false, so
     * requestDeviceCapabilities still gets a reply.
     */
    private void readCharacteristic(final int id) {

        if (mBleDevice.getConnectionState() != BleDevice.BleDeviceConnectionState.DISCONNECTED) {

            if (mBleDevice.getBtGatt() != null && mServiceCharacteristicMap.get(id) != null) {
                Logger.debug(TAG, "Read device capabilities");
                mBleDevice.readCharacteristic(mServiceCharacteristicMap.get(id));
            } else {
                Logger.error(TAG, "Error reading characteristic with id " + id + "\nConnection State: " + mBleDevice.getConnectionState().name() +
                        "\nNULL CHECKER: BtGatt : " + (mBleDevice.getBtGatt() != null) + " Characteristic " + id + " : " + mServiceCharacteristicMap.containsKey(id));
                Logger.exception(new Exception("Failed read of charac id " + id));
                if (mCommsSetupServiceCallback != null) {
                    DeviceCapabilitiesObject deviceCapabilitiesObject = new DeviceCapabilitiesObject();
                    deviceCapabilitiesObject.setIsSuccessful(false);
                    mCommsSetupServiceCallback.onDeviceCapabilitiesReceived(deviceCapabilitiesObject);
                }
            }
        }
    }
    /**
     * Writes two lowercase hex digits per byte, negative bytes included: {0x0A, (byte) 0xFF} gives
     * "0aff".
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
    /**
     * Reports a DeviceCapabilitiesObject for every read event. Only a successful capability read
     * with a non-empty value is marked successful and carries the raw bytes, taken from the mapped
     * characteristic. A failed status or another UUID delivers the object without setting its
     * success flag.
     */
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(TAG, "onCharacteristicRead:characteristic:" + characteristic.getUuid());

        DeviceCapabilitiesObject deviceCapabilitiesObject = new DeviceCapabilitiesObject();

        final UUID characUuid = characteristic.getUuid();

        if (characUuid.equals(UUID_CHARACTERISTIC_DEVICE_CAPABILITY)) {
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Logger.error(TAG, "Characteristic read failed. Status " + status);
            } else {
                final BluetoothGattCharacteristic charac = mServiceCharacteristicMap.get(DEVICE_CAPABILITY_CHARACTERISTIC);

                byte[] value = charac.getValue();
                if (value.length > 0) {
                    deviceCapabilitiesObject.setIsSuccessful(true);
                    deviceCapabilitiesObject.setByteArray(value);
                } else {
                    deviceCapabilitiesObject.setIsSuccessful(false);
                }
                Logger.error(TAG, "Characteristic read success " + byteArrayToHex(value));
            }

        }

        if (mCommsSetupServiceCallback != null) {
            mCommsSetupServiceCallback.onDeviceCapabilitiesReceived(deviceCapabilitiesObject);
        }
    }

    /**
     * The anonymous callback only logs and delegates to the methods of the same name above;
     * registering it with the shared TTGattCallback instance connects this service to GATT events.
     */
    private void initGattCallback() {
        mCommsSetupGattCallback = new CommsSetupGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Logger.info(TAG, "GattCallback: onCharacteristicChanged");
                CommsSetupGattService.this.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                Logger.info(TAG, "GattCallback: onCharacteristicWrite");
                CommsSetupGattService.this.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                Logger.info(TAG, "GattCallback: onDescriptorWrite");
                CommsSetupGattService.this.onDescriptorWrite(gatt, descriptor, status);
            }
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Logger.info(TAG, "GattCallback: onDescriptorRead");
                CommsSetupGattService.this.onCharacteristicRead(gatt, characteristic, status);
            }
        };

        TTGattCallback.INSTANCE.register(mCommsSetupGattCallback);
    }
}
