/*
 * Reports a sent notification by wrapping its FileTransferObject, from which listeners read the
 * transfer result; no status flag is kept here.
 */
package com.obsatro.ble.device.event.notification;

import com.obsatro.ble.service.model.FileTransferObject;

public class NotificationSentEvent {
    private FileTransferObject mFileTransferObject;

    public NotificationSentEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    public FileTransferObject getFileTransferObject() {
        return mFileTransferObject;
    }
}
