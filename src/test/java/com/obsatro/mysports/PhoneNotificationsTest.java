package com.obsatro.mysports;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Switch;

import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.service.model.UIProdMessage;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.NotificationPreferencesActivity;
import com.obsatro.mysports.notifications.IncomingCallReceiver;
import com.obsatro.mysports.notifications.IncomingSMSReceiver;
import com.obsatro.mysports.notifications.events.IncomingSMSEvent;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone notifications forwarded to a paired sports watch, switched on and off on the app's
 * notification preferences page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class PhoneNotificationsTest {


    private static final int NOTIFICATION = FileTransferType.NOTIFICATION.intValue();

    /** Home, then Preferences, then phone notifications, where the switch is set. */
    private static void setPhoneNotifications(SignedInWatch session, HomeActivity home, boolean enabled) {
        SignedInWatch.pickMenuItem(home, R.id.application_menu_preferences);
        AppHarness.clickText(home, home.getString(R.string.phone_notifications_preferences_title));
        // The activity is built from the intent that the menu click started, because Robolectric
        // records started activities instead of launching them.
        NotificationPreferencesActivity preferences = Robolectric.buildActivity(NotificationPreferencesActivity.class,
                shadowOf(session.app).getNextStartedActivity()).setup().get();
        Switch notifications = (Switch) preferences.findViewById(R.id.preferences_notifications_switch_id);
        // The switch is clicked only when its state differs, so asking for the state already set
        // changes nothing.
        if (notifications.isChecked() != enabled) {
            notifications.performClick();
        }
        preferences.finish();
    }

    /** A signed-in sports watch, synced once, with phone notifications switched on. */
    private static SignedInWatch syncedWithPhoneNotifications() {
        SignedInWatch session = SignedInWatch.sportsWatch().restart();
        HomeActivity home = session.openHome();
        setPhoneNotifications(session, home, true);
        session.inRange();
        session.awaitSyncs(1, 120000);
        return session;
    }

    /** A 3GPP SMS-DELIVER from an international number, its text in the GSM 7-bit alphabet. */
    private static Intent sms(String number, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No service-centre address, followed by the first octet of an SMS-DELIVER.
        pdu.write(0);
        pdu.write(0x04);
        // The address length counts digits, not bytes; 0x91 marks an international number.
        pdu.write(number.length());
        pdu.write(0x91);
        // Digits are packed in pairs with the second digit in the high nibble, and an odd count is
        // padded with 0xF. For "4915123456789" (13 digits) the first byte is 0x94 and the last is
        // 0xF9.
        for (int i = 0; i < number.length(); i += 2) {
            int high = i + 1 < number.length() ? number.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (number.charAt(i) - '0'));
        }
        // The fixed fields that lie between the address and the user-data length.
        pdu.write(new byte[]{0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0}, 0, 9);
        // The user-data length counts 7-bit characters, not bytes.
        pdu.write(text.length());
        int bits = 0;
        int packed = 0;
        // Packs the 7-bit characters low bit first: each one is OR'd in above the bits still
        // pending, and every full byte is written out. For "Ts", 'T' (0x54) leaves 7 bits pending;
        // 's' (0x73) shifted by 7 gives 0x39D4, so 0xD4 is written and 0x39 stays with 6 bits.
        for (char c : text.toCharArray()) {
            packed |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, packed >>= 8) {
                pdu.write(packed & 0xFF);
            }
        }
        // Leftover bits go out as a final, partly filled byte.
        if (bits > 0) {
            pdu.write(packed);
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    // Reads the first notification file on the watch as ISO-8859-1, so each byte maps to one char.
    // It also requires a UI prod command whose byte at index 4 is the phone-notifications command.
    private static boolean watchShowed(StandInWatch watch, String text) {
        byte[] file = watch.listFiles(NOTIFICATION).isEmpty() ? null : watch.getFile(NOTIFICATION, watch.listFiles(NOTIFICATION).get(0));
        boolean shown = false;
        for (byte[] command : watch.getUiProdCommands()) {
            shown |= command[4] == UIProdMessage.UIProdCommand.UIPROD_COMMAND_PHONE_NOTIFICATIONS.getValue();
        }
        return shown && file != null && new String(file, StandardCharsets.ISO_8859_1).contains(text);
    }

    @Test
    public void anSmsWaitsWhileTheWatchIsAwayAndReachesItWhenItConnects() {
        SignedInWatch session = SignedInWatch.sportsWatch().restart();
        HomeActivity home = session.openHome();
        setPhoneNotifications(session, home, true);

        session.app.sendBroadcast(sms("4915123456789", "See you at the track"));
        ShadowLooper.idleMainLooper();
        // While the watch is out of range, nothing reaches it yet.
        assertTrue(session.watch.listFiles(NOTIFICATION).isEmpty());
        session.inRange();

        StandInWatch.await(30000, () -> watchShowed(session.watch, "See you at the track"));
    }

    @Test
    public void anSmsWithAnUmlautReachesTheWatchWhole() {
        SignedInWatch session = syncedWithPhoneNotifications();

        // '~' (0x7E) stands for the GSM alphabet's u umlaut, sent as "Tsch\u00FCss".
        session.app.sendBroadcast(sms("4915123456789", "Tsch~ss"));

        // getBytes uses the platform default charset, and the expected text is those bytes read
        // back as ISO-8859-1; with a UTF-8 default, the u umlaut appears as two characters.
        String sent = new String("Tsch\u00FCss".getBytes(), StandardCharsets.ISO_8859_1);
        StandInWatch.await(20000, () -> watchShowed(session.watch, sent));
    }

    @Test
    public void anIncomingCallReachesTheConnectedWatch() {
        SignedInWatch session = syncedWithPhoneNotifications();

        session.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "4915123456789"));

        StandInWatch.await(20000, () -> watchShowed(session.watch, "4915123456789"));
    }

    @Test
    public void switchedOffNotificationsLeaveAnSmsOnThePhone() {
        SignedInWatch session = SignedInWatch.sportsWatch().restart();
        HomeActivity home = session.openHome();
        setPhoneNotifications(session, home, true);
        setPhoneNotifications(session, home, false);
        // Drains the services started so far, so the assertion below sees only a service started
        // by the SMS.
        while (shadowOf(session.app).getNextStartedService() != null) {
            // services started so far
        }

        session.app.sendBroadcast(sms("4915123456789", "See you at the track"));
        ShadowLooper.idleMainLooper();

        // With the switch off, no sticky IncomingSMSEvent may be posted.
        assertNull(EventBus.getDefault().getStickyEvent(IncomingSMSEvent.class));
        assertNull(shadowOf(session.app).getNextStartedService());
        assertFalse(watchShowed(session.watch, "See you at the track"));
    }
}
