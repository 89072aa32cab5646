/*
 * Receives Android GATT callbacks for one WatchDevice and forwards each characteristic or
 * descriptor event to the device's service object, chosen by the UUID of the event's GATT service;
 * read and write results are first acknowledged to the device's message proxy. Connection state
 * changes drive the lifecycle: a connect to a bonded address schedules service discovery on a
 * timer, and a disconnect sets mDeadCallback, after which most events are ignored. Service
 * discovery classifies the watch as V1 or V2 from the services it exposes and asks the device to
 * initialise them, or else disconnects it. The dead flag, the last status and state, and the
 * discovery timer are shared across callbacks, but only the connection and discovery handlers are
 * synchronized.
 */
package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.BatteryLevelGattService;
import com.obsatro.ble.service.CommsSetupGattService;
import com.obsatro.ble.service.DeviceInformationGattService;
import com.obsatro.ble.service.FileTransferGattServiceV1;
import com.obsatro.ble.service.FileTransferGattServiceV2;
import com.obsatro.ble.service.messaging.ReadCharacteristicMessage;
import com.obsatro.ble.service.messaging.ReadDescriptorMessage;
import com.obsatro.ble.service.messaging.WriteCharacteristicMessage;
import com.obsatro.ble.service.messaging.WriteDescriptorMessage;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.AnswersEventHelper;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the callback for btle connections. It will be passed on to different services to be interpreted.
 *
 * Deprecated.
 */
@Deprecated
public class WatchDeviceGattCallback extends BluetoothGattCallback {
    private static final String TAG = "WatchDeviceGattCallback";

    /**
     * Discovery status that onServicesDiscovered treats as retryable: it sleeps one second and
     * asks the device to retry discovery instead of disconnecting.
     */
    private static final int GATT_INTERNAL_ERROR = 129;

    /**
     * Set once initServices has been called; a later successful onServicesDiscovered then only
     * logs an exception, so services are initialised at most once per callback instance.
     */
    private boolean mIsUsedForDiscovery;
    /**
     * Set when discovery is scheduled, and cleared on disconnect and in disconnectAndReleaseWatch.
     */
    private boolean mStartedServiceDiscovery;
    /**
     * Last status and newState seen by onConnectionStateChange; MIN_VALUE makes the first real
     * callback always differ, so it is processed.
     */
    private int mCurrentStatus = Integer.MIN_VALUE;
    private int mCurrentState = Integer.MIN_VALUE;
    /**
     * Set on disconnect and never cleared, so each instance serves a single connection; later data
     * callbacks become no-ops.
     */
    private boolean mDeadCallback = false;

    /**
     * Delay before discovery on a watch that is not pairing; the pairing path uses 2000 ms
     * instead.
     */
    private static final int DISCOVERY_DELAY_MS = 6000;
    /**
     * Pending discovery timer; it is cancelled before a new one is scheduled and on disconnect, so
     * at most one scheduled discovery stays alive.
     */
    private Timer mInitDiscovery;
    private WatchDevice mWatchDevice;

