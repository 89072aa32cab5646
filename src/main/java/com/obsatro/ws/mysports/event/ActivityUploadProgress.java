/*
 * Reports upload progress for one activity as the number of bytes sent so far against the total
 * number of bytes to send.
 */
package com.obsatro.ws.mysports.event;

public class ActivityUploadProgress {

    private String mActivityId;
    private long mTransferredBytes;
    /**
     * Nothing ties the two counts together, so a caller turning them into a fraction must handle a
     * zero total; for example 512 of 2048 gives 25%.
     */
    private long mTotalBytes;

    public ActivityUploadProgress(String aActivityId, long aTransferredBytes, long aTotalBytes) {
        mActivityId = aActivityId;
        mTransferredBytes = aTransferredBytes;
        mTotalBytes = aTotalBytes;
    }

    public String getActivityId() {
        return mActivityId;
    }

    public long getTransferredBytes() {
        return mTransferredBytes;
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }
}
