package com.obsatro.ble.device.event.notification;

/**
 * Posted sticky once the notification files on the watch have been listed.
 */
public class NotificationsListEvent {
}
