/*
 * Bundles the result of a file-list request: the transfer status, the file identifiers as unsigned
 * integers, and the file type they were listed for. isTransferOk is true only when the status is
 * OK; any other status, or null, gives false.
 */
package com.obsatro.ble.service.model;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.service.AbstractFileTransferGattService;

import java.io.Serializable;
import java.util.ArrayList;

public class FileListObject implements Serializable {

    private static final long serialVersionUID = -5408203678858429721L;

    private AbstractFileTransferGattService.FileTransferStatus mFileTransferStatus;
    private ArrayList<UnsignedInteger> mFileList;
    private UnsignedInteger mFileType;

    /**
     * Stores the arguments without any checks, so any of them may be null.
     */
    public FileListObject(AbstractFileTransferGattService.FileTransferStatus fileTransferStatus, ArrayList<UnsignedInteger> fileList, UnsignedInteger fileType) {
        mFileTransferStatus = fileTransferStatus;
        // Keeps the caller's list itself, so later changes made through either reference are seen
        // by both, and getFileList returns this same list.
        mFileList = fileList;
        mFileType = fileType;
    }

    public AbstractFileTransferGattService.FileTransferStatus getFileTransferStatus() {
        return mFileTransferStatus;
    }

    public boolean isTransferOk() {
        return mFileTransferStatus == AbstractFileTransferGattService.FileTransferStatus.OK;
    }

    public void setFileTransferStatus(AbstractFileTransferGattService.FileTransferStatus fileTransferStatus) {
        this.mFileTransferStatus = fileTransferStatus;
    }

    public ArrayList<UnsignedInteger> getFileList() {
        return mFileList;
    }

    public void setFileList(ArrayList<UnsignedInteger> fileList) {
        this.mFileList = fileList;
    }

    public UnsignedInteger getFileType() {
        return mFileType;
    }

    public void setFileType(UnsignedInteger fileType) {
        this.mFileType = fileType;
    }

    /**
     * The status must be non-null here, since name() is called on it. A null list leaves the size
     * label with no number after it.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FileTransferStatus: " + mFileTransferStatus.name());
        builder.append("\nFileType: " + mFileType);
        builder.append("\nFileList size: ");
        if (mFileList != null) {
            builder.append(mFileList.size());
        }

        return builder.toString();
    }

}
