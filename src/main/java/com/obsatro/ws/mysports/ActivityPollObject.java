package com.obsatro.ws.mysports;

/**
 * Class to store data for getting activity paths.
 *
 */
public class ActivityPollObject {
    
    /**
     * Stores the remote id of the uploaded activity.
     */
    private String mActivityId;
    /**
     * Stores full poll URL.
     */
    private String mPollUrl;
    
    /**
     * At instantiation, set {@link #mActivityId} and {@link #mPollUrl}.
     * @param remoteId    The activities remote id.
     * @param pollUrl     The full poll URL.
     */
    public ActivityPollObject(final String remoteId, final String pollUrl) {
        // Both values are kept exactly as given, with no check. The poll URL is taken as a
        // complete URL.
        mActivityId = remoteId;
        mPollUrl = pollUrl;
    }
    
    /**
     * Get the remote activity id as defined in the contructor.
     * @return The remote activity id as defined in the contructor.
     */
    public String getActivityId() {
        return mActivityId;
    }
    
    /**
     * Get the poll url.
     * @return The poll url.
     */
    public String getPollUrl() {
        return mPollUrl;
    }

}
