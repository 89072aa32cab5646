/*
 * Lists watch Bluetooth type and Android SDK level pairs that are not supported. find scans the
 * constants and returns the one matching both values, or null when the pair is not listed.
 */
package com.obsatro.ble.device;

import android.os.Build;

import com.obsatro.ble.BleDevice;

public enum UnsupportedWatchOSType {

  V1_LOLLIPOP(BleDevice.WatchBluetoothType.V1, Build.VERSION_CODES.LOLLIPOP);

  private BleDevice.WatchBluetoothType mWatchType;
  private int mAndroidOS;

  UnsupportedWatchOSType(BleDevice.WatchBluetoothType watchType, int androidOS) {
    mWatchType = watchType;
    mAndroidOS = androidOS;
  }

  public static UnsupportedWatchOSType find(BleDevice.WatchBluetoothType watchType,
                                            int androidOS) {
    for (UnsupportedWatchOSType val : values()) {
      if (val.mAndroidOS == androidOS && val.mWatchType == watchType) {
        return val;
      }
    }
    return null;
  }
}
