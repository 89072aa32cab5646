/*
 * Base for one GATT service on a connected BleDevice: init() looks up the service by the
 * subclass's UUID on the device's gatt, and subclasses reach characteristics through an
 * integer-keyed map. Turning notifications on or off sets the local notification flag on the gatt,
 * then queues a write of the characteristic's notification descriptor through the device;
 * characteristic writes are queued the same way. After killService() the device, service and map
 * are dropped, and both write paths only log an error.
 */
package com.obsatro.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.obsatro.util.Logger;

import java.util.HashMap;
import java.util.UUID;

public abstract class BleService {

    private static final String TAG = "BleService";

    /**
     * Descriptor that setCharacteristicNotification() writes with the enable or disable
     * notification value.
     */
    protected static final UUID UUID_UPDATE_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected boolean mIsKilled;
    protected BluetoothGattService mBtService;
    protected HashMap<Integer, BluetoothGattCharacteristic> mServiceCharacteristicMap;
    protected BleDevice mBleDevice;

    public BleService(BleDevice bleDevice) {
        mServiceCharacteristicMap = new HashMap<>();
        init(bleDevice);
    }

    public void init(BleDevice bleDevice) {
        this.mBleDevice = bleDevice;
        // Requires the device's gatt to exist; getService returns null when the gatt lists no
        // service with this UUID, leaving mBtService null.
        mBtService = bleDevice.getBtGatt().getService(getServiceUuid());
        // Calling init() again binds to a new device and also lifts an earlier kill.
        mIsKilled = false;
    }

    protected abstract UUID getServiceUuid();

    protected BluetoothGattService getBtService() {
        return mBtService;
    }

    /**
     * Returns null for any id not in the map; killService() empties the map.
     */
    protected BluetoothGattCharacteristic getCharacteristics(int characteristicId) {
        return mServiceCharacteristicMap.get(characteristicId);
    }

    protected void setCharacteristicNotification(int characteristicId, boolean enabled){

        if (isKilled()){
            Logger.error(TAG, "Trying to set notification after service has been killed.");
        } else {

            if(mBleDevice.getBtGatt() == null) {
                Logger.warning(TAG,"BluetoothAdapter not initialized");
            } else {

                BluetoothGattCharacteristic charac = getCharacteristics(characteristicId);
                if( charac == null) {
                    Logger.warning(TAG, "Characteristic " + characteristicId + " does not exist");
                } else {
                    // The local flag is set first; the descriptor write that informs the remote
                    // device follows through the device's message queue.
                    mBleDevice.setCharacteristicNotification(charac, enabled);

                    BluetoothGattDescriptor blockDesc = charac.getDescriptor(UUID_UPDATE_NOTIFICATION_DESCRIPTOR);

                    if (blockDesc == null){
                        Logger.exception(new NullPointerException("Failed to get Notification Descriptor for " + characteristicId));
                    } else {

                        byte[] descVal;

                        if (enabled) {
                            descVal = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        } else {
                            descVal = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        }

                        blockDesc.setValue(descVal);
                        blockDesc.getCharacteristic().setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                        mBleDevice.writeDescriptor(blockDesc);
                    }
                }
            }
        }
    }

    public void writeToCharacteristic(BluetoothGattCharacteristic c, byte[] val, int writeType) {
        if (isKilled()){
            Logger.error(TAG, "Trying to write to characteristic after service kill.");
        } else {
            Logger.debug(TAG, "Writing to characteristic " + c.getUuid().toString());
            c.setValue(val);
            c.setWriteType(writeType);
            // With a null device nothing is sent, though the value and write type were already set
            // on c.
            if(mBleDevice != null) {
                mBleDevice.writeCharacteristic(c);
            }
        }
    }

    /**
     * Sets the kill flag that both write paths check, then drops references to the map contents,
     * service and device.
     */
    public void killService(){
        mIsKilled = true;
        mServiceCharacteristicMap.clear();
        mBtService = null;
        mBleDevice = null;
    }

    public boolean isKilled(){
        return mIsKilled;
    }

}
