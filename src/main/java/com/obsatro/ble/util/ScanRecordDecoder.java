package com.obsatro.ble.util;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.service.FileTransferGattServiceV1;
import com.obsatro.ble.service.FileTransferGattServiceV2;
import com.obsatro.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Helper class for decoding BLE scan records returned by the Android scan
 * function.
 */
public class ScanRecordDecoder {

  private static final String TAG = "ScanRecordDecoder";
  private final byte[] mScanRecord;
  private List<UUID> mUuids;
  private String mShortName;
  private String mLongName;
  private int mDeviceType; // From vendor data
  private boolean mIsPairing;

  /**
   * Constructor
   *
   * @param scanRecord
   *          ScanRecord as returned from the Android ScanCallback method.
   */
  public ScanRecordDecoder(final byte[] scanRecord) {
    mScanRecord = scanRecord;
    mUuids = new ArrayList<UUID>();
    
    // Decode the byte array
    try {
	    decode();
	} catch (Exception e) {
		Logger.error("Failed to decode scan record", e);
	}
	Logger.verbose(TAG, "Got "+ mShortName  + " " + 	   
		   				 mLongName +  " " +
		   mUuids.size() + " " +
		   mIsPairing + " " + scanRecord.length
		   );

    
  }

  private void decode() {
	  // Run over all blocks and read properties
	  int counter = 0;
	  boolean done = false;
	  int length = mScanRecord.length;

	  while(!done){
		  byte type = 0;
		  if (counter < (length)-1) {
			  byte size = mScanRecord[counter++]; // Length of the following block
			  if(size > 0 && (counter+size) < length){
				  byte[] data = Arrays.copyOfRange(mScanRecord, counter,
						  counter+size);
				  counter += size;
				  type = data[0]; // First byte of a block is its type
				  switch(type){
				  case (byte)0xFF:{ // Vendor data
					  Logger.verbose(TAG, String.format("Found Vendor data:"));
					  if(data[1] == 0 && data[2] == 1){
						  Logger.verbose(TAG, String.format("Found Vendor data:"));
						  mDeviceType = data[3] + (data[4]>>8);
						  if(data[5] == 1){
							  if(data.length == 7){
								  mIsPairing = (data[6]==1) ? true : false;
							  }
						  }
					  }
					  break;
				  }
				  case 5:
				  case 6:{ // Service UUIDs, stored in reverse byte order
					  StringBuffer sb = new StringBuffer();
					  int dataCounter = data.length-1;
					  for(int i = 0; i < data.length-1 && dataCounter > 0 ; i++, dataCounter--){
						  sb.append(String.format("%02x", data[dataCounter]));
						  if((i + 1) == 4 || (i + 1) == 6 || (i + 1) == 8 || (i + 1) == 10){
							  sb.append("-");
						  }
					  }
					  String uuidString = sb.toString();
					  UUID uuid = UUID.fromString(uuidString);
					  mUuids.add(uuid);
					  Logger.verbose(TAG, String.format("Found uuid:%s:", uuid.toString()));
					  break;
				  }
				  case 8:{ // Short name
					  mShortName = new String(data, 1, data.length-1);
					  Logger.verbose(TAG, String.format("Found short name:%s:", mShortName));
					  break;
				  }
				  case 9:{ // Long name
					  mLongName = new String(data, 1, data.length-1);
					  Logger.verbose(TAG, String.format("Found long name:%s:", mLongName));
					  break;					
				  }
				  default:{
					  Logger.verbose(TAG, String.format("Found unknown record type:%d:", type));
					  break;					
				  }
				  }
			  }
		  }else{
			  done = true;
		  }
	  }
  }

  /**
   * Returns the Bluetooth type of the TomTom device
   *
   * @return The Bluetooth type or UNKNOWN if not a TomTom device.
   */
  public BleDevice.WatchBluetoothType getTomTomDeviceBluetoothType() {
    BleDevice.WatchBluetoothType watchVersion = BleDevice.WatchBluetoothType.UNKNOWN;
    
    if (containsUuid(FileTransferGattServiceV1.UUID_SERVICE_FILE_TRANSFER_V1)) {
      watchVersion = BleDevice.WatchBluetoothType.V1;
    } else if (containsUuid(FileTransferGattServiceV2.UUID_SERVICE_FILE_TRANSFER_V2)) {
      watchVersion = BleDevice.WatchBluetoothType.V2;
    }

    return watchVersion;
  }

  /**
   * Returns a boolean if the scanned device is a TomTom device
   *
   * @return True if this is a TomTom device
   */
  public boolean isTomTomDevice() {
	  return (getTomTomDeviceBluetoothType() != BleDevice.WatchBluetoothType.UNKNOWN );
  }

  /**
   * Returns true if scanning device is in pairing mode
   *
   * @return True if pairing mode is enabled.
   */
  public boolean isPairing() {
    return mIsPairing;
  }

  /**
   * Returns true if the TomTom specific service uuid is found in the advertisement
   *
   * @param uuid uuid to check, ie UUID_SERVICE_FILE_TRANSFER_V1
   *
   * @return True if this is the uuid was found.
   */
  private boolean containsUuid(final UUID uuid) {
    return mUuids.contains(uuid);
  }
}
