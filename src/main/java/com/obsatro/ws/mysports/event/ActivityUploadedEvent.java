/*
 * Pairs an HTTP response with the id of the activity whose upload it answers; the id is fixed at
 * construction and only read afterwards.
 */
package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;

public class ActivityUploadedEvent extends HttpResponseEvent {

    private String mActivityId;

    public ActivityUploadedEvent(String aActivityId) {
        mActivityId = aActivityId;
    }

    public String getActivityId() {
        return mActivityId;
    }
}
