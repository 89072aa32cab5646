/*
 * Requests all settings: method 1 and type 99 go to SettingsRequest, which supplies the endpoint
 * held under 6, and the proto file comes from the base simple path as getAllSettings.bin.
 */
package com.obsatro.restpackager.requests;

import com.obsatro.restpackager.exceptions.NoEndpointException;

import java.io.File;
import java.io.IOException;

public class GetAllSettingsRequest extends SettingsRequest {

	public static final String PROTO_FILE_NAME = "getAllSettings.bin";

	public GetAllSettingsRequest() throws NoEndpointException {
		super(1, 99);
	}
	@Override
	public File getProtoFile(String fileLocation) throws IOException {
		return getSimpleProtoFile(fileLocation);
	}

	/* (non-Javadoc)
 * @see com.obsatro.restpackager.RequestPackager#getFileName()
 */
	@Override
	public String getFileName() {
		return PROTO_FILE_NAME;
	}
}
