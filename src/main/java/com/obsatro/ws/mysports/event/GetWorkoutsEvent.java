/*
 * Pairs an HTTP response for a workouts request with the URI that was requested and a flag that
 * marks the first request of a series.
 */
package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;

import java.net.URI;

public class GetWorkoutsEvent extends HttpResponseEvent {

    private final URI mUri;
    private final boolean mFirstRequest;

    public GetWorkoutsEvent(boolean aFirstRequest, URI aUri) {
        mUri = aUri;
        mFirstRequest = aFirstRequest;
    }

    public boolean isFirstRequest() {
        return mFirstRequest;
    }

    public URI getUri() {
        return mUri;
    }
}
