/*
 * Reads the Bluetooth Device Information service of a connected device into a
 * DeviceInformationObject and hands the result to a DeviceInformationServiceCallback. init maps
 * the six ids to the service's characteristics and registers a callback on the shared
 * TTGattCallback that sends read results to onCharacteristicRead. requestInformation resets the
 * state and reads id 0. Each successful read stores a filtered string, advances
 * mCharacteristicsIndex and reads the next id, until six reads have completed; then an analytics
 * event is logged and the object is delivered. A failed status or a missing characteristic ends
 * the chain early with successful=false.
 */
package com.obsatro.ble.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.BleService;
import com.obsatro.ble.device.callback.DeviceInformationGattCallback;
import com.obsatro.ble.device.callback.TTGattCallback;
import com.obsatro.ble.service.callback.DeviceInformationServiceCallback;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.AnswersEventHelper;
import com.obsatro.util.Logger;

import java.util.UUID;

public class DeviceInformationGattService extends BleService {

    private static final String TAG = "DeviceInformationService";

    private static final String UUID_CHARACTERISTIC_SYSTEM_ID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTERISTIC_MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTERISTIC_SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTERISTIC_HARDWARE_REVISION = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTERISTIC_SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTERISTIC_MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * The ids also set the read order, because the chain reads ids 0 to 5 in sequence: system id,
     * model, serial, hardware revision, software revision, then manufacturer.
     */
    public static final int SYSTEM_ID = 0;
    public static final int MODEL_NUMBER = 1;
    public static final int SERIAL_NUMBER = 2;
    public static final int HARDWARE_REVISION = 3;
    public static final int SOFTWARE_REVISION = 4;
    public static final int MANUFACTURER_NAME = 5;

    private DeviceInformationServiceCallback mDeviceInformationServiceCallback;
    private DeviceInformationGattCallback mDeviceInformationGattCallback;
    private DeviceInformationObject mDeviceInformationObject;
    public static final UUID UUID_SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Holds the next id to read, which is also the count of successful reads in the current run.
     */
    private int mCharacteristicsIndex;

    public DeviceInformationGattService(BleDevice bleDevice, DeviceInformationServiceCallback deviceInformationServiceCallback) {
        super(bleDevice);
        mDeviceInformationServiceCallback = deviceInformationServiceCallback;
        // This runs in the constructor, before init has mapped any characteristic, so the callback
        // must be non-null.
        mDeviceInformationServiceCallback.onDeviceInformationInitialised(true);
    }

    @Override
    public void init(final BleDevice bleDevice) {
        super.init(bleDevice);
        // Uses mBtService, which this class never assigns, so it runs after super.init.
        initiServiceCharacteristicMap(mBtService);
        initGattCallback();
    }

    @Override
    public void killService() {
        super.killService();
        // After this, onDeviceInformationReceived logs an exception instead of delivering a
        // result.
        mDeviceInformationServiceCallback = null;
    }

    @Override
    protected UUID getServiceUuid() {
        return UUID_SERVICE_DEVICE_INFORMATION;
    }

