/*
 * Wraps the FileTransferProgressObject of a notification transfer so its progress is posted as its
 * own event type; the reference is stored as given.
 */
package com.obsatro.ble.device.event.notification;

import com.obsatro.ble.service.model.FileTransferProgressObject;

public class NotificationProgressEvent {
    private FileTransferProgressObject mFileTransferProgressObject;

    public NotificationProgressEvent(FileTransferProgressObject progress){
        mFileTransferProgressObject = progress;
    }

    public FileTransferProgressObject getFileTransferProgressObject() {
        return mFileTransferProgressObject;
    }
}
