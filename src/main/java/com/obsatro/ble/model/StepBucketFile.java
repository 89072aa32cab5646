package com.obsatro.ble.model;

import com.google.common.primitives.UnsignedInteger;

import java.io.Serializable;

/**
 * Starts ON_WATCH with progress 0 and no local path until a download stores one.
 */
public class StepBucketFile implements Serializable {
    /**
     * Creation serial version id.
     */
    private static final long serialVersionUID = 2300085473445303749L;

    /**
     * Package-private, so classes in this package can set these without the setters.
     */
    String mLocalPath;
    UnsignedInteger mFileNumber;
    StepBucketState mStepBucketState;
    int mProgress;

    public StepBucketFile(UnsignedInteger fileNumber) {
        this.mFileNumber = fileNumber;
        this.mStepBucketState = StepBucketState.ON_WATCH;
        this.mProgress = 0;
    }

    public UnsignedInteger getFileNumber() {
        return mFileNumber;
    }

    public StepBucketState getStepBucketState() {
        return mStepBucketState;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Sets the current Step Bucket state of this step bucket.
     *
     * @param stepBucketState The step bucket state of this step bucket
     */
    public void setStepBucketState(StepBucketState stepBucketState) {
        this.mStepBucketState = stepBucketState;
    }

    /**
     * Gets the local path where this step bucket file was stored.
     *
     * @return The local path or null if the step bucket hasnt been downloaded yet.
     */
    public String getLocalPath() {
        return mLocalPath;
    }

    /**
     * Sets the local path where we stored the step bucket.
     *
     * @param localPath The step bucket local storage path
     */
    public void setLocalPath(String localPath) {
        this.mLocalPath = localPath;
    }

    /**
     * Sets the progress of the step bucket download progress.
     *
     * @param progress The progress value
     */
    public void setProgress(int progress) {
        // Stored as given; no range check is applied.
        this.mProgress = progress;
    }

    /**
     * Java serialization stores enum constants by name, so renaming one breaks reading stored
     * instances.
     */
    public enum StepBucketState {ON_WATCH, DOWNLOADING, DELETING, ON_PHONE}
}
