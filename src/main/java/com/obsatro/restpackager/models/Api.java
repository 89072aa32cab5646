/*
 * Converts a protobuf Api message into a version number plus its endpoints kept two ways: an array
 * holding every entry in input order, and a type-to-endpoint lookup holding only entries whose
 * type is set.
 */
package com.obsatro.restpackager.models;

import com.obsatro.fitspecs.protobuf.http.nano.Apiversion;

import java.util.HashMap;

public class Api {
	private int mVersion;
	private HashMap<Integer, String> mEndpointMap;
	private Endpoint[] mEndpointList;

	public Api(Apiversion.ApiVersion.Api api) {

		// -1 marks a missing version.
		mVersion = api.hasVersion ? api.version : -1;
		mEndpointMap = new HashMap<>(api.endpoints.length);
		mEndpointList = new Endpoint[api.endpoints.length];

		for(int i = 0; i < api.endpoints.length; i++) {
			mEndpointList[i] = new Endpoint(api.endpoints[i].endpointType, api.endpoints[i].endpoint);
			if (api.endpoints[i].hasEndpointType) {
				// With duplicate types the later endpoint wins in the lookup, while the array
				// keeps both.
				mEndpointMap.put(api.endpoints[i].endpointType, api.endpoints[i].endpoint);
			}
		}
	}

	public int getVersion() {
		return mVersion;
	}

	public String getEndpointForType(int type) {
		return mEndpointMap.get(type);
	}

	public Endpoint[] getEndpointList() {
		return mEndpointList;
	}
}
