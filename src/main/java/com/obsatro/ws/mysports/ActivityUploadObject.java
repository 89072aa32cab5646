package com.obsatro.ws.mysports;

import com.obsatro.ws.UploadType;

/**
 * Class to store data for uploading activity.
 *
 */
public class ActivityUploadObject {
    /**
     * Only the id and upload type are fixed at construction. Every other field stays null until
     * its setter is called.
     */
    private String mActivityId;
    private String mWatchSerial;
    private String mHardwareRevision;
    private String mSoftwareRevision;
    private String mProductId;
    private String mAppVersion;
    /**
     * The workout path, preferences and timezone are held as plain strings. Nothing here parses or
     * validates their format.
     */
    private String mWorkoutPath;
    private String mPreferences;
    private String mActivityTimezone;
    private UploadType mUploadType;
    
    /**
     * At instantiation, set {@link #mActivityId} and {@link #mUploadType}.
     * @param remoteId    The activities remote id.
     * @param uploadType  The type of the upload.
     */
    public ActivityUploadObject(final String remoteId, final UploadType uploadType) {
        // No null or empty check is made on either argument, and neither value can be changed
        // afterwards.
        mActivityId = remoteId;
        mUploadType = uploadType;
    }
    
    /**
     * @return The activities remote id as spec. in constructor.
     */
    public String getActivityId() {
        return mActivityId;
    }
    
    /**
     * @return the watchSerial
     */
    public String getWatchSerial() {
        return mWatchSerial;
    }
    
    /**
     * @param watchSerial the watchSerial to set
     */
    public void setWatchSerial(final String watchSerial) {
        mWatchSerial = watchSerial;
    }
    
    /**
     * @return the hardwareRevision
     */
    public String getHardwareRevision() {
        return mHardwareRevision;
    }
    
    /**
     * @param hardwareRevision the hardwareRevision to set
     */
    public void setHardwareRevision(final String hardwareRevision) {
        mHardwareRevision = hardwareRevision;
    }
    
    /**
     * @return the softwareRevision
     */
    public String getSoftwareRevision() {
        return mSoftwareRevision;
    }
    
    /**
     * @param softwareRevision the softwareRevision to set
     */
    public void setSoftwareRevision(final String softwareRevision) {
        mSoftwareRevision = softwareRevision;
    }
    
    /**
     * @return the productId
     */
    public String getProductId() {
        return mProductId;
    }
    
    /**
     * @param productId the productId to set
     */
    public void setProductId(final String productId) {
        mProductId = productId;
    }
    
    /**
     * @return the appVersion
     */
    public String getAppVersion() {
        return mAppVersion;
    }
    
    /**
     * @param appVersion the appVersion to set
     */
    public void setAppVersion(final String appVersion) {
        mAppVersion = appVersion;
    }

    /**
     * @return the workoutPath
     */
    public String getWorkoutPath() {
        return mWorkoutPath;
    }

    /**
     * @param workoutPath the workoutPath to set
     */
    public void setWorkoutPath(String workoutPath) {
        this.mWorkoutPath = workoutPath;
    }

    /**
     * @param preferences the preferences to set
     */
    public void setPreferences(String preferences) {
        this.mPreferences = preferences;
    }

    /**
     * @return the preferences
     */
    public String getPreferences() {
        return mPreferences;
    }

    /**
     * Sets the activity's timeZone.
     * @param activityTimeZone the activityTimeZone to set
     */
    public void setActivityTimezone(String activityTimeZone) {
        this.mActivityTimezone = activityTimeZone;
    }

    /**
     * Gets the activity's timeZone.
     * @return the activityTimeZone
     */
    public String getActivityTimezone() {
        return mActivityTimezone;
    }

    /**
     * @return the uploadType
     */
    public UploadType getUploadType() {
        return mUploadType;
    }
}
