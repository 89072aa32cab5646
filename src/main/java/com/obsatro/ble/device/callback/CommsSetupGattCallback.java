/*
 * Base for GATT callbacks of the communications setup service. isRelevantToService accepts only a
 * service with that service's UUID and treats null as not relevant. Subclasses must implement
 * handlers for characteristic changes, characteristic reads, descriptor writes and characteristic
 * writes.
 */
package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.obsatro.ble.service.CommsSetupGattService;

public abstract class CommsSetupGattCallback extends GattCallbackInterface {

  @Override
  public boolean isRelevantToService(BluetoothGattService service) {
    boolean isRelevantToService = false;

    if (service != null) {
      isRelevantToService = service.getUuid().equals(CommsSetupGattService
                                                         .UUID_SERVICE_COMMUNICATIONS_SETUP);
    }

    return isRelevantToService;
  }

  @Override
  public String getClassName() {
    // Every subclass reports this base name, because the name comes from the class literal and not
    // from getClass.
    return CommsSetupGattCallback.class.getName();
  }

  @Override
  public abstract void onCharacteristicChanged(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic);

  @Override
  public abstract void onCharacteristicRead(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status);

  /**
   * Descriptor writes and characteristic writes are declared abstract here, unlike in the battery
   * and device information bases, so subclasses must supply both.
   */
  @Override
  public abstract void onDescriptorWrite(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor, int status);

  @Override
  public abstract void onCharacteristicWrite(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status);

}
