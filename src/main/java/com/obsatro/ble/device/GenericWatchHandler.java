/*
 * Declares the callbacks a watch-specific handler receives: transfer progress and completion of
 * send, receive, delete, list and cancel, device information, ephemeris updates, disconnection and
 * time-setting results, plus requests to do work, send a notification or send a mock workout.
 */
package com.obsatro.ble.device;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;

public interface GenericWatchHandler {

    void onDeviceInformationReceived();

    void onEphemerisUpdate();

    void notifyProgress(UnsignedInteger number, UnsignedInteger type, int progress, int length, AbstractFileTransferGattService.FileTransferProgressType progressType);

    void onFileReceiveComplete(FileTransferObject fileTransferObject);

    void onFileSendComplete(FileTransferObject fileTransferObject);

    void onFileDeleteComplete(FileTransferObject fileTransferObject);

    void onFileListComplete(FileListObject fileListObject);

    void onCancelFileTransferComplete();

    void onDisconnected();

    void doWork(boolean newPreferencesRetrieved);

    /**
     * Lets callers learn which watch type the handler serves; EmptyHandler answers NONE.
     */
    WatchDevice.WatchDeviceType getWatchDeviceType();

    void onSetTimeCommandCompleted(boolean success);

    void sendNotification(NotificationWrapper notificationPath);

    void sendMockWorkout(String mockWorkoutPath);
}
