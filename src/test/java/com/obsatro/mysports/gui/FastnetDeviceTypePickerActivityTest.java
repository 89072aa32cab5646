/*
 * Walks the device-type picker that Home opens for a signed-in user. With no watch, the picker
 * shows its title and leads through the splash screen back to Home's golf pairing page. With a
 * golf watch already paired, the picker finishes once the splash screen is started. Each screen is
 * built from the intent the previous one started, fetched with SettingsScreens.next, and tearDown
 * closes the PairSession.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After sign-in with no watch, Home asks for the device type; the golf-only app has chosen golf
 * at its start, so the picker goes on to the golf pairing page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FastnetDeviceTypePickerActivityTest {

    @After
    public void tearDown() {
        PairSession.close();
    }

    @Test
    public void thePickerLeadsAGolferToTheGolfPairingPage() {
        Application app = PairSession.signedIn();
        // The shadowed package manager reports Bluetooth LE support for the rest of the test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<HomeActivity> home = PairSession.home(app);

        // The picker is built from the intent Home started, so it receives whatever Home put into
        // it.
        FastnetDeviceTypePickerActivity picker = PairSession.screen(FastnetDeviceTypePickerActivity.class,
                SettingsScreens.next(app, FastnetDeviceTypePickerActivity.class)).get();
        assertNotNull(AppHarness.findByText(picker.getWindow().getDecorView(), picker.getString(R.string.fastnet_mig_after_title)));
        PairSession.screen(SplashscreenActivity.class, SettingsScreens.next(app, SplashscreenActivity.class));
        // Advances the main looper two seconds so the splash screen's delayed work runs and starts
        // Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Home is singleTask: the running Home takes the intent and comes to the front.
        home.newIntent(SettingsScreens.next(app, HomeActivity.class));

        // The tap-to-connect container and the golf pairing title show that Home went on to
        // pairing rather than back to the picker.
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.tap_to_connect_container).getVisibility());
        assertNotNull(AppHarness.findByText(home.get().getWindow().getDecorView(), app.getString(R.string.fastnet_mig_redirect_pairing_title)));
    }

    @Test
    public void aGolferWithAPairedGolfWatchIsForwardedAndBackDoesNotLandOnThePicker() {
        // A paired watch and signed-in user are stored before the picker opens.
        Application app = SettingsScreens.signedInWithWatch("1101", "1.4.0");

        // Opened directly with a null intent, not from one Home started.
        FastnetDeviceTypePickerActivity picker = PairSession.screen(FastnetDeviceTypePickerActivity.class, null).get();
        SettingsScreens.next(app, SplashscreenActivity.class);

        // The picker finishes once it forwards, so back from the next screen cannot return to it.
        assertTrue(picker.isFinishing());
    }
}
