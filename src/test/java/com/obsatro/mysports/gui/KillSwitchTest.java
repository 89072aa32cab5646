/*
 * Tests the app-upgrade kill switch configured under info:app_upgrade. UPDATE_NOW shows a dialog
 * with no negative button that back cannot close; its positive button opens the upgrade link and
 * finishes Home. UPDATE_SOON can be dismissed and returns once the test clock moves past a day.
 * startWith stores a user with a watch, writes the config and restarts the app. homeDialog clears
 * the shadow dialog record and opens Home.
 */
package com.obsatro.mysports.gui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The kill switch's own clock (System.currentTimeMillis) follows the test's clock.
@Config(instrumentedPackages = "com.obsatro.ws.mysports")
@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest {

    /**
     * Link placed in the config and compared with the data of the intent the positive button
     * starts.
     */
    private static final String UPGRADE_URL = "https://127.0.0.1/upgrade";

    private HomeActivity mHome;

    private static Application startWith(String action) {
        SettingsScreens.signedInWithWatch(SettingsScreens.EMAIL, "1101", "1.4.0");
        // Builds the config object with upgrade_required set to the action and upgrade_advice set
        // to the link.
        AppHarness.web().setConfigJson("info:app_upgrade",
                "{\"upgrade_required\":\"" + action + "\",\"upgrade_advice\":\"" + UPGRADE_URL + "\"}");
        return AppHarness.restart();
    }

    /** The kill switch dialog Home shows when opened, or null. */
    private AlertDialog homeDialog(Application app) {
        // Reset so that a dialog from an earlier Home is not taken for this one; a dialog that is
        // not showing counts as none.
        ShadowAlertDialog.reset();
        mHome = SettingsScreens.home(app);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void updateNowBlocksAndUpdateSoonComesBackAfterTheRetryInterval() {
        Application app = startWith("UPDATE_NOW");
        AlertDialog dialog = homeDialog(app);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Clears earlier started activities so the next one read is the upgrade intent.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsScreens.idle(1);
        assertEquals(UPGRADE_URL, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(mHome.isFinishing());

        dialog = homeDialog(startWith("UPDATE_SOON"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SettingsScreens.idle(1);
        assertFalse(dialog.isShowing());
        // Right after dismissal, a restart shows no dialog.
        assertNull(homeDialog(AppHarness.restart()));
        // Moving the test clock forward one day and one minute is enough for the dialog to return.
        ShadowSystemClock.advanceBy(Duration.ofDays(1).plusMinutes(1));
        assertNotNull(homeDialog(AppHarness.restart()));
    }
}
