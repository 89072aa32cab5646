/*
 * Holds firmware upload progress as an uploaded amount out of a total length, e.g. 512 of 2048 is
 * a quarter done.
 */
package com.obsatro.ble.device.event;

public class FirmwareUploadProgressEvent {

    private int mUploaded;
    private int mLength;

    public FirmwareUploadProgressEvent(final int downloaded, final int length){
        mUploaded = downloaded;
        mLength = length;
    }

    public int getUploaded() {
        return mUploaded;
    }

    public int getLength() {
        return mLength;
    }
}
