/*
 * A WatchDevice that reports a fixed name and address and fakes the connect step. connect() only
 * sets the state to CONNECTING and opens no Bluetooth link, so that state remains until other code
 * changes it. SCAN_RECORD is a fixed advertising byte sequence exposed as a public constant.
 */
package com.obsatro.ble.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obsatro.ble.BleDevice;

public class SportWatchDeviceEmulator extends WatchDevice
{

  public static final String SPORTWATCH_EMULATOR_NAME = "WatchEmulator";

  public static final String SPORTWATCH_EMULATOR_ADDRESS = "00:00:00:00:00:00";

  public static final byte[] SCAN_RECORD = new byte[]{
      0x09, 0x09, 0x56, 0x42, 0x20, 0x57, 0x61, 0x74, 0x63, 0x68,
      // Advertise Name
      0x02, 0x01, 0x06, // Flags
      0x11, 0x06, 0x66, (byte) 0x9a, 0x0c, 0x20, 0x00, 0x08, (byte) 0xe2, (byte) 0x91,
      (byte) 0xe2, 0x11, (byte) 0x9c, (byte) 0xe8, 0x30, (byte) 0xdb, 0x36, 0x6d, // Complete 128-bit UUIDs
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00
  };

  /**
   * Registers with the base class as the V1 watch type and passes the given Bluetooth device
   * through.
   */
  public SportWatchDeviceEmulator(Context context, BluetoothDevice btDevice)
  {
    super(context, btDevice, BleDevice.WatchBluetoothType.V1, false);
  }

  @Override
  public String getAddress()
  {
    return SportWatchDeviceEmulator.SPORTWATCH_EMULATOR_ADDRESS;
  }

  @Override
  public String getName()
  {
    return SportWatchDeviceEmulator.SPORTWATCH_EMULATOR_NAME;
  }

  /**
   * Both arguments are ignored, and no connection attempt is made.
   */
  @Override
  public void connect(Context context, boolean autoConnect)
  {
    mConnectionState = BleDevice.BleDeviceConnectionState.CONNECTING;
  }
}
