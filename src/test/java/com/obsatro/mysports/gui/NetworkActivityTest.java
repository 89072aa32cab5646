/*
 * Checks that the Wi-Fi-only upload choice survives a process restart and holds a stored workout
 * back while the phone is on mobile data, then that allowing mobile data lets the upload go out.
 * The helper taps through Home, Preferences, Data settings and the upload page as a user would.
 * Each step builds the next screen from the intent the previous step started.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RadioButton;

import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkActivityTest {

    /** Preferences -> Data settings -> Uploading activities, with its choices. */
    private static NetworkActivity uploadNetworkChoice(Application app) {
        HomeActivity home = SettingsScreens.home(app);
        SettingsScreens.menu(home, R.id.application_menu_preferences);
        // Drops intents started while Home was set up, so the next() calls below receive only the
        // one started by the tap.
        shadowOf(app).clearNextStartedActivities();
        SettingsScreens.tap(home, R.string.data_settings_preferences_item_title);
        DataSettingsActivity data = Robolectric.buildActivity(DataSettingsActivity.class,
                SettingsScreens.next(app, DataSettingsActivity.class)).setup().get();
        SettingsScreens.tap(data, R.string.data_settins_upload_activities_title);
        return Robolectric.buildActivity(NetworkActivity.class, SettingsScreens.next(app, NetworkActivity.class)).setup().get();
    }

    @Test
    public void wifiOnlyIsKeptAndHoldsTheUploadQueueUntilMobileDataIsAllowed() throws IOException {
        Application app = SettingsScreens.signedInWithWatch("2012", "1.8.42");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected mobile one before any upload can run, so only the
        // Wi-Fi-only choice can be what holds uploads back.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        uploadNetworkChoice(app).findViewById(R.id.wifi_only_radio_button).performClick();

        // A workout the last sync left on the phone, then a new process start on mobile data.
        AppHarness.mountStorage();
        File workouts = new File(BleSharedPreferences.getCurrentWatchWorkoutPath(app));
        // mkdirs returns false if the folder already exists, so this also asserts that the workout
        // folder did not exist before this test.
        assertTrue(workouts.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(workouts, "0x00910001"))) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        // The restart re-reads the stored choice and the leftover file, the state a new process
        // start would find.
        app = AppHarness.restart();
        SettingsScreens.idle(2);
        AppHarness.settle(500);
        // Zero upload requests after idling and settling show the file stayed queued instead of
        // going out over mobile data.
        assertEquals(0, AppHarness.web().received("/service/upload/activity").size());

        NetworkActivity choice = uploadNetworkChoice(app);
        // Still checked after the restart, so the choice was persisted and not just held in
        // memory.
        assertTrue(((RadioButton) choice.findViewById(R.id.wifi_only_radio_button)).isChecked());
        choice.findViewById(R.id.wifi_or_mobile_data_radio_button).performClick();
        SettingsScreens.idle(2);
        // The upload is awaited instead of asserted at once because it runs asynchronously after
        // the choice changes; the wait allows up to 10000 ms.
        AppHarness.waitFor(() -> !AppHarness.web().received("/service/upload/activity").isEmpty(), 10000);
    }
}
