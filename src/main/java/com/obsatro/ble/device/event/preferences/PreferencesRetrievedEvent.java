/*
 * Reports a preferences retrieval by keeping its FileTransferObject and delegating status and
 * success queries to it.
 */
package com.obsatro.ble.device.event.preferences;

import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.FileTransferObject;

public class PreferencesRetrievedEvent extends PreferencesEvent {
    FileTransferObject mFileTransferObject;

    public PreferencesRetrievedEvent(FileTransferObject fileTransferObject) {
        mFileTransferObject = fileTransferObject;
    }

    /**
     * Both getters dereference mFileTransferObject, so a null given to the constructor only fails
     * when one of them is called.
     */
    public AbstractFileTransferGattService.FileTransferStatus getFileTransferStatus() {
        return mFileTransferObject.getFileTransferStatus();
    }

    public boolean isTransferOk() {
        return mFileTransferObject.isTransferOk();
    }
}
