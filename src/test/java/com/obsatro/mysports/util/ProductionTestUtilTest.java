/*
 * Robolectric tests, with the watch's GATT and device classes shadowed, that drive a WatchSession.
 * Each test seeds the web service with workouts, opens the home screen, connects the watch, and
 * waits until the connection is idle and the activity list is filled. It then taps About to start
 * the production test. One test checks which workout is fetched and written to the watch, and the
 * other checks that a later sync removes it from the watch again.
 */
package com.obsatro.mysports.util;

import android.support.v4.app.Fragment;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.mysports.WatchSession;
import com.obsatro.mysports.gui.fragment.AboutFragment;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import de.greenrobot.event.EventBus;

import static com.obsatro.mysports.WatchSession.EMAIL;
import static com.obsatro.mysports.WatchSession.workout;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The hidden production test: three double clicks on the About background send the youngest
 * workout's file from the web service to the connected watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class ProductionTestUtilTest {

    @Test
    public void threeDoubleClicksOnAboutSendTheYoungestWorkoutToTheWatch() {
        WatchSession band = WatchSession.band();
        byte[] older = new byte[800];
        byte[] youngest = new byte[2500];
        // Seeded generators make both payloads repeatable and different, so the byte comparison
        // below can tell which workout reached the watch.
        new Random(8).nextBytes(older);
        new Random(9).nextBytes(youngest);
        band.web.addWorkout(EMAIL, workout(0, "2024-02-10T08:00:00+0000", 5000, 1800), older);
        // Only the id of the workout dated a month later is kept, because the request check below
        // expects that one.
        int id = band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), youngest);
        band.openHome();
        band.connectWatch();
        // Both conditions must hold before the taps, so the test starts on an idle connection with
        // five rows already in the activity list.
        StandInWatch.await(30000, () -> EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class)
                .newState == BleDevice.BleDeviceConnectionState.IDLE && band.activities().getAdapter().getItemCount() == 5);

        startProductionTest(band);
        StandInWatch.await(30000, () -> ShadowToast.getTextOfLatestToast().startsWith("SUCCESS!"));

        // The request for the younger workout's activity id must ask for the unique.ttbin format.
        assertEquals("unique.ttbin", band.web.received("/service/activity/" + id).get(0).query.get("format"));
        // The first file id in the watch's workout listing is taken as the one just sent.
        int sent = band.watch.listFiles(FileTransferType.WORKOUT.intValue()).get(0);
        // Byte equality with the younger payload shows the newer workout was written, not the
        // older one.
        assertArrayEquals(youngest, band.watch.getFile(FileTransferType.WORKOUT.intValue(), sent));
        assertEquals("SUCCESS!\nTest file uploaded to watch.\nPlease disconnect and reconnect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSyncAfterTheProductionTestTakesTheSentWorkoutFromTheWatch() {
        WatchSession band = WatchSession.band();
        byte[] data = new byte[1200];
        new Random(10).nextBytes(data);
        band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), data);
        band.openHome();
        band.connectWatch();
        StandInWatch.await(30000, () -> EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class)
                .newState == BleDevice.BleDeviceConnectionState.IDLE && band.activities().getAdapter().getItemCount() > 0);
        startProductionTest(band);
        int workouts = FileTransferType.WORKOUT.intValue();
        // Waits for both the success toast and a workout file on the watch, so the sync below has
        // a file to take.
        StandInWatch.await(30000, () -> ShadowToast.getTextOfLatestToast().startsWith("SUCCESS!") && !band.watch.listFiles(workouts).isEmpty());

        // Starting the watch handler again runs a sync with the watch, and the wait ends once its
        // workout listing is empty.
        band.home.startWatchHandler();
        StandInWatch.await(30000, () -> band.watch.listFiles(workouts).isEmpty());

        assertEquals(0, band.watch.listFiles(workouts).size());
    }

    /** Opens About and taps it six times, which starts the production test. */
    private static void startProductionTest(WatchSession band) {
        band.menu(R.id.application_menu_about);
        Fragment about = null;
        // Keeps the last AboutFragment among the manager's fragments.
        for (Fragment fragment : band.home.getSupportFragmentManager().getFragments()) {
            about = fragment instanceof AboutFragment ? fragment : about;
        }
        // The clicks go to the fragment's root view, the About background, one right after another
        // with no wait between them.
        for (int click = 0; click < 6; click++) {
            about.getView().performClick();
        }
    }
}
