/*
 * Base for file transfer GATT callbacks. isRelevantToService accepts a service carrying either the
 * V1 or the V2 file transfer UUID, so one callback type covers both service versions. Subclasses
 * must handle descriptor writes, characteristic writes and characteristic changes.
 */
package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.obsatro.ble.service.FileTransferGattServiceV1;
import com.obsatro.ble.service.FileTransferGattServiceV2;

public abstract class FileTransferGattCallback extends GattCallbackInterface {

  @Override
  public boolean isRelevantToService(BluetoothGattService service) {
    boolean isRelevantToService = false;

    if (service != null) {
      // Either UUID matches, and no record is kept of which one did, so any version-specific
      // handling must inspect the service or characteristic separately.
      if (service.getUuid().equals(FileTransferGattServiceV2.UUID_SERVICE_FILE_TRANSFER_V2)
          || service.getUuid().equals(FileTransferGattServiceV1.UUID_SERVICE_FILE_TRANSFER_V1)) {
        isRelevantToService = true;
      } else {
        isRelevantToService = false;
      }
    }

    return isRelevantToService;
  }

  @Override
  public String getClassName() {
    // Returns the base class name regardless of the subclass.
    return FileTransferGattCallback.class.getName();
  }

  @Override
  public abstract void onDescriptorWrite(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor, int status);

  @Override
  public abstract void onCharacteristicWrite(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status);

  @Override
  public abstract void onCharacteristicChanged(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic);
}
