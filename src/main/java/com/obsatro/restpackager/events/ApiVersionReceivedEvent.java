/*
 * Builds an ApiVersionResponse from the given proto file at construction, letting any IOException
 * propagate, and returns that same instance on request.
 */
package com.obsatro.restpackager.events;

import com.obsatro.restpackager.responses.ApiVersionResponse;

import java.io.File;
import java.io.IOException;

public class ApiVersionReceivedEvent {
	private ApiVersionResponse mApiVersionResponse;

	public ApiVersionReceivedEvent(File protoFile) throws IOException {
		mApiVersionResponse = new ApiVersionResponse(protoFile);
	}

	public ApiVersionResponse getApiVersionResponse() {
		return mApiVersionResponse;
	}
}
