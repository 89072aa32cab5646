/*
 * Maps a notification category to the subclass that serializes it; both call categories share
 * NotificationCall and differ only in the flag passed.
 */
package com.obsatro.mysports.notifications;

/**
 * Creates the notification object for a notification category
 *
 */
public class NotificationFactory {


    public static AbstractNotification createNotification(AbstractNotification.NotificationCategory notificationCategory) {
        AbstractNotification notification;

        switch (notificationCategory) {
            case ACTIVE_CALL_STATUS:
                notification = new NotificationCall( true );
                break;
            case CALL_STATUS:
                notification = new NotificationCall( false );
                break;
            case VOICEMAIL_STATUS:
                notification = new NotificationVoicemail();
                break;
            // MESSAGE and MAX_NUM_NOTIFIERS both land here; a null category throws
            // NullPointerException at the switch.
            default:
                notification = new NotificationGeneral();
                break;
        }

        return notification;
    }

}
