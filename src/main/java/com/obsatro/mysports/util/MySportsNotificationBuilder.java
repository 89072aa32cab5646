/*
 * Builds the app's ongoing status-bar notifications for watch or band connection state, QuickGPS
 * upload progress and workout download progress. Every build method reuses one lazily created
 * NotificationCompat.Builder held in mBuilder. Each method overwrites the fields it cares about
 * and returns a freshly built Notification, so any field a method does not set keeps what the
 * previous build left. The small icon is chosen from mDeviceType at build time, so setDeviceType
 * should run first. Tapping a notification broadcasts to MySportsNotificationClosedReceiver, and
 * addRestartFlagToNotification can swap that target for one that restarts the home screen.
 */
package com.obsatro.mysports.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.mysports.R;

public class MySportsNotificationBuilder {
    Context mContext;
    /**
     * Shared by all build methods and created on first use. Because it is reused, the auto-cancel
     * and ongoing settings from the last connection build carry over into the QuickGPS and workout
     * notifications, which do not set them.
     */
    NotificationCompat.Builder mBuilder;
    /**
     * Read by every build method to pick the band or watch icon; it keeps its last value until
     * setDeviceType changes it.
     */
    WatchDevice.WatchDeviceType mDeviceType;

    public MySportsNotificationBuilder(Context context) {
        mContext = context;
    }

    public Notification buildConnectingNotification() {
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(mContext);
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        mBuilder.setContentTitle(mContext.getString(R.string.notification_title));
        mBuilder.setContentText(mContext.getString(R.string.connecting_title));
        mBuilder.setSmallIcon(WatchDevice.isDeviceBand(mDeviceType) ? R.drawable.ic_notification_band_connected_normal : R.drawable.ic_notification_watch_connected_normal);
        // Blank content info and a zero-max determinate progress clear any percentage text and
        // progress bar that an earlier QuickGPS or workout build left on the shared builder.
        mBuilder.setContentInfo("");
        mBuilder.setProgress(0, 0, false);

        mBuilder.setPriority(Notification.PRIORITY_MIN);

        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        Intent resultIntent = new Intent(mContext, MySportsNotificationClosedReceiver.class);
        // Request code 0 with an extra-less intent matches the PendingIntent used by every method
        // here. FLAG_UPDATE_CURRENT replaces its extras, so rebuilding drops any paused flag set
        // by addRestartFlagToNotification and the receiver reads false.
        PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // Sets the ongoing flag on the built object as well as through setOngoing.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    public Notification buildNotConnectedNotification() {
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(mContext);
        }
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setContentTitle(mContext.getString(R.string.notification_title));
        mBuilder.setContentText(mContext.getString(R.string.notification_body_disconnected));
        mBuilder.setContentInfo("");
        mBuilder.setSmallIcon(WatchDevice.isDeviceBand(mDeviceType) ? R.drawable.ic_notification_band_disconnected_normal : R.drawable.ic_notification_watch_disconnected_normal);
        mBuilder.setContentInfo("");
        mBuilder.setProgress(0, 0, false);

        mBuilder.setPriority(Notification.PRIORITY_MIN);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        Intent resultIntent = new Intent(mContext, MySportsNotificationClosedReceiver.class);
        PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Mutates and returns the given notification. FLAG_CANCEL_CURRENT cancels the existing
     * request-code-0 PendingIntent before creating one whose extra carries appIsPaused, so a tap
     * restarts the home activity when it is true.
     */
    public Notification addRestartFlagToNotification(Notification notification, boolean appIsPaused) {
        Intent resultIntent = new Intent(mContext, MySportsNotificationClosedReceiver.class);
        resultIntent.putExtra(MySportsNotificationClosedReceiver.APP_IS_PAUSED_PARAM, appIsPaused);
        PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.contentIntent = contentIntent;

        return notification;
    }

    public Notification buildConnectedNotification() {
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(mContext);
        }
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setContentTitle(mContext.getString(R.string.notification_title));
        mBuilder.setContentText(mContext.getString(R.string.notification_body_connected));
        mBuilder.setContentInfo("");
        mBuilder.setSmallIcon(WatchDevice.isDeviceBand(mDeviceType) ? R.drawable.ic_notification_band_connected_normal : R.drawable.ic_notification_watch_connected_normal);
        mBuilder.setContentInfo("");
        mBuilder.setProgress(0, 0, false);

        mBuilder.setPriority(Notification.PRIORITY_MIN);

        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        Intent resultIntent = new Intent(mContext, MySportsNotificationClosedReceiver.class);
        PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Progress is measured against a maximum of 100; for example, 40 draws the bar at 40 and shows
     * "40%", while -1 gives an indeterminate bar with no percentage text.
     */
    public Notification buildUpdateQuickGpsNotification(int progress) {
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(mContext);
        }

        mBuilder.setContentTitle(mContext.getString(R.string.notification_title));
        mBuilder.setContentText(mContext.getString(R.string.notification_body_quickgps_updating));
        mBuilder.setSmallIcon(WatchDevice.isDeviceBand(mDeviceType) ? R.drawable.ic_notification_band_upload : R.drawable.ic_notification_watch_upload);
        mBuilder.setContentInfo("");
        if (progress == -1) {
            mBuilder.setProgress(100, 0, true);
        } else {
            mBuilder.setProgress(100, progress, false);
            mBuilder.setContentInfo(progress + "%");
        }
        Intent resultIntent = new Intent(mContext, MySportsNotificationClosedReceiver.class);
        PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setPriority(Notification.PRIORITY_MIN);

        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        Notification notification = mBuilder.build();
        // This method never calls setOngoing, so this flag is what makes the notification ongoing
        // whatever the earlier builds set.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Progress works as in the QuickGPS method, where -1 means indeterminate, and the content info
     * shows a running count of activities.
     */
    public Notification buildWorkoutNotification(int activitiesCount, int progress) {
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(mContext);
        }

        // The 1-based position comes from how many entries the workout list still holds. With 5
        // activities and 3 in the list it is 5 - 3 + 1 = 3, shown as "3/5", and a full list of 5
        // gives "1/5".
        int activityIndex = activitiesCount - SportsWatchData.getWorkoutList().size() + 1;

        mBuilder.setContentTitle(mContext.getString(R.string.notification_title));
        mBuilder.setContentText(mContext.getString(R.string.notification_body_workouts_downloading));
        mBuilder.setContentInfo(activityIndex + "/" + activitiesCount);
        mBuilder.setSmallIcon(WatchDevice.isDeviceBand(mDeviceType) ? R.drawable.ic_notification_band_upload : R.drawable.ic_notification_watch_upload);
        if (progress == -1) {
            mBuilder.setProgress(100, 0, true);
        } else {
            mBuilder.setProgress(100, progress, false);
        }
        Intent resultIntent = new Intent(mContext, MySportsNotificationClosedReceiver.class);
        PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setPriority(Notification.PRIORITY_MIN);

        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Affects only notifications built after this call; notifications already returned keep their
     * icon.
     */
    public void setDeviceType(WatchDevice.WatchDeviceType deviceType) {
        mDeviceType = deviceType;
    }
}
