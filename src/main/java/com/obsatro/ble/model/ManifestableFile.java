/*
 * Serializable record that pairs a local file with its device file type, transfer number, the
 * operation to perform (upload, delete or retain) and an int identifier. It is filled either by
 * the full constructor or through setters after the no-argument constructor.
 */
package com.obsatro.ble.model;

import com.google.common.primitives.UnsignedInteger;

import java.io.File;
import java.io.Serializable;

public class ManifestableFile implements Serializable {
  /**
   * Kept fixed so that stored serialized instances can still be read; changing it makes them fail
   * to deserialize.
   */
  private static final long serialVersionUID = -2631153722596636257L;

  public enum ManifestableFileOperation {  UPLOAD_FILE, DELETE_FILE, RETAIN_FILE  };

  private UnsignedInteger mFileType;
  private UnsignedInteger mFileTransferNumber;
  private File mFile;
  private ManifestableFileOperation mOperation;
  /**
   * Has no setter, so only the full constructor sets it; the no-argument constructor leaves it at
   * 0.
   */
  private int mIdentifier;

  public ManifestableFile() { }

  public ManifestableFile(UnsignedInteger aFileType, UnsignedInteger aFileTransferNumber, File aFile,
                          ManifestableFileOperation aOperation, int aIdentifier) {
    mFileType = aFileType;
    mFileTransferNumber = aFileTransferNumber;
    mFile = aFile;
    mOperation = aOperation;
    mIdentifier = aIdentifier;
  }

  public UnsignedInteger getFileType() {
    return mFileType;
  }

  public void setFileType(UnsignedInteger aFileType) {
    mFileType = aFileType;
  }

  public UnsignedInteger getFileTransferNumber() {
    return mFileTransferNumber;
  }

  public void setFileTransferNumber(UnsignedInteger aFileTransferNumber) {
    mFileTransferNumber = aFileTransferNumber;
  }

  public File getFile() {
    return mFile;
  }

  public void setFile(File aFile) {
    mFile = aFile;
  }

  public ManifestableFileOperation getOperation() {
    return mOperation;
  }

  public void setOperation(ManifestableFileOperation aOperation) {
    mOperation = aOperation;
  }

  public int getIdentifier() {
    return mIdentifier;
  }
}
