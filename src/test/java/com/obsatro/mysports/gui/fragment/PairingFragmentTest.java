/*
 * Drives pairing from Home's pairing page with a golf watch in the shadowed Bluetooth stack.
 * PairSession supplies the signed-in app and Home, StandInWatch sets how the watch behaves, and
 * PairSession.close runs after every test. One test pairs a watch registered on the account and
 * checks the menu and the serial shown. Another lets bonding time out twice to see the first and
 * second error titles. A third exercises WatchScanAdapter on its own.
 */
package com.obsatro.mysports.gui.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.BleScanResult;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.PairSession;
import com.obsatro.mysports.gui.SettingsScreens;
import com.obsatro.mysports.gui.adapter.WatchScanAdapter;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairing a watch from Home's pairing page, as the golf-only app offers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class PairingFragmentTest {

    @After
    public void tearDown() {
        // Closing the session after each test, pass or fail, means the next test does not start
        // with this one's session.
        PairSession.close();
    }

    @Test
    public void aGolfWatchOnTheAccountIsListedConnectedAndReady() {
        Application app = PairSession.signedIn();
        StandInWatch watch = StandInWatch.golfWatch();
        // The watch is registered on the account with serial GW0000000003, which the watch status
        // page must later show.
        PairSession.registerTo(PairSession.EMAIL, watch, "GW0000000003");
        HomeActivity home = PairSession.home(app).get();

        PairSession.pick(home, watch);
        // Pairing counts as finished when the ready-to-go container becomes visible, waited for up
        // to 30 seconds.
        StandInWatch.await(30000, () -> home.findViewById(R.id.ready_to_go_container).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.button_done).performClick();

        // Once paired, the golf watch brings the course updates item into the action bar.
        assertNotNull(AppHarness.findByText(home.findViewById(R.id.actionbar), home.getString(R.string.application_menu_course_updates)));
        SettingsScreens.menu(home, R.id.application_menu_watch_status);
        assertNotNull(AppHarness.findByText(home.findViewById(R.id.watch_status_fragment_root), "GW0000000003"));
    }

    @Test
    public void aTimeoutShowsItsErrorAndARepeatedOneEscalates() {
        Application app = PairSession.signedIn();
        // A watch that refuses bonding makes the pairing attempt run into its timeout.
        StandInWatch watch = StandInWatch.golfWatch().setAcceptsBonding(false);
        HomeActivity home = PairSession.home(app).get();

        PairSession.pick(home, watch);
        // Thirty seconds of main-looper time lets the pairing timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(dialogText(app.getString(R.string.pairing_error_timeout_title)));
        // The first error is dismissed before retrying so that the second dialog is the latest one
        // read below.
        ShadowDialog.getLatestDialog().dismiss();

        PairSession.pick(home, watch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A second timeout in a row shows the second-time title instead of the first.
        assertNotNull(dialogText(app.getString(R.string.pairing_error_second_time_title)));
    }

    @Test
    public void aWatchFoundAgainAfterTheListWasClearedIsListedAlone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity serves as the adapter's context, with no pairing screen involved.
        WatchScanAdapter adapter = new WatchScanAdapter(activity, WatchDevice.WatchDeviceType.GOLF_WATCH);
        adapter.addWatch(new BleScanResult("Golfer", "00:11:22:33:44:55", true, BleDevice.WatchBluetoothType.V1));
        adapter.addWatch(new BleScanResult("Runner", "00:11:22:33:44:66", true, BleDevice.WatchBluetoothType.V1));

        adapter.clear();
        adapter.addWatch(new BleScanResult("Golfer", "00:11:22:33:44:55", true, BleDevice.WatchBluetoothType.V1));
        // After clear, only the watch found again is listed, and no earlier entry for the same
        // address comes back.
        assertEquals(1, adapter.getCount());
        assertEquals("Golfer", adapter.getWatch(0).getName());
    }

    private static View dialogText(String text) {
        // Searches the latest dialog's view tree for the text and gives null when no dialog exists
        // or the text is absent, so assertNotNull fails in either case.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : AppHarness.findByText(dialog.getWindow().getDecorView(), text);
    }
}
