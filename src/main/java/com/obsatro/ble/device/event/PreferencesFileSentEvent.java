/*
 * Reports the result of sending the preferences file by wrapping the transfer's
 * FileTransferObject; success is read from that object, not stored.
 */
package com.obsatro.ble.device.event;

import com.obsatro.ble.service.model.FileTransferObject;

public class PreferencesFileSentEvent {
    private FileTransferObject mFileTransferObject;

    public PreferencesFileSentEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    public FileTransferObject getFileTransferObject() {
        return mFileTransferObject;
    }

    /**
     * Dereferences the wrapped object, so an event built with null throws NullPointerException
     * here.
     */
    public boolean isSuccessful() {
        return mFileTransferObject.isTransferOk();
    }
}