    @Deprecated
    public WatchDeviceGattCallback(WatchDevice watchDevice) {
        // Each handler checks this device before use, except the descriptor handlers.
        mWatchDevice = watchDevice;
        mIsUsedForDiscovery = false;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.warning(TAG, "onCharacteristicChanged mDeadCallback:" + mDeadCallback
                + " instance:" + this + "Watch instance " + System.identityHashCode(mWatchDevice));
        if (!mDeadCallback && mWatchDevice != null) {
            Logger.debug(TAG, "onCharacteristicChanged:" + characteristic.getUuid().toString());

            if (FileTransferGattServiceV2.isFileTransferGattService(characteristic.getService())
                    || FileTransferGattServiceV1.isFileTransferGattService(characteristic.getService())) {
                mWatchDevice.getFileTransferService().onCharacteristicChanged(gatt, characteristic);
            } else if (CommsSetupGattService.isAuthenticationGattService(characteristic.getService())) {
                mWatchDevice.getCommsSetupGattService().onCharacteristicChanged(gatt, characteristic);
            } else if (characteristic.getService().getUuid().equals(BatteryLevelGattService.UUID_SERVICE_BATTERY)) {
                mWatchDevice.getBatteryLevelGattService().onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.warning(TAG, "onCharacteristicRead mDeadCallback:" + mDeadCallback + " instance:"
                + this + "Watch instance " + System.identityHashCode(mWatchDevice));
        // Every read is acknowledged to the proxy before dispatch, whatever its service, and the
        // status is passed on to the handler unchecked.
        if (!mDeadCallback && mWatchDevice != null) {
            ReadCharacteristicMessage rcm = new ReadCharacteristicMessage(characteristic, gatt);
            mWatchDevice.getMessageProxy().acknowledgeMessage(rcm);
            Logger.debug(TAG, "onCharacteristicRead");
            if (characteristic.getService().getUuid().equals(DeviceInformationGattService.UUID_SERVICE_DEVICE_INFORMATION)) {
                mWatchDevice.getDeviceInformationService().onCharacteristicRead(gatt, characteristic, status);
            } else if (characteristic.getService().getUuid().equals(CommsSetupGattService.UUID_SERVICE_COMMUNICATIONS_SETUP)) {
                mWatchDevice.getCommsSetupGattService().onCharacteristicRead(gatt, characteristic, status);
            } else if (characteristic.getService().getUuid().equals(BatteryLevelGattService.UUID_SERVICE_BATTERY)) {
                mWatchDevice.getBatteryLevelGattService().onCharacteristicRead(gatt, characteristic, status);
            } else {
                Logger.error(TAG, "onCharacteristicRead unknown service " + characteristic.getService().getUuid());
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.warning(TAG, "onCharacteristicWrite mDeadCallback:" + mDeadCallback + " instance:" + this + "Watch instance " + System.identityHashCode(mWatchDevice));
        if (!mDeadCallback && mWatchDevice != null) {
            // Acknowledged before dispatch; only file transfer and comms setup handle writes, so
            // writes to other services are just acknowledged.
            WriteCharacteristicMessage wcm = new WriteCharacteristicMessage(characteristic, gatt);
            mWatchDevice.getMessageProxy().acknowledgeMessage(wcm);

            if (FileTransferGattServiceV1.isFileTransferGattService(characteristic.getService())
                    || FileTransferGattServiceV2.isFileTransferGattService(characteristic.getService())) {
                Logger.debug(TAG, "FileTransferGattService handles onCharacteristicWrite") ;
                mWatchDevice.getFileTransferService().onCharacteristicWrite(gatt, characteristic, status);
            } else if (CommsSetupGattService.isAuthenticationGattService(characteristic.getService())) {
                mWatchDevice.getCommsSetupGattService().onCharacteristicWrite(gatt, characteristic, status);
            }
        }
    }

    @Override
    synchronized public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        Logger.info(TAG, "onConnectionStateChange : " + newState);
        Logger.warning(TAG, "onConnectionStateChange mDeadCallback:" + mDeadCallback
                + " instance: " + this + " Watch instance " + System.identityHashCode(mWatchDevice));
        // Being dead is only reported here; the change is still processed below.
        if (mDeadCallback) {
            Logger.exception(new Exception("Got onConnectionState while being dead. status: " +
                    status + " newState: " + newState + " oldState: " + mCurrentState));
        }
        if (mWatchDevice != null) {
            Logger.warning(TAG, "onConnectionStateChange status:" + status + " newState: " + newState +
                    " oldState: " + mCurrentState + " instance:" + this);
            // A repeat of the same status and newState pair as the previous call is ignored, so
            // duplicate connect events cannot schedule discovery twice.
            if (mCurrentStatus != status || mCurrentState != newState) {
                mCurrentStatus = status;
                mCurrentState = newState;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Only logged; the device is still marked CONNECTED.
                    if (gatt == null) {
                        Logger.exception(new Exception("WTF: gatt is null!!!!!!!!!!!!!!!!!!!"));
                    }
                    mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.CONNECTED);
                    Logger.info(TAG, "Connected to GATT server.");
                    //Attempts to discover services after successful connection if the device is paired.
                    if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null) {
                        Set<BluetoothDevice> bluetoothDeviceSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                        Iterator<BluetoothDevice> iter = bluetoothDeviceSet.iterator();
                        while (iter.hasNext()) {
                            //Traverse list and check if the device with the currently selected address has been paired with the device.
                            BluetoothDevice dev = iter.next();
                            if (mWatchDevice.getAddress().equals(dev.getAddress())) {
                                Logger.debug(TAG, "Device bonded, starting service discovery");
                                startServiceDisoveryWithDelay();
                            }
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Log disconnect event
                    BleLogging.getInstance().logStatesOnDisconnected(status);
                    BleLogging.getInstance().clearAllStates();
                    mStartedServiceDiscovery = false;
                    Logger.warning(TAG, "State disconnected. instance:" + this);
                    // Marked dead before the device is told it is disconnected, so callbacks
                    // arriving from here on skip routing.
                    mDeadCallback = true;
                    // Cancelling matters because the scheduled task checks a disconnect flag
                    // captured when it was created, not the current state.
                    if (mInitDiscovery != null) {
                        Logger.info(TAG, "Stopping discovery timer due to disconnect.");
                        mInitDiscovery.cancel();
                    }
                    Logger.info(TAG, "onConnectionStateChange DISCONNECTED");
                    mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.DISCONNECTED);
                    // An error status sends a DisconnectedWithError analytics event with phone
                    // model and OS release, the status in hex (status 19 gives "13"), and, if
                    // stored, the watch hardware and software revisions.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // Log disconnect events that come with an error status
                        CustomEvent disconnectedWithError = new CustomEvent("DisconnectedWithError");
                        String phoneInfo = StringHelper.join(Build.MODEL, " ", Build.VERSION.RELEASE);
                        disconnectedWithError.putCustomAttribute("Phone Information", phoneInfo);
                        disconnectedWithError.putCustomAttribute("Phone With Gatt Error Code", StringHelper.join(phoneInfo, " ", Integer.toHexString(status)));
                        DeviceInformationObject deviceInformationObject = BleSharedPreferences.getCurrentWatchDeviceInformation();
                        if (deviceInformationObject != null) {
                            disconnectedWithError.putCustomAttribute("DeviceInformationObject", "Found");
                            disconnectedWithError.putCustomAttribute("HardwareRevision DIO found", deviceInformationObject.getHardwareRevision());
                            disconnectedWithError.putCustomAttribute("Phone Watch HW DIO found", StringHelper.join(phoneInfo, " ", deviceInformationObject.getHardwareRevision()) );
                            disconnectedWithError.putCustomAttribute("SoftwareRevision DIO found", deviceInformationObject.getSoftwareRevision());
                            disconnectedWithError.putCustomAttribute("Phone Watch SW DIO found", StringHelper.join(phoneInfo, " ", deviceInformationObject.getSoftwareRevision()));
                        } else {
                            disconnectedWithError.putCustomAttribute("DeviceInformationObject", "Missing");
                        }
                        AnswersEventHelper.logEvent(disconnectedWithError);
                    }
                }
            }
        }
    }

