/*
 * Callback for file transfer service results: setup, listing, receive, send, delete and cancel
 * completions, plus progress and speed reports.
 */
package com.obsatro.ble.service.callback;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;

public interface FileTransferServiceCallback {

    void onFileTransferServiceInitialised(boolean success);

    void onFileListComplete(FileListObject fileListObject);

    void onFileReceiveComplete(FileTransferObject fileTransferObject);

    void onFileSendComplete(FileTransferObject fileTransferObject);

    void onFileDeleteComplete(FileTransferObject fileTransferObject);

    void onCancelFileTransferComplete();

    /**
     * The transfer number and type arrive as Guava UnsignedInteger values, so unsigned 32-bit
     * values keep their full range; progressType tells which kind of progress is reported.
     */
    void notifyProgress(UnsignedInteger fileTransferNumber, UnsignedInteger fileTransferType, int progress, int length,
                        AbstractFileTransferGattService.FileTransferProgressType progressType);

    /**
     * The speed is given as a double in bytes per second.
     */
    void notifyTransferSpeed(double bytesPerSecond);
}
