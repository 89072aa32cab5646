package com.obsatro.mysports.web.dogger;

/**
 * Called when a workout download completes, with an address string.
 */
public interface DoggerUploadBroadcastCallback {
    /**
     * When workout Download is completed.
     */
    void onWorkoutDownloadCompleted(String address);
}
