/*
 * Describes one file transfer: its status, its file type and number as unsigned integers, and the
 * local File involved. There is no constructor, so every field is null until its setter is called.
 */
package com.obsatro.ble.service.model;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.service.AbstractFileTransferGattService;

import java.io.File;
import java.io.Serializable;

public class FileTransferObject implements Serializable {

    private static final long serialVersionUID = 8004518535206198967L;

    private AbstractFileTransferGattService.FileTransferStatus mFileTransferStatus;
    private UnsignedInteger mFileType;
    private UnsignedInteger mFileTransferNumber;
    private File mFile;

    public AbstractFileTransferGattService.FileTransferStatus getFileTransferStatus() {
        return mFileTransferStatus;
    }

    public void setFileTransferStatus(AbstractFileTransferGattService.FileTransferStatus fileTransferStatus) {
        this.mFileTransferStatus = fileTransferStatus;
    }

    /**
     * True only for OK; a null status, as on a fresh object, gives false.
     */
    public boolean isTransferOk(){
        return mFileTransferStatus == AbstractFileTransferGattService.FileTransferStatus.OK;
    }

    /**
     * Not the opposite of isTransferOk: any status other than OK and FAILED, or null, makes both
     * methods return false.
     */
    public boolean isTransferFailed(){
        return mFileTransferStatus == AbstractFileTransferGattService.FileTransferStatus.FAILED;
    }

    /**
     * Returns mFileType, the same field written by setFileTransferType.
     */
    public UnsignedInteger getFileTransferType() {
        return mFileType;
    }

    public void setFileTransferType(UnsignedInteger fileType) {
        this.mFileType = fileType;
    }

    public UnsignedInteger getFileTransferNumber() {
        return mFileTransferNumber;
    }

    public void setFileTransferNumber(UnsignedInteger fileTransferNumber) {
        this.mFileTransferNumber = fileTransferNumber;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        this.mFile = file;
    }
}
