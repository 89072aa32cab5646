/*
 * Checks the end-of-life screen Home shows golfers depending on a migration percentage in the fake
 * web config. At 0 nothing is shown and at 100 a modal screen appears. In between, users whose
 * e-mail bucket falls below the share get a dismissible screen, which returns three days after it
 * was dismissed. startWithPercentage stores a signed-in user with a watch, sets the percentage and
 * restarts the app. homeNag then opens Home, waits for the web client to go idle, scans the
 * started activities, and keeps Home in mHome for later checks.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.content.Intent;

import com.obsatro.mysports.R;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FastnetMigrationTest {

    /**
     * Config key under which the percentage is set.
     */
    private static final String GOLFER_PERCENTAGE = "mobile:fastnet_golfer_migration_percentage";

    /**
     * Replaced on each homeNag call, so a test can check whether the latest Home finished.
     */
    private HomeActivity mHome;

    /** A golfer's first start with the given migration percentage in the config; see homeNag. */
    private Intent startWithPercentage(String email, String percentage) {
        SettingsScreens.signedInWithWatch(email, "1101", "1.4.0");
        AppHarness.web().setConfig(GOLFER_PERCENTAGE, percentage);
        return homeNag(AppHarness.restart());
    }

    /** Opens Home and returns the end-of-life screen it showed once the user was checked, or null. */
    private Intent homeNag(Application app) {
        mHome = SettingsScreens.home(app);
        // The nag is decided only after the user is checked, so this waits up to 10 seconds for
        // the web client to go idle and then lets pending work settle for 500 ms.
        AppHarness.waitFor(() -> MySportsWeb.getInstance().getState() == MySportsWeb.MySportsState.IDLE, 10000);
        AppHarness.settle(500);
        Intent started;
        // Drains the started-activity queue, skipping other screens Home starts; null means the
        // queue ran dry without an end-of-life screen.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(FastnetEolSwipeActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void percentageZeroShowsNothingAndHundredAnEndOfLifeScreenThatCannotBeLeft() {
        assertNull(startWithPercentage(SettingsScreens.EMAIL, "0"));

        Intent eol = startWithPercentage(SettingsScreens.EMAIL, "100");
        assertTrue(eol.getBooleanExtra(FastnetEolSwipeActivity.IS_MODAL, false));
        // At 100 the modal screen takes over and Home finishes.
        assertTrue(mHome.isFinishing());
        FastnetEolSwipeActivity screen = Robolectric.buildActivity(FastnetEolSwipeActivity.class, eol).setup().get();
        screen.onBackPressed();
        // Back does not close the modal screen, and a later restart shows it again as modal.
        assertFalse(screen.isFinishing());
        assertTrue(homeNag(AppHarness.restart()).getBooleanExtra(FastnetEolSwipeActivity.IS_MODAL, false));
    }

    @Test
    public void aShareNagsTheUsersWhoseEmailHashFallsBelowIt() {
        // The last four bytes of SHA-256(e-mail) as a signed int, modulo 100: golfer21 gives 6,
        // golfer3 gives -62 (bucket 62).
        assertFalse(startWithPercentage("golfer21@example.com", "10").hasExtra(FastnetEolSwipeActivity.IS_MODAL));
        // Bucket 62 is not below 10, so Home starts no end-of-life screen; bucket 6 above got the
        // screen without the modal extra.
        assertNull(startWithPercentage("golfer3@example.com", "10"));
    }

    @Test
    public void theDismissedNagComesBackAfterThreeDays() {
        FastnetEolSwipeActivity screen = Robolectric.buildActivity(FastnetEolSwipeActivity.class,
                startWithPercentage("golfer21@example.com", "10")).setup().get();
        // "Later" dismisses the screen and stores a discard timestamp, so the next start shows
        // nothing.
        SettingsScreens.tap(screen, R.string.fastnet_mig_nag_later);
        assertTrue(screen.isFinishing());
        assertNull(homeNag(AppHarness.restart()));

        // Three days minus one hour is 71 hours, or 255,600,000 ms.
        long almostThreeDays = TimeUnit.DAYS.toMillis(3) - TimeUnit.HOURS.toMillis(1);
        MySportsSharedPreferences.setFastnetMessageDiscardedTimestamp(new Date(System.currentTimeMillis() - almostThreeDays));
        assertNull(homeNag(AppHarness.restart()));
        // Backdating by a full 72 hours brings the screen back, so the cut-off lies between 71 and
        // 72 hours.
        MySportsSharedPreferences.setFastnetMessageDiscardedTimestamp(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));
        assertNotNull(homeNag(AppHarness.restart()));
    }
}
