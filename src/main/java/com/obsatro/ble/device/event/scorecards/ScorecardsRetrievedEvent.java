/*
 * Reports retrieved scorecards by carrying the FileTransferObject of that transfer; it offers no
 * success helper, so callers query the object directly.
 */
package com.obsatro.ble.device.event.scorecards;

import com.obsatro.ble.service.model.FileTransferObject;

public class ScorecardsRetrievedEvent {
    private FileTransferObject mFileTransferObject;

    public ScorecardsRetrievedEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    public FileTransferObject getFileTransferObject() {
        return mFileTransferObject;
    }
}
