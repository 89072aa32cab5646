package com.obsatro.mysports;

import android.os.Looper;

import com.google.protobuf.nano.MessageNano;
import com.obsatro.ble.device.FileTransferNumber;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.ephemeris.EphemerisData;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.fitui.view.item.TTTwoLineItemQuickGPS;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync sessions of a paired sports watch run from the app's start: the handler's steps with REST
 * over BLE, QuickGPS and the settings sync with the web.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class SyncSessionTest {


    // Waits up to 10 s for the GPS ephemeris file the app downloads to exist, then reads all of
    // its bytes.
    private static byte[] downloadedEphemeris() throws IOException {
        final File file = new File(EphemerisData.getInstance().getGpsFilePath());
        AppHarness.waitFor(file::exists, 10000);
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void aSyncSessionRunsToTheEndAndTheWatchStatusPageShowsIt() throws IOException {
        SignedInWatch session = SignedInWatch.sportsWatch().restart();
        // The watch holds exactly the app's downloaded bytes, unlike the QuickGPS test, whose
        // altered copy leads to an update.
        session.watch.putFile(FileTransferType.EPHEMERIS.intValue(), FileTransferNumber.EPHEMERIS.uintValue().intValue(),
                downloadedEphemeris());

        HomeActivity home = session.openHome();
        session.inRange();
        session.awaitSyncs(1, 120000);

        // One session makes exactly these four REST calls, in this order: the API version, a
        // settings read, activity tracking with buckets, and a settings patch.
        assertEquals(Arrays.asList("GET /api/version", "GET /api/v1/settings",
                "GET /api/v1/activitytracking?generateActivityTrackingBuckets=true", "PATCH /api/v1/settings"),
                session.watch.getRestRequests());
        // The assertion treats -1 as the watch's time never having been set.
        assertNotEquals(-1, session.watch.getTimeSet());
        assertTrue(session.watch.getSettings().system.hasSecondsOffsetFromUtc);
        // Opening the watch status page through the menu should show a QuickGPS item with SUCCESS,
        // and the watch's serial somewhere in the window.
        SignedInWatch.pickMenuItem(home, R.id.application_menu_watch_status);
        TTTwoLineItemQuickGPS quickGps = (TTTwoLineItemQuickGPS) home.findViewById(R.id.watch_status_quick_gps_item);
        assertEquals(TTTwoLineItemQuickGPS.QuickGPSUpdatingStatus.SUCCESS, quickGps.getQuickGPSUpdatingStatus());
        assertNotNull(AppHarness.findByText(home.getWindow().getDecorView(), session.serial));
    }

    @Test
    public void quickGpsFromTheWebIsSentToAWatchWhoseEphemerisIsOutOfDate() throws IOException {
        SignedInWatch session = SignedInWatch.sportsWatch().restart();
        byte[] downloaded = downloadedEphemeris();
        // The copy differs from the download only at index 7, so the watch's ephemeris no longer
        // matches.
        byte[] yearOld = downloaded.clone();
        yearOld[7]--;
        int ephemeris = FileTransferNumber.EPHEMERIS.uintValue().intValue();
        session.watch.putFile(FileTransferType.EPHEMERIS.intValue(), ephemeris, yearOld);

        session.openHome();
        session.inRange();
        StandInWatch.await(120000, () -> EventBus.getDefault().getStickyEvent(WatchDevice.WatchEphemerisState.class)
                == WatchDevice.WatchEphemerisState.UPDATING);
        // the watch takes 40 s to apply it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        // After the main looper is moved on 41 s, the first session still has to finish within 20
        // s.
        session.awaitSyncs(1, 20000);

        // The web was asked for the ephemeris, and the watch now holds the downloaded bytes after
        // exactly one UPDATE_EPHEMERIS request, which leaves the sticky state at WATCH_UP_TO_DATE.
        assertFalse(session.web.received("/service/ephemeris/3").isEmpty());
        assertArrayEquals(downloaded, session.watch.getFile(FileTransferType.EPHEMERIS.intValue(), ephemeris));
        assertEquals(Collections.singletonList("UPDATE_EPHEMERIS"), session.watch.getUpdateRequests());
        assertEquals(WatchDevice.WatchEphemerisState.WATCH_UP_TO_DATE,
                EventBus.getDefault().getStickyEvent(WatchDevice.WatchEphemerisState.class));
    }

    /**
     * The web edits the settings twice: the first sync gets them as a patch (200), the one after
     * leaving the account page as a full replacement (409), as the watch changed its settings meanwhile.
     */
    @Test
    public void settingsSyncWithTheWebPatchesThenReplacesTheWatchSettings() throws IOException {
        SignedInWatch session = SignedInWatch.sportsWatch().restart();
        session.watch.putFile(FileTransferType.EPHEMERIS.intValue(), FileTransferNumber.EPHEMERIS.uintValue().intValue(),
                downloadedEphemeris());
        // The watch starts with both flags set and false. The web gets only all-day heart rate set
        // to true, with sleep tracking left unset.
        session.watch.setSettings(settings(false, false));
        session.web.editWebSettings(session.serial, MessageNano.toByteArray(settings(true, null)));

        HomeActivity home = session.openHome();
        session.inRange();
        session.awaitSyncs(1, 120000);
        // The first sync has to carry the web's all-day heart rate to the watch through a PATCH.
        assertTrue(session.watch.getSettings().system.allDayHrEnabled);
        assertTrue(session.watch.getRestRequests().contains("PATCH /api/v1/settings"));

        // The web's second edit sets only sleep tracking. Moving from the account page to
        // Activities leads to a second session, so the wait is for a sync count of 2.
        SignedInWatch.pickMenuItem(home, R.id.application_menu_account);
        session.web.editWebSettings(session.serial, MessageNano.toByteArray(settings(null, true)));
        SignedInWatch.pickMenuItem(home, R.id.application_menu_activities);
        session.awaitSyncs(2, 20000);

        Settingsprotobufs.SettingsV1.System system = session.watch.getSettings().system;
        // The second sync has to use a PUT and end with both flags true. It must also leave the
        // watch's settings byte-identical to what the web stores.
        assertTrue(session.watch.getRestRequests().contains("PUT /api/v1/settings"));
        assertTrue(system.allDayHrEnabled && system.sleepTrackingEnabled);
        assertArrayEquals(MessageNano.toByteArray(session.watch.getSettings()),
                MessageNano.toByteArray(Settingsprotobufs.SettingsV1.parseFrom(session.web.settings(session.serial))));
    }

    // A null argument leaves that field and its has-flag at their defaults. For example,
    // settings(true, null) sets allDayHrEnabled and hasAllDayHrEnabled to true and leaves both
    // sleep-tracking fields untouched.
    private static Settingsprotobufs.SettingsV1 settings(Boolean allDayHeartRate, Boolean sleepTracking) {
        Settingsprotobufs.SettingsV1 settings = new Settingsprotobufs.SettingsV1();
        settings.system = new Settingsprotobufs.SettingsV1.System();
        if (allDayHeartRate != null) {
            settings.system.allDayHrEnabled = allDayHeartRate;
            settings.system.hasAllDayHrEnabled = true;
        }
        if (sleepTracking != null) {
            settings.system.sleepTrackingEnabled = sleepTracking;
            settings.system.hasSleepTrackingEnabled = true;
        }
        return settings;
    }
}
