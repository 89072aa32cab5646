/*
 * Base for device information GATT callbacks. It is relevant only to a service carrying the device
 * information UUID, and subclasses implement only characteristic reads.
 */
package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.obsatro.ble.service.DeviceInformationGattService;

public abstract class DeviceInformationGattCallback extends GattCallbackInterface {

  @Override
  public boolean isRelevantToService(BluetoothGattService service) {
    // Stays false for a null service, so no UUID lookup is attempted.
    boolean isRelevantToService = false;

    if (service != null) {
      isRelevantToService = service.getUuid()
          .equals(DeviceInformationGattService.UUID_SERVICE_DEVICE_INFORMATION);
    }

    return isRelevantToService;
  }

  @Override
  public String getClassName() {
    return DeviceInformationGattCallback.class.getName();
  }

  @Override
  public abstract void onCharacteristicRead(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status);
}
