/*
 * Wraps the FileTransferProgressObject of a round transfer so progress updates are posted under
 * their own event type; the object is returned exactly as stored.
 */
package com.obsatro.ble.device.event.scorecards;

import com.obsatro.ble.service.model.FileTransferProgressObject;

public class RoundProgressEvent {
    private FileTransferProgressObject mFileTransferProgressObject;

    public RoundProgressEvent(FileTransferProgressObject fileTransferProgressObject) {
        mFileTransferProgressObject = fileTransferProgressObject;
    }

    public FileTransferProgressObject getProgressObject() {
        return mFileTransferProgressObject;
    }
}
