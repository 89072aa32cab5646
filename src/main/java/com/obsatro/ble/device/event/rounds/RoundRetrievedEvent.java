/*
 * Reports a retrieved round by carrying the FileTransferObject of its transfer, which listeners
 * read back through getFileTransferObject to learn the result.
 */
package com.obsatro.ble.device.event.rounds;

import com.obsatro.ble.service.model.FileTransferObject;

public class RoundRetrievedEvent {
    private FileTransferObject mFileTransferObject;

    public RoundRetrievedEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    public FileTransferObject getFileTransferObject() {
        return mFileTransferObject;
    }
}
