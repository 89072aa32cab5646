/*
 * Packages the API version query with method 1 and type 150, passing no endpoint to the base;
 * getRequestUrl always returns the fixed path /api/version, and the proto file is named
 * apiver.bin.
 */
package com.obsatro.restpackager.requests;

import com.obsatro.restpackager.RequestPackager;

import java.io.File;
import java.io.IOException;

public class ApiVersionRequest extends RequestPackager {
	public static final String PROTO_FILE_NAME = "apiver.bin";
	public static final String END_POINT = "/api/version";

	public ApiVersionRequest() {
		super(1, 150);
	}

	@Override
	public String getRequestUrl() {
		return END_POINT;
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
