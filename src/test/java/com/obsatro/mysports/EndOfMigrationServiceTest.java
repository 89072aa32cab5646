/*
 * Checks the hand-over of a signed-in app with a paired watch to a successor app, and the end of
 * that migration. MigrationActivity, started with a calling package set, must finish and leave
 * migration/fastnet.txt in the files directory. EndOfMigrationService must then ignore an intent
 * that lacks this app's package. For one that names it, the service must broadcast the end of
 * migration as successful, forget the watch, delete that file and mark the migration finished.
 */
package com.obsatro.mysports;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.gui.MigrationActivity;
import com.obsatro.mysports.gui.SettingsScreens;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EndOfMigrationServiceTest {

    private static final String END_OF_MIGRATION = "com.obsatro.mysports.ACTION_END_OF_MIGRATION";

    /**
     * Copies the broadcasts recorded so far before filtering, so the shadow's own list stays
     * untouched, and keeps only the end-of-migration intents in the order they were sent.
     */
    private static List<Intent> endBroadcasts(Application app) {
        List<Intent> broadcasts = new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents());
        broadcasts.removeIf(intent -> !END_OF_MIGRATION.equals(intent.getAction()));
        return broadcasts;
    }

    @Test
    public void afterTheHandOverTheSuccessorEndsTheMigrationAndTheWatchIsUnpaired() {
        Application app = SettingsScreens.signedInWithWatch("2012", "1.8.42");
        SettingsScreens.home(app);
        ActivityController<MigrationActivity> handOver = Robolectric.buildActivity(MigrationActivity.class,
                new Intent().setComponent(new ComponentName(app, MigrationActivity.class)));
        // The calling package is set before setup runs the activity's lifecycle.
        shadowOf(handOver.get()).setCallingPackage("com.obsatro.Sports");
        handOver.setup();
        // Waits up to 60 s for the hand-over activity to finish.
        AppHarness.waitFor(handOver.get()::isFinishing, 60000);
        File file = new File(app.getFilesDir(), "migration/fastnet.txt");
        assertTrue(file.isFile());

        // An intent that does not name this package is ignored.
        Robolectric.buildService(EndOfMigrationService.class, new Intent()).create().startCommand(0, 1);
        AppHarness.settle(500);
        assertTrue(endBroadcasts(app).isEmpty());

        Robolectric.buildService(EndOfMigrationService.class, new Intent().setPackage(app.getPackageName()))
                .create().startCommand(0, 2);
        AppHarness.waitFor(() -> !endBroadcasts(app).isEmpty(), 5000);
        // The default given here is false, so a broadcast without the extra fails the test.
        assertTrue(endBroadcasts(app).get(0).getBooleanExtra("isMigrationSuccessful", false));
        assertNull(BleSharedPreferences.getCurrentWatchAddress());
        assertFalse(file.exists());
        assertTrue(MySportsSharedPreferences.isMigrationFinished());
    }
}
