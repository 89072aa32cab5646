/*
 * Tracks one file transfer's kind, its total length and the bytes moved so far, and turns the last
 * two into a whole percentage.
 */
package com.obsatro.ble.service.model;

import java.io.Serializable;

public class FileTransferProgressObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private FileType mFileType;
	private int mLength;
	private int mDownloadedBytes;

	public FileType getFileType() {
		return mFileType;
	}

	public void setFileType(FileType fileType) {
		this.mFileType = fileType;
	}

	public int getLength() {
		return mLength;
	}

	public void setLength(int length) {
		this.mLength = length;
	}

	public int getDownloadedBytes() {
		return mDownloadedBytes;
	}

	public void setDownloadedBytes(int downloadedBytes) {
		this.mDownloadedBytes = downloadedBytes;
	}

	public int getProgress() {
		// Float division keeps the fraction, so 512 of 2048 gives 0.25, which becomes 25. A zero
		// length gives NaN (cast to 0) or infinity (capped at 100).
		float downloadedProgress = ((float) mDownloadedBytes) / mLength;
		return Math.min((int) (downloadedProgress * 100), 100);
	}

	public enum FileType {
		WORKOUT, EPHEMERIS_UPLOAD, MANIFESTABLE_FILE_UPLOAD, NOTIFICATION_UPLOAD
	}

}
