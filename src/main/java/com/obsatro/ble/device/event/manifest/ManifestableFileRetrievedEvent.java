/*
 * Passes the FileTransferObject straight to UploadRetrievedEvent's constructor, giving
 * manifestable file retrievals a distinct type for listeners to match.
 */
package com.obsatro.ble.device.event.manifest;

import com.obsatro.ble.device.event.workout.UploadRetrievedEvent;
import com.obsatro.ble.service.model.FileTransferObject;

public class ManifestableFileRetrievedEvent extends UploadRetrievedEvent {

    public ManifestableFileRetrievedEvent(FileTransferObject fileTransferObject) {
        super(fileTransferObject);
    }

}