    private void initiServiceCharacteristicMap(BluetoothGattService bluetoothGattService) {
        // getCharacteristic returns null when the service lacks that UUID, so the map can hold
        // null entries, and reading them takes the error branch in readCharacteristic.
        mServiceCharacteristicMap.put(HARDWARE_REVISION, bluetoothGattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_HARDWARE_REVISION)));
        mServiceCharacteristicMap.put(MANUFACTURER_NAME, bluetoothGattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_MANUFACTURER_NAME)));
        mServiceCharacteristicMap.put(MODEL_NUMBER, bluetoothGattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_MODEL_NUMBER)));
        mServiceCharacteristicMap.put(SERIAL_NUMBER, bluetoothGattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_SERIAL_NUMBER)));
        mServiceCharacteristicMap.put(SOFTWARE_REVISION, bluetoothGattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_SOFTWARE_REVISION)));
        mServiceCharacteristicMap.put(SYSTEM_ID, bluetoothGattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_SYSTEM_ID)));
    }

    public void requestInformation() {
        // Reset values
        mCharacteristicsIndex = 0;
        // A new object per run keeps values and the success flag from a previous run from carrying
        // over.
        mDeviceInformationObject = new DeviceInformationObject();
        // Start reading characteristics
        readCharacteristic(mCharacteristicsIndex);
    }

    public void readNext() {
        // Reads at the current index without changing it; only readValue advances the index.
        readCharacteristic(mCharacteristicsIndex);
    }

    /**
     * When disconnected, this returns without reading or calling back, so the chain stops and no
     * result is delivered. When there is no GATT or no characteristic for the id, the error is
     * logged and the partial object is delivered with successful=false.
     */
    public void readCharacteristic(int characteristicId) {
        if (mBleDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.DISCONNECTED) {
            return;
        }
        if (mBleDevice.getBtGatt() != null && mServiceCharacteristicMap.get(characteristicId) != null) {
            // Only starts the read; the value arrives later through the callback registered in
            // initGattCallback.
            mBleDevice.readCharacteristic(mServiceCharacteristicMap.get(characteristicId));
        } else {
            Logger.error(TAG, "Error reading characteristic with id " + characteristicId +
                    "\nConnection State: " + mBleDevice.getConnectionState().name() + "\nNULL CHECKER: BtGatt : " +
                    (mBleDevice.getBtGatt() != null) + " Characteristic " + characteristicId
                    + " : " + mServiceCharacteristicMap.containsKey(characteristicId));
            Logger.exception(new Exception("Failed read of charac id " + characteristicId));
            // If requestInformation has never run there is no object yet, so nothing is delivered.
            if (mDeviceInformationObject != null) {
                mDeviceInformationObject.setSuccessful(false);
                onDeviceInformationReceived(mDeviceInformationObject);
            }
        }

    }

    private String getValue(int characteristicId) {
        // Decodes the cached value of the mapped characteristic as a string from byte offset 0.
        return mServiceCharacteristicMap.get(characteristicId).getStringValue(0);
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(TAG, "onCharacteristicRead:" + "characteristic:" + characteristic.getUuid());
        UUID uuid = characteristic.getUuid();
        // A UUID outside these six is ignored, so reads for other characteristics do not advance
        // this chain.
        if (uuid.equals(UUID.fromString(UUID_CHARACTERISTIC_HARDWARE_REVISION))) {
            readValue(characteristic, HARDWARE_REVISION, status);
        } else if (uuid.equals(UUID.fromString(UUID_CHARACTERISTIC_MANUFACTURER_NAME))) {
            readValue(characteristic, MANUFACTURER_NAME, status);
        } else if (uuid.equals(UUID.fromString(UUID_CHARACTERISTIC_MODEL_NUMBER))) {
            readValue(characteristic, MODEL_NUMBER, status);
        } else if (uuid.equals(UUID.fromString(UUID_CHARACTERISTIC_SERIAL_NUMBER))) {
            readValue(characteristic, SERIAL_NUMBER, status);
        } else if (uuid.equals(UUID.fromString(UUID_CHARACTERISTIC_SOFTWARE_REVISION))) {
            readValue(characteristic, SOFTWARE_REVISION, status);
        } else if (uuid.equals(UUID.fromString(UUID_CHARACTERISTIC_SYSTEM_ID))) {
            readValue(characteristic, SYSTEM_ID, status);
        }
    }

    private void readValue(BluetoothGattCharacteristic characteristic, int characteristicType, int status) {
        // A failure delivers the partial object and does not advance the index, so no later
        // characteristic is read.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mDeviceInformationObject.setSuccessful(false);
            Logger.error(TAG, "Characteristic read failed. Status " + status);
            onDeviceInformationReceived(mDeviceInformationObject);
        } else {

            switch (characteristicType) {
                case SYSTEM_ID:
                    // The filter keeps only letters, digits, spaces and dots; for example "1.2-b"
                    // becomes "1.2b".
                    mDeviceInformationObject.setSystemId(getValue(characteristicType).replaceAll("[^a-zA-Z0-9 .]", ""));
                    break;
                case MODEL_NUMBER:
                    mDeviceInformationObject.setModelNumber(getValue(characteristicType).replaceAll("[^a-zA-Z0-9 .]", ""));
                    break;
                case SERIAL_NUMBER:
                    mDeviceInformationObject.setSerialNumber(getValue(characteristicType).replaceAll("[^a-zA-Z0-9 .]", ""));
                    break;
                case HARDWARE_REVISION:
                    mDeviceInformationObject.setHardwareRevision(getValue(characteristicType).replaceAll("[^a-zA-Z0-9 .]", ""));
                    break;
                case SOFTWARE_REVISION:
                    mDeviceInformationObject.setSoftwareRevision(getValue(characteristicType).replaceAll("[^a-zA-Z0-9 .]", ""));
                    break;
                case MANUFACTURER_NAME:
                    mDeviceInformationObject.setManufacturerName(getValue(characteristicType).replaceAll("[^a-zA-Z0-9 .]", ""));
                    break;
            }

            // Reading id 5 raises the index from 5 to 6, which ends the chain; ids 0 to 4 lead to
            // readNext instead.
            mCharacteristicsIndex++;
            //6 is the last characteristic, so otherwise call readNext() again till all the data return.
            if (mCharacteristicsIndex == 6) {
                //we always need a serial number
                if (mDeviceInformationObject.getSerialNumber() == null) {
                    mDeviceInformationObject.setSuccessful(false);
                }
                CustomEvent deviceInfoEvent = new CustomEvent("ConnectedToDevice");
                deviceInfoEvent.putCustomAttribute("Manufacturer name", mDeviceInformationObject.getManufacturerName());
                deviceInfoEvent.putCustomAttribute("Model number", mDeviceInformationObject.getModelNumber());
                deviceInfoEvent.putCustomAttribute("Hardware revision", mDeviceInformationObject.getHardwareRevision());
                deviceInfoEvent.putCustomAttribute("Software revision", mDeviceInformationObject.getSoftwareRevision());
                deviceInfoEvent.putCustomAttribute("Watch device type", mDeviceInformationObject.getWatchDeviceType().toString());
                deviceInfoEvent.putCustomAttribute("System id", mDeviceInformationObject.getSystemId());
                // The analytics event is logged before delivery, and only when all six reads
                // succeeded in status.
                AnswersEventHelper.logEvent(deviceInfoEvent);
                onDeviceInformationReceived(mDeviceInformationObject);
            } else {
                readNext();
            }
        }
    }

    private void onDeviceInformationReceived(DeviceInformationObject devInfObject) {
        // The device name is set on every delivery, including failed ones.
        devInfObject.setWatchName(mBleDevice.getName());

        if (mDeviceInformationServiceCallback != null) {
            mDeviceInformationServiceCallback.onDeviceInformationReceived(devInfObject);
        } else {
            Logger.exception(new Exception("DeviceInformation callback is null!"));
        }
    }

    private void initGattCallback() {
        mDeviceInformationGattCallback = new DeviceInformationGattCallback() {

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                             int status) {
                Logger.info(TAG, "GattCallback: onCharacteristicRead");
                // Forwards the read result to the outer service instance.
                DeviceInformationGattService.this.onCharacteristicRead(gatt, characteristic, status);
            }
        };

        // Each init call creates a new callback object and registers it with the shared singleton.
        TTGattCallback.INSTANCE.register(mDeviceInformationGattCallback);
    }
}
