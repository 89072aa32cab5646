/*
 * Deletes FIRMWARE_CHUNK files on the device through a chain of asynchronous requests.
 * startCleanup sends a listing request, and the caller must then pass the service's results into
 * onFileListComplete and onFileDeleteComplete. Each of these sends the next request: it deletes
 * list entries one at a time, lists again after the walk ends, and reports completion only on an
 * empty listing. A failed request is re-sent until a shared retry counter reaches RETRY_COUNT.
 */
package com.obsatro.ble.firmware;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.util.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Class is in charge of deleting FIRMWARE_CHUNK files on the watch. It lists files of this type on the
 * watch and deletes all of them one by one.
 * At the end of the deletion, list files again to see if there any FIRMWARE_CHUNKs are remaining.
 */
class FirmwareChunkCleanupHelper {
    private static final String TAG = "FWChunkCleanupHelper";
    /**
     * Counts retries after a first failure, so a single request is attempted at most six times in
     * a row.
     */
    public static final int RETRY_COUNT = 5;

    interface FirmwareChunkCleanupListener {
        void onCleanupStarted();
        void onCleanupComplete();
    }

    /**
     * Shared by listing and delete failures and reset to zero by any successful result, so the
     * limit applies only to consecutive failures.
     */
    private int mRetryCount;
    /**
     * Holds the most recent successful listing. onFileDeleteComplete reads it, so a listing must
     * have succeeded before any delete result is handled.
     */
    private ArrayList<UnsignedInteger> mFileList;
    private final SoftReference<AbstractFileTransferGattService> mFileTransferGattServiceSoftReference;
    private final FirmwareChunkCleanupListener mFirmwareChunkCleanupListener;

    /**
     * Constructor for the FWCleanupHelper class.
     *
     * @param fileTransferGattServiceSoftReference Used to interact with the device.
     * @param firmwareChunkCleanupListener Interface to get notified of the cleanup states.
     */
    FirmwareChunkCleanupHelper(SoftReference<AbstractFileTransferGattService> fileTransferGattServiceSoftReference,
                FirmwareChunkCleanupListener firmwareChunkCleanupListener) {

        if (firmwareChunkCleanupListener == null) {
            throw new IllegalArgumentException("Cleanup listener cannot be null");
        }

        mFileTransferGattServiceSoftReference = fileTransferGattServiceSoftReference;
        mFirmwareChunkCleanupListener = firmwareChunkCleanupListener;
    }

    /**
     * Method will start the cleanup of the FIRMWARE_CHUNK files. Calls the listFiles
     * method of the AbstractFileTransferGattService.
     */
    void startCleanup() {
        Logger.info(TAG, "cleanup started");
        mFirmwareChunkCleanupListener.onCleanupStarted();
        // Only sends the request; the result comes back later through onFileListComplete.
        mFileTransferGattServiceSoftReference.get().listFiles(FileTransferType.FIRMWARE_CHUNK.intValue());
    }

    /**
     * Listing results of other file types are ignored, so the caller can forward every listing
     * result here. Deletion starts at the first entry. Only an empty listing fires
     * onCleanupComplete, which also ends the relisting loop started in onFileDeleteComplete.
     */
    void onFileListComplete(FileListObject fileListObject) {
        if (fileListObject.getFileType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue())) {

            if (fileListObject.isTransferOk()) {
                mRetryCount = 0;
                mFileList = fileListObject.getFileList();
                Logger.info(TAG, "Got list of firmware chunks on device. List size = " + mFileList.size());
                if (mFileList.size() > 0) {
                    Logger.info(TAG, "Deleting FIRMWARE_CHUNK number = " +
                            mFileList.get(0).toString(16));
                    mFileTransferGattServiceSoftReference.get()
                            .deleteFile(mFileList.get(0),
                                    FileTransferType.FIRMWARE_CHUNK.uintValue());
                } else {
                    Logger.info(TAG, "No files to delete, notifying cleanup complete");
                    mFirmwareChunkCleanupListener.onCleanupComplete();
                }
            } else {
                if (mRetryCount < RETRY_COUNT) {
                    Logger.info(TAG, "Unable to list chunks for cleanup, retrying listing");
                    mRetryCount++;
                    mFileTransferGattServiceSoftReference.get().listFiles(FileTransferType.FIRMWARE_CHUNK.intValue());
                } else {
                    Logger.error(TAG, "Unable to list chunks for cleanup, retried " + RETRY_COUNT + " times.");
                }
            }
        }
    }

    void onFileDeleteComplete(FileTransferObject fileTransferObject) {
        // Delete results for other file types are ignored, so every delete result can be forwarded
        // here.
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue())) {
            if (fileTransferObject.isTransferOk()) {
                mRetryCount = 0;
                Logger.info(TAG, "Deleted FIRMWARE_CHUNK number = " +
                        fileTransferObject.getFileTransferNumber().toString(16));
                // The deleted file's transfer number plus one is used as the next position in
                // mFileList. After number 0 is deleted, the entry at position 1 goes next. With a
                // list of size 3, deleting number 2 gives 3, which ends the walk.
                int currentChunkFileIndex = fileTransferObject.getFileTransferNumber().intValue() + 1;
                if (currentChunkFileIndex < mFileList.size()) {
                    Logger.info(TAG, "Deleting FIRMWARE_CHUNK number = " +
                            Integer.toHexString(currentChunkFileIndex));
                    mFileTransferGattServiceSoftReference.get().deleteFile(
                            mFileList.get(currentChunkFileIndex), FileTransferType.FIRMWARE_CHUNK.uintValue());
                } else {
                    // Lists again so that chunks still present are found; a non-empty result
                    // restarts the delete walk in onFileListComplete.
                    Logger.info(TAG, "Re listing files to ensure completion");
                    mFileTransferGattServiceSoftReference.get()
                            .listFiles(FileTransferType.FIRMWARE_CHUNK.intValue());
                }
            } else {
                if (mRetryCount < RETRY_COUNT) {
                    Logger.info(TAG, "Failed to delete FIRMWARE_CHUNK number = " +
                            fileTransferObject.getFileTransferNumber().toString(16) +
                            " retrying delete...");
                    mRetryCount++;
                    // Retries the same transfer number instead of moving on to the next entry.
                    mFileTransferGattServiceSoftReference.get().deleteFile(
                            fileTransferObject.getFileTransferNumber(),
                            FileTransferType.FIRMWARE_CHUNK.uintValue());
                } else {
                    // Once the retries run out, the walk stops: no further request is sent and no
                    // completion callback fires.
                    Logger.error(TAG, "Failed to delete FIRMWARE_CHUNK number = " +
                            fileTransferObject.getFileTransferNumber().toString(16) +
                            " retried " + RETRY_COUNT + " times. Deferring delete until " +
                            "next call to process.");
                }
            }
        }
    }
}
