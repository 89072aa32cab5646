/*
 * Carries one pending notification: its file path, a timestamp that NotificationSender compares
 * with System.currentTimeMillis, and a type code that selects the allowed age.
 */
package com.obsatro.ble.device;

public class NotificationWrapper
{
	/**
	 * Type codes matched by shouldSendNotification; any other value makes the notification count
	 * as stale.
	 */
	public static final int NOTIFICATION_TYPE_OTHER = 4;
	public static final int NOTIFICATION_TYPE_CALL = 1;
	public static final int NOTIFICATION_TYPE_SMS = 2;
	public static final int NOTIFICATION_TYPE_VOICEMAIL = 3;

	private String mNotificationPath;
	private long mNotificationTimeStamp;
	private int mNotificationType;

	public NotificationWrapper( String notificationPath, long notificationTimeStamp, int notificationType )
	{
		this.mNotificationPath = notificationPath;
		this.mNotificationTimeStamp = notificationTimeStamp;
		this.mNotificationType = notificationType;
	}

	public String getNotificationPath()
	{
		return mNotificationPath;
	}

	public long getNotificationTimeStamp()
	{
		return mNotificationTimeStamp;
	}

	public int getNotificationType()
	{
		return mNotificationType;
	}
}
