/*
 * Packages an activity-tracking request: method 1, type 1006 and the endpoint EndpointManager
 * holds under 10 go to RequestPackager, then a bucket-generation query is appended; the proto file
 * comes from the base simple path as activityTracking.bin.
 */
package com.obsatro.restpackager.requests;

import com.obsatro.restpackager.EndpointManager;
import com.obsatro.restpackager.RequestPackager;
import com.obsatro.restpackager.exceptions.NoEndpointException;
import com.obsatro.util.StringHelper;

import java.io.File;
import java.io.IOException;

public class ActivityTrackingRequest extends RequestPackager {

	public static final String PROTO_FILE_NAME = "activityTracking.bin";
	public static final String GENERATE_FILES_QUERY = "?generateActivityTrackingBuckets=true";

	public ActivityTrackingRequest() throws NoEndpointException {
		super(1, 1006, EndpointManager.INSTANCE.getEndpoint(10));
		// Must run after super, because it extends the URL the base constructor stored in
		// mRequestUrl.
		mRequestUrl = StringHelper.join(mRequestUrl, GENERATE_FILES_QUERY);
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
