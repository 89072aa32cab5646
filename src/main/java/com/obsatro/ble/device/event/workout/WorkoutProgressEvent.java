/*
 * Event reporting workout transfer progress; it wraps the FileTransferProgressObject given at
 * construction, which is returned through getProgressObject rather than a getter named after the
 * field.
 */
package com.obsatro.ble.device.event.workout;

import com.obsatro.ble.service.model.FileTransferProgressObject;

public class WorkoutProgressEvent {

    private FileTransferProgressObject mFileTransferProgressObject;

    public WorkoutProgressEvent(FileTransferProgressObject progressObject) {
        mFileTransferProgressObject = progressObject;
    }

    public FileTransferProgressObject getProgressObject() {
        return mFileTransferProgressObject;
    }
}
