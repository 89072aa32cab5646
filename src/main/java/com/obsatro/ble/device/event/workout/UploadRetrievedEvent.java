/*
 * Base for retrieved-upload events: it holds the FileTransferObject passed at construction and
 * returns it unchanged, and the step bucket and workout subclasses add only a constructor.
 */
package com.obsatro.ble.device.event.workout;

import com.obsatro.ble.service.model.FileTransferObject;

public abstract class UploadRetrievedEvent {

    private FileTransferObject mFileTransferObject;

    public UploadRetrievedEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    public FileTransferObject getFileTransferObject() {
        return mFileTransferObject;
    }
}
