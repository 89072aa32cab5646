package com.obsatro.mysports.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.notifications.events.IncomingCallEvent;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;

/**
 * Receiver that is called when the phone state changes; on a ringing call it starts the watch
 * service and posts an event with the caller's number
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    private final static String TAG = "IncomingCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            return;
        }
        if (MySportsSharedPreferences.arePhoneNotificationsEnabled()) {
            Logger.debug(TAG, "PhoneNotification - incoming call");
            context.startService(new Intent(context, SportsWatchService.class));
            EventBus.getDefault().postSticky(new IncomingCallEvent(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)));
        } else {
            Logger.debug(TAG, "PhoneNotification - turned off");
        }
    }
}
