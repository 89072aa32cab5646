package com.obsatro.mysports.gui;

import android.app.Application;
import android.view.View;

import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A watch that is not on the user's account is registered to it while it pairs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class DeviceRegistrationTest {

    // Serial under which registerTo binds the watch to the other account before Home opens.
    private static final String SERIAL = "GW0000000003";

    private static String preferences(StandInWatch watch) {
        // Reads the watch's preferences file (transfer type PREFERENCES, index 0) as UTF-8 text,
        // so tests can compare it before and after pairing or search it for XML elements.
        return new String(watch.getFile(FileTransferType.PREFERENCES.intValue(), 0), StandardCharsets.UTF_8);
    }

    /** Waits for the registration dialog and taps the button with the text. */
    private static void answerDialog(HomeActivity home, String expectedMessage, int button) {
        // Polls up to 30 seconds until a dialog exists and shows the button's text, so the check
        // waits for the registration dialog's content rather than for whichever dialog appears
        // first.
        StandInWatch.await(30000, () -> ShadowDialog.getLatestDialog() != null && AppHarness.findByText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(button)) != null);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Fails the test if the dialog asks something else, for example new registration where
        // re-registration was expected.
        assertTrue(AppHarness.findByText(root, expectedMessage) != null);
        AppHarness.findByText(root, home.getString(button)).performClick();
    }

    @After
    public void tearDown() {
        PairSession.close();
    }

    @Test
    public void aWatchOfAnotherAccountIsRegisteredWithItsPreferencesPatched() {
        Application app = PairSession.signedIn();
        // A second account on the fake web service, so the watch can belong to someone other than
        // the signed-in user.
        AppHarness.web().addAccount("other@example.com", "secret2");
        StandInWatch watch = StandInWatch.golfWatch();
        PairSession.registerTo("other@example.com", watch, SERIAL);
        // Captured before pairing so the test can prove that registration rewrote the file rather
        // than leaving it as it was.
        String before = preferences(watch);
        HomeActivity home = PairSession.home(app).get();

        PairSession.pick(home, watch);
        // For a watch held by another account, the message starts with the watch's model name,
        // here "Golf Watch", followed by the re-registration text.
        answerDialog(home, "Golf Watch " + home.getString(R.string.device_re_registration_message), R.string.device_re_registration_positive_button);

        // The ready-to-go container is the wait condition for pairing being done, so the
        // assertions below check the settled state.
        StandInWatch.await(30000, () -> home.findViewById(R.id.ready_to_go_container).getVisibility() == View.VISIBLE);
        // Exactly one register request reached the web service.
        assertEquals(1, AppHarness.web().received("/service/device/register").size());
        String after = preferences(watch);
        // After patching, the file holds a watchName of Fairway and differs from the copy taken
        // before pairing.
        assertTrue(after.contains("<watchName>Fairway</watchName>"));
        assertNotEquals(before, after);
    }

    @Test
    public void aWatchWithoutPreferencesGetsADefaultFile() {
        Application app = PairSession.signedIn();
        StandInWatch watch = StandInWatch.golfWatch();
        HomeActivity home = PairSession.home(app).get();

        PairSession.pick(home, watch);
        // A watch that no account holds gets the new-registration message, yet is confirmed with
        // the same positive button as a re-registration.
        answerDialog(home, home.getString(R.string.device_new_registration_message), R.string.device_re_registration_positive_button);

        StandInWatch.await(30000, () -> home.findViewById(R.id.ready_to_go_container).getVisibility() == View.VISIBLE);
        String prefs = preferences(watch);
        // The default file written to a watch without preferences carries the app's default watch
        // name and the config URL the fake web service reports.
        assertTrue(prefs.contains("<watchName>" + home.getString(R.string.default_watch_name) + "</watchName>"));
        assertTrue(prefs.contains(AppHarness.web().configUrl()));
    }

    @Test
    public void cancellingTheRegistrationDropsTheWatch() {
        Application app = PairSession.signedIn();
        StandInWatch watch = StandInWatch.golfWatch();
        HomeActivity home = PairSession.home(app).get();

        PairSession.pick(home, watch);
        // Cancels instead of confirming.
        answerDialog(home, home.getString(R.string.device_new_registration_message), R.string.actionbar_cancel);

        // Only the disconnect is awaited here, with a shorter 10-second limit.
        StandInWatch.await(10000, () -> !watch.isConnected());
        // After cancelling, no current watch address is stored and no token request reached the
        // web service.
        assertNull(BleSharedPreferences.getCurrentWatchAddress());
        assertFalse(AppHarness.web().received("/service/device/token").size() > 0);
    }
}
