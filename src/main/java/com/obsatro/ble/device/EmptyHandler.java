/*
 * Provides a GenericWatchHandler that ignores every callback: all methods do nothing except
 * getWatchDeviceType, which reports NONE. It can be used wherever a handler is required but no
 * watch-specific behaviour should run, so callers need no null checks.
 */
package com.obsatro.ble.device;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;

public class EmptyHandler implements GenericWatchHandler {

    @Override
    public void onDeviceInformationReceived() {
        //Empty implementation
    }

    @Override
    public void onEphemerisUpdate() {
        //Empty implementation
    }

    @Override
    public void onFileSendComplete(FileTransferObject fileTransferObject) {
        //Empty implementation
    }

    @Override
    public void onFileReceiveComplete(FileTransferObject fileTransferObject) {
        //Empty implementation
    }

    @Override
    public void onFileDeleteComplete(FileTransferObject fileTransferObject) {
        //Empty implementation
    }

    @Override
    public void onFileListComplete(FileListObject fileListObject) {
        //Empty implementation
    }

    /**
     * Progress updates are dropped, so nothing is reported for transfers routed to this handler.
     */
    @Override
    public void notifyProgress(UnsignedInteger fileTransferNumber, UnsignedInteger fileTransferType, int progress, int length, AbstractFileTransferGattService.FileTransferProgressType progressType) {
        //Empty implementation
    }

    @Override
    public void onCancelFileTransferComplete() {
        //Empty implementation
    }

    @Override
    public WatchDevice.WatchDeviceType getWatchDeviceType() {
        // NONE lets callers tell this no-op handler apart from a handler for a real watch type.
        return WatchDevice.WatchDeviceType.NONE;
    }

    @Override
    public void onDisconnected() {
        //Empty implementation
    }

    /**
     * No work is started, even when new preferences have been retrieved.
     */
    @Override
    public void doWork(boolean newPreferencesRetrieved) {
        //Empty implementation
    }

    @Override
    public void onSetTimeCommandCompleted(boolean success) {

    }

    /**
     * Notifications passed here are discarded without being sent.
     */
    @Override
    public void sendNotification(NotificationWrapper notificationPath) {
    }

    @Override
    public void sendMockWorkout(String mockWorkoutPath) {

    }

}
