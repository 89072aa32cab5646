/*
 * Copies a protobuf FirmwareBuild into plain fields, using -1 for a missing build number and
 * EMPTY_STRING for a missing change set or string id.
 */
package com.obsatro.restpackager.models;

import com.obsatro.fitspecs.protobuf.sport.nano.Sportcommon;

public class FirmwareBuild {
	/**
	 * Public so callers can compare returned strings against it to detect a missing value.
	 */
	public static final String EMPTY_STRING = "empty";

	private int mBuildNumber;
	private String mChangeSet;
	private String mStringId;

	public FirmwareBuild(Sportcommon.FirmwareBuild firmwareBuild) {

		mBuildNumber = firmwareBuild.hasBuildNumber ? firmwareBuild.buildNumber : -1;
		mChangeSet = firmwareBuild.hasChangeSet ? firmwareBuild.changeSet : EMPTY_STRING;
		mStringId = firmwareBuild.hasStringId ? firmwareBuild.stringId : EMPTY_STRING;
	}

	public int getBuildNumber() {
		return mBuildNumber;
	}

	public String getStringId() {
		return mStringId;
	}

	public String getChangeSet() {
		return mChangeSet;
	}
}
