/*
 * Carries the id of the activity being polled, set once at construction, alongside the HTTP
 * response data inherited from HttpResponseEvent.
 */
package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;

public class ActivityPollEvent extends HttpResponseEvent {

    private String mActivityId;

    public ActivityPollEvent(String aActivityId) {
        mActivityId = aActivityId;
    }

    public String getActivityId() {
        return mActivityId;
    }
}
