/*
 * Event for a retrieved workout, holding its file transfer through UploadRetrievedEvent.
 */
package com.obsatro.ble.device.event.workout;

import com.obsatro.ble.service.model.FileTransferObject;

public class WorkoutRetrievedEvent extends UploadRetrievedEvent {

    public WorkoutRetrievedEvent(FileTransferObject fileTransferObject) {
        super(fileTransferObject);
    }
}
