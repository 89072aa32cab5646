/*
 * Copies the major, minor and patch numbers of a protobuf FirmwareVer, each -1 when absent, and
 * always wraps its build sub-message in a FirmwareBuild.
 */
package com.obsatro.restpackager.models;

import com.obsatro.fitspecs.protobuf.sport.nano.Sportcommon;

public class FirmwareVersion {
	private int mMajor;
	private int mMinor;
	private int mPatch;
	private FirmwareBuild mFirmwareBuild;

	public FirmwareVersion(Sportcommon.FirmwareVer firmwareVer) {
		
		mMajor = firmwareVer.hasMajor ? firmwareVer.major : -1;
		mMinor = firmwareVer.hasMinor ? firmwareVer.minor : -1;
		mPatch = firmwareVer.hasPatch ? firmwareVer.patch : -1;
		// Build fields get their own defaults inside FirmwareBuild.
		mFirmwareBuild = new FirmwareBuild(firmwareVer.build);
	}

	public int getMajor() {
		return mMajor;
	}
	
	public int getMinor() {
		return mMinor;
	}
	
	public int getPatch() {
		return mPatch;
	}

	public FirmwareBuild getFirmwareBuild() {
		return mFirmwareBuild;
	}
}
