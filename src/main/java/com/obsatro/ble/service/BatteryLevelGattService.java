/*
 * Reads a peripheral's battery level over GATT and hands each outcome to a
 * BatteryLevelServiceCallback as a BatteryLevelObject. init stores the level characteristic in the
 * inherited map under key BATTERY_LEVEL. It then registers an anonymous callback with
 * TTGattCallback.INSTANCE, which forwards change and read events back into this instance.
 * requestBatteryLevel starts a read, whose result arrives later in onCharacteristicRead;
 * unrequested updates arrive in onCharacteristicChanged. killService clears the service callback,
 * after which results are dropped.
 */
package com.obsatro.ble.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.BleService;
import com.obsatro.ble.device.callback.BatteryLevelGattCallback;
import com.obsatro.ble.device.callback.TTGattCallback;
import com.obsatro.ble.service.callback.BatteryLevelServiceCallback;
import com.obsatro.ble.service.model.BatteryLevelObject;
import com.obsatro.util.Logger;

import java.util.UUID;

/**
 * Concrete implementation for communication for the Battery Level service.
 * <p>
 * Registered for Battery Level characteristic changed and read events and
 * reports the result to the service callback.
 */
public class BatteryLevelGattService extends BleService {
    private static final String TAG = "BatteryLevelGattService";

    /**
     * Key under which the level characteristic is stored in the inherited characteristic map;
     * readCharacteristic and both event handlers look it up by this key.
     */
    public static final int BATTERY_LEVEL = 0;
    private static final String UUID_CHARACTERISTIC_BATTERY_LEVEL = "00002A19-0000-1000-8000-00805F9B34FB";
    public static final UUID UUID_SERVICE_BATTERY = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");

    /**
     * Receives every outcome; it is set in the constructor and nulled by killService, so each use
     * is guarded by a null check.
     */
    private BatteryLevelServiceCallback mBatteryLevelServiceCallback;
    /**
     * Keeps a reference to the anonymous forwarder that initGattCallback registers with the shared
     * TTGattCallback instance.
     */
    private BatteryLevelGattCallback mBatteryLevelGattCallback;

    public BatteryLevelGattService(BleDevice bleDevice, BatteryLevelServiceCallback batteryLevelServiceCallback) {
        super(bleDevice);
        Logger.debug(TAG, "BatteryLevelGattService constructed");
        mBatteryLevelServiceCallback = batteryLevelServiceCallback;
    }

    @Override
    public void init(final BleDevice bleDevice) {
        super.init(bleDevice);
        Logger.debug(TAG, "BatteryLevelGattService init");
        // Runs after super.init so the lookup reads mBtService as the base class left it; the
        // callback is registered last, once the map entry exists.
        initiServiceCharacteristicMap(mBtService);
        initGattCallback();
    }

    @Override
    public void killService() {
        super.killService();
        mBatteryLevelServiceCallback = null;
    }

