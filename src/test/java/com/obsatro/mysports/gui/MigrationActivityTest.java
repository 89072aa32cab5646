/*
 * Tests the activity through which another app collects the user's data. The caller's package is
 * checked against a fixed list of names. An allowed caller gets RESULT_OK and a content URI to a
 * JSON file in which the e-mail is AES-CBC encrypted. A refused caller, a back press, no network
 * and a failed web refresh each end with RESULT_CANCELED and an error code in an extra. open sets
 * the calling package before setup; startedBy waits up to a minute for the activity to finish, and
 * error reads the code after asserting the cancel result.
 */
package com.obsatro.mysports.gui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.io.CharStreams;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.stubs.AppHarness;
import com.obsatro.util.security.Crypto;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {

    /**
     * Extra holding the error code; error returns -1 when it is missing.
     */
    private static final String EXTRA_ERROR = "com.obsatro.mysports.migrationExtra";

    /** Another app asks for the hand-over with startActivityForResult (null: with startActivity). */
    private static MigrationActivity open(Application app, String callingPackage) {
        Intent intent = new Intent().setComponent(new ComponentName(app, MigrationActivity.class));
        ActivityController<MigrationActivity> controller = Robolectric.buildActivity(MigrationActivity.class, intent);
        // Set before setup, which runs onCreate, so the activity sees the caller; null leaves no
        // calling package, as with startActivity.
        shadowOf(controller.get()).setCallingPackage(callingPackage);
        return controller.setup().get();
    }

    private static MigrationActivity startedBy(Application app, String callingPackage) {
        MigrationActivity migration = open(app, callingPackage);
        // The hand-over finishes asynchronously, so this polls until the activity is finishing.
        AppHarness.waitFor(migration::isFinishing, 60000);
        return migration;
    }

    private static int error(MigrationActivity migration) {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(migration).getResultCode());
        return shadowOf(migration).getResultIntent().getIntExtra(EXTRA_ERROR, -1);
    }

    @Test
    public void theSuccessorAppGetsTheEncryptedHandOverFileAndOthersAreRefused() throws Exception {
        Application app = SettingsScreens.signedInWithWatch("1101", "1.4.0");
        SettingsScreens.home(app);

        MigrationActivity migration = startedBy(app, "com.obsatro.Sports");
        assertEquals(Activity.RESULT_OK, shadowOf(migration).getResultCode());
        Uri uri = shadowOf(migration).getResultIntent().getData();
        // The file is served through the app's FileProvider under migration/fastnet.txt.
        assertEquals("content://com.obsatro.mysports.fileprovider/migration/fastnet.txt", uri.toString());
        String json = CharStreams.toString(new InputStreamReader(app.getContentResolver().openInputStream(uri), "UTF-8"));
        // The plain address must not appear in the file, and decrypting the user_email field gives
        // it back.
        assertFalse(json.contains(SettingsScreens.EMAIL));
        assertEquals(SettingsScreens.EMAIL, Crypto.decryptAesCbc(new JSONObject(json).getString("user_email")));

        // An unlisted package is refused with the unknown-app error.
        assertEquals(MigrationActivity.UNKNOWN_APP_STARTED_MIGRATION_ERROR, error(startedBy(app, "com.example.other")));
    }

    @Test
    public void onlyTheListedBuildsOfTheSuccessorAppMayCall() {
        Application app = SettingsScreens.signedInWithWatch("1101", "1.4.0");
        String[] allowed = {"com.obsatro.Sports", "com.obsatro.Sports.beta", "com.obsatro.Sports.develop",
                "com.obsatro.Sports.personal", "com.obsatro.sportsapp.personal", "com.obsatro.sportsapp.develop",
                "com.obsatro.sportsapp.beta"};
        // Matching is exact and case-sensitive, so lower-case "sports", an extra suffix and no
        // caller at all are refused.
        String[] refused = {null, "com.obsatro.sports", "com.obsatro.Sports.beta.x"};
        List<MigrationActivity> calls = new ArrayList<>();
        for (String caller : allowed) {
            calls.add(open(app, caller));
        }
        for (String caller : refused) {
            calls.add(open(app, caller));
        }
        // All ten activities run side by side, so the wait ends only when each has finished.
        AppHarness.waitFor(() -> calls.stream().allMatch(MigrationActivity::isFinishing), 60000);
        // calls holds the allowed callers first and the refused ones after, so the index tells
        // which result to expect.
        for (int i = 0; i < allowed.length; i++) {
            assertEquals(allowed[i], Activity.RESULT_OK, shadowOf(calls.get(i)).getResultCode());
        }
        for (int i = allowed.length; i < calls.size(); i++) {
            assertEquals(MigrationActivity.UNKNOWN_APP_STARTED_MIGRATION_ERROR, error(calls.get(i)));
        }
    }

    @Test
    public void afterBackTheProgressThreadHandsNothingOver() {
        Application app = SettingsScreens.signedInWithWatch("1101", "1.4.0");
        MigrationActivity back = open(app, "com.obsatro.Sports");
        // Back is pressed straight after setup, before the hand-over can finish.
        back.onBackPressed();
        // Waiting two seconds lets any background work run on, and it still must not write the
        // hand-over file.
        AppHarness.settle(2000);
        assertEquals(MigrationActivity.MIGRATION_BACK_PRESS_CANCEL_ERROR, error(back));
        assertFalse(new File(app.getFilesDir(), "migration/fastnet.txt").exists());
    }

    @Test
    public void backNoNetworkAndAFailedWebRefreshEndWithTheirErrors() {
        Application app = SettingsScreens.signedInWithWatch("1101", "1.4.0");
        MigrationActivity back = open(app, "com.obsatro.Sports");
        back.onBackPressed();
        // The error is read at once, without waiting for the activity to finish.
        assertEquals(MigrationActivity.MIGRATION_BACK_PRESS_CANCEL_ERROR, error(back));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(MigrationActivity.NO_INTERNET_ERROR, error(startedBy(app, "com.obsatro.Sports")));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With Wi-Fi reported as connected again, the fake web service is stopped and Home opened
        // so its refresh fails; the hand-over starts only after MySportsWeb reports the transfer
        // error.
        AppHarness.web().stop();
        SettingsScreens.home(app);
        AppHarness.waitFor(() -> MySportsWeb.getInstance().isWebTransferError(), 10000);
        assertEquals(MigrationActivity.UPLOAD_TO_WEB_FAILED_ERROR, error(startedBy(app, "com.obsatro.Sports")));
    }
}
