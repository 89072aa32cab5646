/*
 * Base for battery service GATT callbacks. It accepts only a service whose UUID equals the battery
 * service UUID, and subclasses must handle characteristic changes and reads.
 */
package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.obsatro.ble.service.BatteryLevelGattService;

public abstract class BatteryLevelGattCallback extends GattCallbackInterface {

  @Override
  public boolean isRelevantToService(BluetoothGattService service) {
    boolean isRelevantToService = false;

    // A null service counts as not relevant.
    if (service != null) {
      isRelevantToService = service.getUuid().equals(BatteryLevelGattService.UUID_SERVICE_BATTERY);
    }

    return isRelevantToService;
  }

  @Override
  public String getClassName() {
    // Returns this base class's name rather than the subclass's, so every subclass reports the
    // same name.
    return BatteryLevelGattCallback.class.getName();
  }

  @Override
  public abstract void onCharacteristicChanged(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic);

  @Override
  public abstract void onCharacteristicRead(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status);
}
