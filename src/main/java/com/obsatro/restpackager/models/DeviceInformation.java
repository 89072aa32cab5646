/*
 * Copies a protobuf DeviceInfo into plain fields, using the placeholder "empty" for a missing
 * serial number and -1 for a missing product id; firmware data is converted by FirmwareVersion,
 * which applies the same kind of defaults.
 */
package com.obsatro.restpackager.models;

import com.obsatro.fitspecs.protobuf.sport.nano.Sportcommon;

public class DeviceInformation {
	private FirmwareVersion mFirmwareVersion;
	private String mSerialNumber;
	private int mProductId;

	private static final String EMPTY_STRING = "empty";

	public DeviceInformation(Sportcommon.DeviceInfo deviceInfo) {

		mFirmwareVersion = new FirmwareVersion(deviceInfo.firmwareVer);
		mSerialNumber = deviceInfo.hasSerialNumber ? deviceInfo.serialNumber : EMPTY_STRING;
		mProductId = deviceInfo.hasProductId ? deviceInfo.productId : -1;
	}

	public FirmwareVersion getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public int getProductId() {
		return mProductId;
	}
}
