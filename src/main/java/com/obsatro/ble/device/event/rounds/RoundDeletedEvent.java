/*
 * Reports a round deletion by wrapping the FileTransferObject of that transfer; listeners inspect
 * that object for the outcome, as no flag is kept here.
 */
package com.obsatro.ble.device.event.rounds;

import com.obsatro.ble.service.model.FileTransferObject;

public class RoundDeletedEvent {
    private FileTransferObject mFileTransferObject;

    public RoundDeletedEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    public FileTransferObject getFileTransferObject() {
        return mFileTransferObject;
    }
}