    private void initiServiceCharacteristicMap(final BluetoothGattService btService) {
        Logger.debug(TAG, "BatteryLevelGattService initiServiceCharacteristicMap");
        // If the service lacks this characteristic, getCharacteristic returns null and the map
        // holds null, which readCharacteristic later reports as a failure.
        mServiceCharacteristicMap.put(BATTERY_LEVEL, btService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_BATTERY_LEVEL)));
    }

    public void requestBatteryLevel() {
        Logger.debug(TAG, "BatteryLevelGattService requestBatteryLevel");
        readCharacteristic(BATTERY_LEVEL);
    }

    /**
     * Reads only while the device is not DISCONNECTED; when disconnected it returns with no
     * callback at all. If the GATT handle or the mapped characteristic is null, it logs, records
     * an exception and reports a BatteryLevelObject with success false, so the caller still gets
     * an answer.
     */
    private void readCharacteristic(final int id) {
        Logger.debug(TAG, "BatteryLevelGattService readCharacteristic");
        if (mBleDevice.getConnectionState() != BleDevice.BleDeviceConnectionState.DISCONNECTED) {
            if (mBleDevice.getBtGatt() != null && mServiceCharacteristicMap.get(id) != null) {
                mBleDevice.readCharacteristic(mServiceCharacteristicMap.get(id));
            } else {
                Logger.error(TAG, "Error reading characteristic with id " + id + "\nConnection State: " + mBleDevice.getConnectionState().name() +
                        "\nNULL CHECKER: BtGatt : " + (mBleDevice.getBtGatt() != null) + " Characteristic " + id + " : " + mServiceCharacteristicMap.containsKey(id));
                Logger.exception(new Exception("Failed read of charac id " + id));

                if (mBatteryLevelServiceCallback != null) {
                    BatteryLevelObject batteryLevelObject = new BatteryLevelObject();
                    batteryLevelObject.setIsSuccessful(false);
                    mBatteryLevelServiceCallback.onBatteryLevelReceived(batteryLevelObject);
                }
            }
        }
    }

    /**
     * Takes the bytes from the characteristic stored in the map, not from the parameter. A
     * one-byte value counts as success and that byte becomes the percent, e.g. {0x5A} yields 90;
     * any other length is a failure. For an unrelated UUID the object is still delivered, with its
     * success flag never set.
     */
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        Logger.debug(TAG, "onCharacteristicChanged:characteristic:" + characteristic.getUuid());

        BatteryLevelObject batteryLevelObject = new BatteryLevelObject();

        final UUID characUuid = characteristic.getUuid();

        if (characUuid.equals(UUID.fromString(UUID_CHARACTERISTIC_BATTERY_LEVEL))) {
            final BluetoothGattCharacteristic charac = mServiceCharacteristicMap.get(BATTERY_LEVEL);

            byte[] value = charac.getValue();
            if (value.length == 1) {
                batteryLevelObject.setIsSuccessful(true);
                batteryLevelObject.setBatteryLevelPercent(value[0]);
            } else {
                batteryLevelObject.setIsSuccessful(false);
            }
        }

        if (mBatteryLevelServiceCallback != null) {
            mBatteryLevelServiceCallback.onBatteryLevelReceived(batteryLevelObject);
        }
    }

    /**
     * Decodes the value the same way as onCharacteristicChanged. A non-success status marks
     * failure before any bytes are examined, so a failed read never touches the stored value.
     */
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(TAG, "onCharacteristicRead:characteristic:" + characteristic.getUuid());

        BatteryLevelObject batteryLevelObject = new BatteryLevelObject();

        final UUID characUuid = characteristic.getUuid();

        if (characUuid.equals(UUID.fromString(UUID_CHARACTERISTIC_BATTERY_LEVEL))) {
            if(status != BluetoothGatt.GATT_SUCCESS) {
                batteryLevelObject.setIsSuccessful(false);
                Logger.error(TAG, "Characteristic read failed. Status " + status);
            } else {
                final BluetoothGattCharacteristic charac = mServiceCharacteristicMap.get(BATTERY_LEVEL);

                byte[] value = charac.getValue();
                if (value.length == 1) {
                    batteryLevelObject.setIsSuccessful(true);
                    batteryLevelObject.setBatteryLevelPercent(value[0]);
                } else {
                    batteryLevelObject.setIsSuccessful(false);
                }
            }

        }

        if (mBatteryLevelServiceCallback != null) {
            mBatteryLevelServiceCallback.onBatteryLevelReceived(batteryLevelObject);
        }
    }

    @Override
    protected UUID getServiceUuid() {
        return UUID_SERVICE_BATTERY;
    }

    private void initGattCallback() {
        mBatteryLevelGattCallback = new BatteryLevelGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Logger.info(TAG, "GattCallback: onCharacteristicChanged");
                BatteryLevelGattService.this.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Logger.info(TAG, "GattCallback: onCharacteristicRead");
                BatteryLevelGattService.this.onCharacteristicRead(gatt, characteristic, status);
            }
        };

        TTGattCallback.INSTANCE.register(mBatteryLevelGattCallback);
    }
}
