/*
 * Event for a retrieved step bucket, holding its file transfer through UploadRetrievedEvent.
 */
package com.obsatro.ble.device.event.workout;

import com.obsatro.ble.service.model.FileTransferObject;

public class StepBucketRetrievedEvent extends UploadRetrievedEvent {

    public StepBucketRetrievedEvent(FileTransferObject fileTransferObject) {
        super(fileTransferObject);
    }
}
