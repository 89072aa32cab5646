/*
 * Wraps the FileTransferProgressObject of a manifestable file transfer so its progress travels as
 * its own event type; getProgressObject returns the stored reference.
 */
package com.obsatro.ble.device.event.manifest;

import com.obsatro.ble.service.model.FileTransferProgressObject;

public class ManifestableFileProgressEvent {

    private FileTransferProgressObject mFileTransferProgressObject;

    public ManifestableFileProgressEvent(FileTransferProgressObject fileTransferProgressObject) {
        this.mFileTransferProgressObject = fileTransferProgressObject;
    }

    public FileTransferProgressObject getProgressObject() {
        return mFileTransferProgressObject;
    }
}
