/*
 * Reports the result of a master name delete by wrapping the transfer's FileTransferObject;
 * success is read from that object, not stored here.
 */
package com.obsatro.ble.device.event;

import com.obsatro.ble.service.model.FileTransferObject;

public class MasterNameDeletedEvent {
    private FileTransferObject mFileTransferObject;

    public MasterNameDeletedEvent(FileTransferObject fileTransferObject) {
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
