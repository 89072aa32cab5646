/*
 * Event signalling a sent workout; it holds the FileTransferObject given at construction and
 * returns it from its getter.
 */
package com.obsatro.ble.device.event.workout;

import com.obsatro.ble.service.model.FileTransferObject;

public class WorkoutSentEvent {

    private FileTransferObject mFileTransferObject;

    public WorkoutSentEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    public FileTransferObject getFileTransferObject() {
        return mFileTransferObject;
    }
}
