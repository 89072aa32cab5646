/*
 * Event signalling a deleted workout; it holds the FileTransferObject given at construction and
 * returns it unchanged from its getter.
 */
package com.obsatro.ble.device.event.workout;

import com.obsatro.ble.service.model.FileTransferObject;

public class WorkoutDeletedEvent {

    private FileTransferObject mFileTransferObject;

    public WorkoutDeletedEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    public FileTransferObject getFileTransferObject() {
        return mFileTransferObject;
    }
}
