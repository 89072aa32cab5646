/*
 * Handles an SMS broadcast when the phone-notification preference is on. It reads the PDU array
 * from the intent extras, decodes each PDU into an SmsMessage, and posts a sticky IncomingSMSEvent
 * carrying the sender and body on the default EventBus. Any exception while decoding is logged and
 * ends the loop, so later PDUs in the same broadcast are dropped.
 */
package com.obsatro.mysports.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.notifications.events.IncomingSMSEvent;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;

/**
 * Receiver that is called when an incoming SMS arrives; starts the watch service and posts an event per message
 *
 */
public class IncomingSMSReceiver extends BroadcastReceiver {

    private final static String TAG = "IncomingSMSReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The preference is read on every broadcast, so switching it off takes effect from the
        // next SMS.
        if (MySportsSharedPreferences.arePhoneNotificationsEnabled()) {
            Logger.debug(TAG, "PhoneNotification - received sms");
            Bundle bundle = intent.getExtras();
            createSMSEvent(context, bundle);
        } else {
            Logger.debug(TAG, "PhoneNotification - turned off");
        }
    }


    private void createSMSEvent(Context context, Bundle bundle) {
        if(bundle == null) {
            return;
        }

        try {
            // If the extras hold no "pdus" entry, pdusObj is null and the length access throws;
            // the catch below only logs it.
            final Object[] pdusObj = (Object[]) bundle.get("pdus");

            for (int i = 0; i < pdusObj.length; i++) {
                Intent gattServiceIntent = new Intent(context, SportsWatchService.class);
                // The service is started once per PDU, so a long SMS split over three PDUs starts
                // it three times and posts three events, each with one part of the body.
                context.startService(gattServiceIntent);
                SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                String phoneNumber = currentMessage.getDisplayOriginatingAddress();//get number
                // A sticky post replaces the previous sticky event of the same type, so a
                // subscriber registering later sees only the last PDU's part.
                String message = currentMessage.getDisplayMessageBody();//get message
                //Post sticky event for the incoming message
                EventBus.getDefault().postSticky(new IncomingSMSEvent(phoneNumber, message));
            }
        }
        catch ( Exception e ) {
            Logger.error( TAG, "Exception receiving sms " + e.getMessage() );
        }
    }

}
