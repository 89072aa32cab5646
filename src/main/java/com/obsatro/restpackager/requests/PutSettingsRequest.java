/*
 * Uploads settings with method 16 from serialized SettingsV1 bytes, which UploadSettingsRequest
 * parses at construction; there is no constructor taking a parsed message. Output file:
 * putFtuSettings.bin.
 */
package com.obsatro.restpackager.requests;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.obsatro.restpackager.exceptions.NoEndpointException;

public class PutSettingsRequest extends UploadSettingsRequest {
	public static final String PROTO_FILE_NAME = "putFtuSettings.bin";

	public PutSettingsRequest(byte[] settingsV1AsBytes) throws NoEndpointException, InvalidProtocolBufferNanoException {
		super(16, settingsV1AsBytes);
	}

	/* (non-Javadoc)
 * @see com.obsatro.restpackager.RequestPackager#getFileName()
 */
	@Override
	public String getFileName() {
		return PROTO_FILE_NAME;
	}
}
