/*
 * Reports whether a notification show command succeeded, plus whether the queue was empty when the
 * event was built; both flags are fixed at construction.
 */
package com.obsatro.ble.device.event.notification;

public class NotificationShowCommandSentEvent {

    private boolean mIsQueueEmpty;
    private boolean mIsSuccessful;

    public NotificationShowCommandSentEvent(boolean isQueueEmpty, boolean isSuccessful) {
        mIsQueueEmpty = isQueueEmpty;
        mIsSuccessful = isSuccessful;
    }

    public boolean isQueueEmpty() {
        return mIsQueueEmpty;
    }

    public boolean isSuccessful() {
        return mIsSuccessful;
    }
}
