/*
 * Launches the splash screen with Bluetooth LE reported present and checks where it leads after
 * two seconds of main-looper time. On a fresh install it goes to the golf intro and then to
 * sign-in. With a stored token it goes to Home and also starts the watch service.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenActivityTest {

    /**
     * Sets the Bluetooth LE feature before the splash is built, idles two seconds so any delayed
     * navigation runs, and returns the first activity started.
     */
    private Intent launch(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void freshInstallGoesThroughTheGolfIntroToSignIn() {
        Application app = AppHarness.start();

        Intent intro = launch(app);
        assertEquals(GolfIntroActivity.class.getName(), intro.getComponent().getClassName());

        GolfIntroActivity introActivity = Robolectric.buildActivity(GolfIntroActivity.class, intro).setup().get();
        // Skipping the intro goes straight to sign-in.
        AppHarness.clickText(introActivity, introActivity.getString(com.obsatro.mysports.R.string.bia_skip));
        assertEquals(SignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredTokenStartsTheServiceAndHome() {
        AppHarness.start();
        MySportsSharedPreferences.setUserAuthorizationToken("t");
        MySportsSharedPreferences.setUserAuthorizationScheme("Bearer");
        // The token and scheme are stored in a first process, and the restart begins a new one, so
        // the splash finds them as saved values.
        Application app = AppHarness.restart();

        Intent home = launch(app);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Alongside Home, a start of SportsWatchService was recorded.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(SportsWatchService.class.getName(), service.getComponent().getClassName());
    }
}