    // Start service discovery with delay if there's a gatt connection
    private void startServiceDisoveryWithDelay() {
        mStartedServiceDiscovery = true;
        if (mInitDiscovery != null) {
            mInitDiscovery.cancel();
        }
        BluetoothGatt btGatt = mWatchDevice.getBtGatt();
        // Read once here and captured by the task, so the task's own check cannot see a disconnect
        // that happens after scheduling.
        final boolean isDisconnected = mWatchDevice.isDisconnected();
        if (btGatt != null) {
            if (mWatchDevice.isPairing()) {
                Logger.error(TAG, "Attempting to start discovery while pairing");
                if (!isDisconnected) {
                    Logger.error(TAG, "VBKN Discovery started");
                    // A new Timer per schedule; the task cancels its own timer once it runs so the
                    // timer's thread ends.
                    final Timer timer = new Timer();
                    mInitDiscovery = timer;
                    mInitDiscovery.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Logger.debug(TAG, "Starting service discovery on schedule. isDisconnected:" + isDisconnected + " instance:" + WatchDeviceGattCallback.this);
                            // The task runs on the timer thread, outside this object's lock.
                            if (mWatchDevice == null || isDisconnected) {
                                return;
                            }
                            mWatchDevice.startServiceDiscovery();
                        }
                    }, 2000);
                }
            } else {
                Logger.error(TAG, "Watch already paired. Scheduling discovery");
                if (!isDisconnected) {
                    // Same one-shot timer pattern as the pairing branch, with the longer delay.
                    final Timer timer = new Timer();
                    mInitDiscovery = timer;
                    mInitDiscovery.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Logger.debug(TAG, "Starting service discovery on schedule. isDisconnected:" + isDisconnected + " instance:" + WatchDeviceGattCallback.this);
                            if (mWatchDevice == null || isDisconnected) {
                                return;
                            }
                            mWatchDevice.startServiceDiscovery();
                        }
                    }, DISCOVERY_DELAY_MS);
                }
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status) {
        Logger.warning(TAG, "onDescriptorRead mDeadCallback:" + mDeadCallback + " instance:" + this);
        if (!mDeadCallback) {
            Logger.debug(TAG, "onDescriptorRead");
            ReadDescriptorMessage rdm = new ReadDescriptorMessage(descriptor, gatt);
            mWatchDevice.getMessageProxy().acknowledgeMessage(rdm);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        Logger.warning(TAG, "onDescriptorWrite mDeadCallback:" + mDeadCallback + " instance:" + this);
        if (!mDeadCallback) {
            // Insufficient authentication on a bonded device: the link is not encrypted.
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION && gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.error(TAG, "The phone is trying to read from paired device without encryption");

                CustomEvent writeDescriptorUnBonded = new CustomEvent("WriteDescriptorUnBonded") ;
                String phoneInfo = StringHelper.join(Build.MODEL, " ", Build.VERSION.RELEASE);
                writeDescriptorUnBonded.putCustomAttribute("Phone Information", phoneInfo);
                DeviceInformationObject deviceInformationObject = BleSharedPreferences.getCurrentWatchDeviceInformation();
                if (deviceInformationObject != null) {
                    writeDescriptorUnBonded.putCustomAttribute("DeviceInformationObject", "Found");
                    writeDescriptorUnBonded.putCustomAttribute("DeviceInformationObject", "Found");
                    writeDescriptorUnBonded.putCustomAttribute("HardwareRevision DIO found", deviceInformationObject.getHardwareRevision());
                    writeDescriptorUnBonded.putCustomAttribute("Phone Watch HW DIO found", StringHelper.join(phoneInfo, " ", deviceInformationObject.getHardwareRevision()) );
                    writeDescriptorUnBonded.putCustomAttribute("SoftwareRevision DIO found", deviceInformationObject.getSoftwareRevision());
                    writeDescriptorUnBonded.putCustomAttribute("Phone Watch SW DIO found", StringHelper.join(phoneInfo, " ", deviceInformationObject.getSoftwareRevision()));
                } else {
                    writeDescriptorUnBonded.putCustomAttribute("DeviceInformationObject", "Missing");
                }

                AnswersEventHelper.logEvent(writeDescriptorUnBonded);

                // Processing continues after the close, so the write is still acknowledged and
                // dispatched below.
                mWatchDevice.disconnectClose();
            }
            Logger.debug(TAG, "onDescriptorWrite " + descriptor.getCharacteristic().getUuid().toString() + " Status: " + status);
            WriteDescriptorMessage wdm = new WriteDescriptorMessage(descriptor, gatt);
            mWatchDevice.getMessageProxy().acknowledgeMessage(wdm);
            if (descriptor.getCharacteristic().getService().getUuid().equals(CommsSetupGattService.UUID_SERVICE_COMMUNICATIONS_SETUP)) {
                mWatchDevice.getCommsSetupGattService().onDescriptorWrite(gatt, descriptor, status);
            } else if (descriptor.getCharacteristic().getService().getUuid().equals(FileTransferGattServiceV1.UUID_SERVICE_FILE_TRANSFER_V1) ||
                    descriptor.getCharacteristic().getService().getUuid().equals(FileTransferGattServiceV2.UUID_SERVICE_FILE_TRANSFER_V2)) {
                mWatchDevice.getFileTransferService().onDescriptorWrite(gatt, descriptor, status);
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Logger.debug(TAG, "onReadRemoteRssi status " + status + String.format(" rssi [%d]", rssi));

        // Log RSSI events
        BleLogging.getInstance().logStatesOnRssi(status, rssi);
        BleLogging.getInstance().clearAllStates();


        Logger.warning(TAG, "onReadRemoteRssi mDeadCallback:" + mDeadCallback + " instance:" + this);
        if (!mDeadCallback) {

        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Logger.warning(TAG, "onReliableWriteCompleted mDeadCallback:" + mDeadCallback + " instance:" + this);
        if (!mDeadCallback) {
            super.onReliableWriteCompleted(gatt, status);
        }
    }

    @Override
    synchronized public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BleLogging.getInstance().setBlePairingState(BleLogging.BlePairingState.SERVICES_DISCOVERED);
        Logger.warning(TAG, "onServicesDiscovered mDeadCallback:" + mDeadCallback + " instance:" + this);
        if (!mDeadCallback) {
            super.onServicesDiscovered(gatt, status);
            if (mIsUsedForDiscovery) {
                Logger.exception(new Exception("onServicesDiscovered > GattCallback already used for initialisation!!!!\n " + mWatchDevice + " " + this + Thread.currentThread()));
            } else {
                boolean fileTransfer1 = false;
                boolean fileTransfer2 = false;
                boolean commsSetup = false;
                boolean deviceInformation = false;
                // On success each exposed service UUID is matched against the four known ones;
                // other services are only logged.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> serviceList = mWatchDevice.getBtGatt().getServices();
                    for (BluetoothGattService service : serviceList) {
                        Logger.debug(TAG, "Found service UUID " + service.getUuid().toString());
                        if (service.getUuid().equals(DeviceInformationGattService.UUID_SERVICE_DEVICE_INFORMATION)) {
                            Logger.warning(TAG, "Device information service discovered.");
                            deviceInformation = true;
                        } else if (service.getUuid().equals(FileTransferGattServiceV1.UUID_SERVICE_FILE_TRANSFER_V1)) {
                            Logger.warning(TAG, "File transfer service discovered.");
                            fileTransfer1 = true;
                        } else if (service.getUuid().equals(FileTransferGattServiceV2.UUID_SERVICE_FILE_TRANSFER_V2)) {
                            Logger.warning(TAG, "File transfer 2 service discovered.");
                            fileTransfer2 = true;
                        } else if (service.getUuid().equals(CommsSetupGattService.UUID_SERVICE_COMMUNICATIONS_SETUP)) {
                            Logger.warning(TAG, "Comms setup service discovered.");
                            commsSetup = true;
                        }
                    }
                    // Thrown from the GATT callback thread, so it escapes the handler with no
                    // disconnect.
                    if (fileTransfer1 && fileTransfer2) {
                        // A watch should never expose both file transfer versions.
                        throw new IllegalStateException("Found a watch that is both V1 and V2!");
                    } else if (deviceInformation && fileTransfer1 && mWatchDevice.getContext() != null) {
                        // This is probably a v1 device
                        mIsUsedForDiscovery = true;
                        mWatchDevice.initServices(BleDevice.WatchBluetoothType.V1);
                    } else if (deviceInformation && fileTransfer2 && commsSetup && mWatchDevice.getContext() != null) {
                        // This is probably a v2 device
                        mIsUsedForDiscovery = true;
                        mWatchDevice.initServices(BleDevice.WatchBluetoothType.V2);
                    } else {
                        Logger.warning(TAG, "onServicesDiscovered error. Received status: " + status);

                        Logger.exception(new Exception("Failed services discovery or context is null! fileTransfer1Found:" + fileTransfer1 + ":fileTransfer2Found:" + fileTransfer2 + ":DeviceInformation:" + deviceInformation));
                        disconnectAndReleaseWatch();
                    }
                } else {
                    Logger.warning(TAG, "onServicesDiscovered error. Received status: " + status);
                    // Retry path: sleeps one second on the callback thread while holding this
                    // object's lock, then retries even if the sleep was interrupted.
                    if (status == GATT_INTERNAL_ERROR) {
                        Logger.warning(TAG, "onServicesDiscovered retry discovery ");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Logger.warning(TAG, new Exception("Failed service discovery timeout :" + e.getMessage()));
                        }
                        mWatchDevice.retryServiceDiscovery();
                    } else {
                        // Any other failure status logs the flags, which are all still false here,
                        // then disconnects.
                        Logger.exception(new Exception("Failed services discovery or context is null! fileTransfer1Found:" +
                                fileTransfer1 + ":fileTransfer2Found:" + fileTransfer2 + ":DeviceInformation:" + deviceInformation));
                        disconnectAndReleaseWatch();
                    }
                }
            }
        }
    }

    // Clean up
    private void disconnectAndReleaseWatch() {
        mStartedServiceDiscovery = false;
        if (mWatchDevice != null) {
            mWatchDevice.disconnectClose();
        }
    }

}
