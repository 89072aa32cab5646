/*
 * Uploads settings with method 48 from either a parsed SettingsV1 or its serialized bytes;
 * UploadSettingsRequest derives the other form from the one given, so both constructors reach the
 * same state.
 */
package com.obsatro.restpackager.requests;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.restpackager.exceptions.NoEndpointException;

public class PatchSettingsRequest extends UploadSettingsRequest {
	public static final String PROTO_FILE_NAME = "patchFtuSettings.bin";

	public PatchSettingsRequest(Settingsprotobufs.SettingsV1 settingsV1) throws NoEndpointException, InvalidProtocolBufferNanoException {
		super(48, settingsV1);
	}

	/**
	 * Bytes that fail to parse raise InvalidProtocolBufferNanoException here.
	 */
	public PatchSettingsRequest(byte[] settingsV1AsBytes) throws NoEndpointException, InvalidProtocolBufferNanoException {
		super(48, settingsV1AsBytes);
	}

	/* (non-Javadoc)
 * @see com.obsatro.restpackager.RequestPackager#getFileName()
 */
	@Override
	public String getFileName() {
		return PROTO_FILE_NAME;
	}

}
