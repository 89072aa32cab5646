/*
 * Holds an endpoint type and its string; the constructor always overwrites both field defaults.
 */
package com.obsatro.restpackager.models;

public class Endpoint {

	private int mType = -1;
	private String mEndpoint = "empty";

	public Endpoint(int type, String endpoint) {
		mType = type;
		mEndpoint = endpoint;
	}

	public int getType() {
		return mType;
	}

	public String getEndpoint() {
		return mEndpoint;
	}
}
