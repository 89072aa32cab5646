/*
 * Reuses the inherited upload-item view to show the state of a course update. setUpdateStatus
 * stores the status, sets the title from a string resource, then maps the status to the inherited
 * progress and image calls. Only UPDATING sets the default image, while WAITING_FOR_CONNECTION and
 * DISCONNECTED set status drawables. UPDATE_COMPLETED and NO_NEW_UPDATES only turn progress off
 * and keep whatever image was shown before.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.util.AttributeSet;

import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.Logger;

/**
 * TomTom course update status progress view
 */
public class TTCourseUpdateItem extends TTWorkoutUploadItem {

    private static final String TAG = "CourseUpdateStatus";

    /**
     * The last status passed to setUpdateStatus; null until the first call.
     */
    UpdateStatus mUpdateStatus;

    public TTCourseUpdateItem(Context context) {
        this(context, null);
    }

    public TTCourseUpdateItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.workoutUploadItemStyle);
    }

    public TTCourseUpdateItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The title is set before the switch, so a null status is stored and titled before the switch
     * throws NullPointerException. Each current UpdateStatus constant has its own case, and the
     * default branch only logs.
     */
    public void setUpdateStatus(final UpdateStatus status, final int stringResource) {
        mUpdateStatus = status;
        setTitle(stringResource);

        switch (mUpdateStatus) {

            case UPDATING:
                isInProgress(true);
                setDefaultImage();
                break;

            case UPDATE_COMPLETED:
                isInProgress(false);
                break;

            case WAITING_FOR_CONNECTION:
                setImage(R.drawable.ic_status_no_internet);
                isInProgress(false);
                break;

            case DISCONNECTED:
                setImage(R.drawable.ic_status_watch_disconnected_normal);
                isInProgress(false);
                break;
            case NO_NEW_UPDATES:
                isInProgress(false);
                break;

            default:
                Logger.error(TAG, "Not valid status provided: " + status);
                break;
        }
    }

    public enum UpdateStatus {
        UPDATING, UPDATE_COMPLETED, NO_NEW_UPDATES, WAITING_FOR_CONNECTION, DISCONNECTED
    }
}
