/*
 * Enum singleton holding a concurrent map from endpoint type to URL. A null map means "not
 * initialized", which getEndpoint reports with NoEndpointException.
 */
package com.obsatro.restpackager;

import android.support.annotation.Nullable;

import com.obsatro.restpackager.exceptions.NoEndpointException;
import com.obsatro.restpackager.models.Endpoint;

import java.util.concurrent.ConcurrentHashMap;

public enum EndpointManager {
	INSTANCE;

	private static String TAG = "EndpointManager";

	private ConcurrentHashMap<Integer, String> mEndpointMap;
	private boolean mOutDated;

	public boolean isInitialized() {
		return mEndpointMap != null;
	}

	public synchronized void destroy() {
		if (mEndpointMap != null) {
			mEndpointMap.clear();
			mEndpointMap = null;
			mOutDated = false;
		}
	}

	/**
	 * Replaces the whole map, whereas update merges into it: an entry whose type is already
	 * present overwrites the old URL.
	 */
	public synchronized void initialize(final Endpoint[] endpoints) {
		destroy();
		update(endpoints);
	}

	public synchronized void update(final Endpoint[] endpoints) {
		if(!isInitialized()) {
			mEndpointMap = new ConcurrentHashMap<Integer, String>(endpoints.length);
		}

		for( int i = 0; i < endpoints.length; ++i) {
			// ConcurrentHashMap rejects null keys and values, so an endpoint with a null URL makes
			// this throw.
			mEndpointMap.put(endpoints[i].getType(), endpoints[i].getEndpoint());
		}
		mOutDated = false;
	}

	public boolean isOutDated() {
		return mOutDated;
	}

	public void markOutdated() {
		mOutDated = true;
	}

	public synchronized @Nullable String getEndpoint(final int endpointType) throws NoEndpointException {
		if(mEndpointMap == null) {
			throw new NoEndpointException();
		}
		// Returns null when the map exists but holds no URL for this type.
		return mEndpointMap.get(endpointType);
	}
}
