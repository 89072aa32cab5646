/*
 * Tracks one workout file being sent: its path, transfer type, progress, retry count and state,
 * plus identifiers filled in as the transfer proceeds. The constructor fixes the path, id and
 * transfer type. Every other field changes only through setters, so callers move the state through
 * UploadItemState values themselves. The class implements Serializable so an item can be stored or
 * passed whole.
 */
package com.obsatro.mysports.model;

import com.obsatro.ble.device.FileTransferType;

import java.io.File;
import java.io.Serializable;

public class UploadItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;

    private String mWorkoutFilePath;
    private float mPercentageComplete;
    private String mLocation;
    private UploadItemState mState;
    private int mRetryCount;
    private String mWatchSerialNumber;
    private FileTransferType mFileTransferType;
    private String mActivityId;
    private String mVersion;

    public UploadItem(String workoutFilePath, FileTransferType fileTransferType) {
        mState = UploadItemState.PENDING;
        mPercentageComplete = 0;
        mRetryCount = 0;
        mWorkoutFilePath = workoutFilePath;
        // This must come after the path is assigned, since the id is the file name part of the
        // path. For example, "/sdcard/w/run_42.fit" gives "run_42.fit", so two paths ending in the
        // same file name get the same id.
        mId = getUniqueFileName();
        mFileTransferType = fileTransferType;
    }

    public void setState(UploadItemState state) {
        mState = state;
    }

    public void setPercentageComplete(float percentageComplete) {
        mPercentageComplete = percentageComplete;
    }

    public void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setWatchSerialNumber(String watchSerialNumber) {
        mWatchSerialNumber = watchSerialNumber;
    }

    public String getId() {
        return mId;
    }

    public float getPercentageComplete() {
        return mPercentageComplete;
    }

    public UploadItemState getState() {
        return mState;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public String getWorkoutFilePath() {
        return mWorkoutFilePath;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getWatchSerialNumber() {
        return mWatchSerialNumber;
    }

    public FileTransferType getFileTransferType() {
        return mFileTransferType;
    }

    private String getUniqueFileName() {
        File file = new File(mWorkoutFilePath);
        return file.getName();
    }

    public void setActivityId(String id) {
        mActivityId = id;
    }

    public String getActivityId() {
        return mActivityId;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns true for any non-empty version string, so "2" gives true and "" gives false.
     * setVersion must be called first, because isEmpty is called on mVersion directly.
     */
    public boolean isGolf() {
        if (mVersion.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
}
