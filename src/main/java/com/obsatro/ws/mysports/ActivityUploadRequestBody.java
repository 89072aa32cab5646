package com.obsatro.ws.mysports;

import com.squareup.okhttp.MediaType;
import com.obsatro.http.AbstractFileUploadRequestBody;
import com.obsatro.ws.mysports.event.ActivityUploadProgress;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Request Body for Activity Upload
 *
 */
public class ActivityUploadRequestBody extends AbstractFileUploadRequestBody {

    private final String mActivityId;

    /**
     * Constructor to set the file to upload.
     * 
     * @param activityId The id of the activity, which is uploaded
     * @param file The file whose content is sent as the body data.
     */
    public ActivityUploadRequestBody(final String activityId, final File file) {
        // The file is sent as raw bytes under the generic binary media type.
        super(MediaType.parse("application/octet-stream"), file);
        mActivityId = activityId;
    }

    @Override
    public void onProgress(final long writtenBytes, final long totalBytes) {
        // Each progress callback posts a new event on the default EventBus. The event carries the
        // activity id so subscribers can tell which upload it belongs to.
        EventBus.getDefault().post(new ActivityUploadProgress(mActivityId, writtenBytes, totalBytes));
    }
}
