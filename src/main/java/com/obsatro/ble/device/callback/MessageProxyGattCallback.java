/*
 * Base for message proxy GATT callbacks. Unlike the other bases, it does no UUID check and treats
 * every service as relevant. Subclasses must implement characteristic reads and writes and
 * descriptor reads and writes.
 */
package com.obsatro.ble.device.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public abstract class MessageProxyGattCallback extends GattCallbackInterface {

  @Override
  public boolean isRelevantToService(BluetoothGattService service) {
    // Returns true even for a null service, because the argument is never examined.
    return true;
  }

  @Override
  public String getClassName() {
    // Returns the base class name, shared by all subclasses.
    return MessageProxyGattCallback.class.getName();
  }

  @Override
  public abstract void onCharacteristicRead(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status);

  @Override
  public abstract void onCharacteristicWrite(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status);

  /**
   * This is the only base shown that declares onDescriptorRead abstract.
   */
  @Override
  public abstract void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                        int status);

  @Override
  public abstract void onDescriptorWrite(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor, int status);
}
