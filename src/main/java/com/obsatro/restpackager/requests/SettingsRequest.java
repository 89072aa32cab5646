/*
 * Shared base for settings requests: fixes the endpoint to the one EndpointManager holds under 6,
 * leaving method and type to subclasses.
 */
package com.obsatro.restpackager.requests;

import com.obsatro.restpackager.EndpointManager;
import com.obsatro.restpackager.RequestPackager;
import com.obsatro.restpackager.exceptions.NoEndpointException;

public abstract class SettingsRequest extends RequestPackager {
	public SettingsRequest(int requestMethod, int requestType) throws NoEndpointException {
		super(requestMethod, requestType, EndpointManager.INSTANCE.getEndpoint(6));
	}

}
