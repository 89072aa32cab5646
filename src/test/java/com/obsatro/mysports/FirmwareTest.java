package com.obsatro.mysports;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.google.common.primitives.Bytes;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.firmware.FirmwareHandler;
import com.obsatro.ble.firmware.events.BeginUpdateEvent;
import com.obsatro.ble.firmware.events.FirmwareCleanupCompletedEvent;
import com.obsatro.ble.firmware.events.FirmwareLowBatteryEvent;
import com.obsatro.ble.firmware.events.UpdateReadyEvent;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware updates: the notice of a newer version and its transfer to a band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class FirmwareTest {


    private static final int CHUNK = FileTransferType.FIRMWARE_CHUNK.intValue();
    // File number under which the bridgehead is expected on the watch.
    private static final int BRIDGEHEAD = 240;

    private static Map<String, byte[]> firmwareFiles(byte[] f0, byte[] bridgehead) {
        // Insertion order keeps F0 ahead of the bridgehead in the served set.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(FirmwareHandler.FILE_F0, f0);
        files.put(FirmwareHandler.FILE_BRIDGEHEAD, bridgehead);
        return files;
    }

    @Test
    public void aNewerFirmwareShowsTheUpdateNoticeThatOpensTheReleaseNotes() {
        SignedInWatch session = SignedInWatch.sportsWatch();
        // product id: hardware revision 2005 least significant byte first
        session.web.setFirmware("D5070000", "1.9.0", firmwareFiles(new byte[9000], new byte[10]));
        session.restart();
        HomeActivity home = session.openHome();
        View notice = home.findViewById(R.id.firmware_available_container);
        // Waits up to 10 s for the notice about the newer 1.9.0 firmware to appear.
        AppHarness.waitFor(() -> notice.getVisibility() == View.VISIBLE, 10000);

        notice.performClick();
        // Runs pending main-thread work so the dialog opened by the click is attached before it is
        // looked up by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        AppHarness.findByText(dialog.getDialog().getWindow().getDecorView(), home.getString(R.string.firmware_update_whats_new))
                .performClick();

        Intent notes;
        // Other activities may have been started earlier, so started intents are popped in order
        // until the ACTION_VIEW one for the notes.
        do {
            notes = shadowOf(session.app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(notes.getAction()));
        assertTrue(notes.getDataString(), notes.getDataString().startsWith(session.web.baseUrl() + "/webapp/release_notes/D5070000"));
    }

    /** The band's update events, in the order they were posted. */
    public static class UpdateEvents {
        /**
         * A copy-on-write list, because events may be added from another thread while the test
         * reads the list.
         */
        final List<String> posted = new CopyOnWriteArrayList<>();

        public void onEvent(UpdateReadyEvent event) {
            posted.add("ready");
        }

        public void onEvent(BeginUpdateEvent event) {
            posted.add("begin");
        }
    }

    /** A band (hardware 3002, software 1.8.42) with a workout to sync, and firmware 2.3.0 for it on the web. */
    private static SignedInWatch bandWithNewerFirmwareOnTheWeb(byte[] f0, byte[] bridgehead) {
        SignedInWatch session = SignedInWatch.band();
        session.web.setFirmware("BA0B0000", "2.3.0", firmwareFiles(f0, bridgehead));
        // The workout gives the band's sync a file to transfer.
        session.watch.putFile(FileTransferType.WORKOUT.intValue(), 1, new byte[3000]);
        return session.restart();
    }

    @Test
    public void aNewerFirmwareFromTheWebReachesTheBandChunkByChunkAndTheBandRestartsWithTheBridgehead() {
        // 8 * 1024 + 100 = 8292 bytes, which the test expects split into exactly two chunk files,
        // numbered 0 and 1, whose concatenation gives back f0.
        byte[] f0 = new byte[8 * 1024 + 100];
        new Random(11).nextBytes(f0);
        byte[] bridgehead = {1, 2, 3, 4, 5};
        SignedInWatch session = bandWithNewerFirmwareOnTheWeb(f0, bridgehead);
        UpdateEvents events = new UpdateEvents();
        EventBus.getDefault().register(events);
        session.openHome();
        session.inRange();

        // All checks below wait for the RESET_DEVICE request, for up to 300 s.
        StandInWatch.await(300000, () -> session.watch.getUpdateRequests().contains("RESET_DEVICE"));

        // F0 must be downloaded from the web exactly once.
        assertEquals(1, session.web.received("/service/firmware/BA0B0000/" + FirmwareHandler.FILE_F0).size());
        assertEquals(Arrays.asList(0, 1), session.watch.listFiles(CHUNK));
        assertArrayEquals(f0, Bytes.concat(session.watch.getFile(CHUNK, 0), session.watch.getFile(CHUNK, 1)));
        assertArrayEquals(bridgehead, session.watch.getFile(FileTransferType.BRIDGEHEAD.intValue(), BRIDGEHEAD));
        // The ready event must be posted before the begin event.
        assertEquals(Arrays.asList("ready", "begin"), events.posted);
    }

    // Records that a FirmwareCleanupCompletedEvent arrived; the flag is volatile so the polling
    // await sees it.
    public static class Cleanup {
        volatile boolean completed;

        public void onEvent(FirmwareCleanupCompletedEvent event) {
            completed = true;
        }
    }

    @Test
    public void aBandThatLostTheChunksSentEarlierIsCleanedUpInsteadOfRestartedWithTheBridgehead() {
        SignedInWatch session = bandWithNewerFirmwareOnTheWeb(new byte[8 * 1024 + 100], new byte[]{1});
        // an earlier session sent both chunks, which the band no longer holds
        BleSharedPreferences.setCleanupForCurrentWatch(false);
        BleSharedPreferences.setRecentlyTransferredChunkNumber(1);
        Cleanup cleanup = new Cleanup();
        EventBus.getDefault().register(cleanup);
        session.openHome();
        session.inRange();

        // Either outcome ends the wait, so a wrong path fails quickly, and the assertion then
        // rules out the restart.
        StandInWatch.await(300000, () -> cleanup.completed || session.watch.getUpdateRequests().contains("RESET_DEVICE"));

        assertFalse(session.watch.getUpdateRequests().contains("RESET_DEVICE"));
    }

    // Records that a FirmwareLowBatteryEvent arrived; the flag is volatile for the same polling
    // reason as Cleanup.
    public static class LowBattery {
        volatile boolean reported;

        public void onEvent(FirmwareLowBatteryEvent event) {
            reported = true;
        }
    }

    @Test
    public void aLowBatteryKeepsTheFirmwareOnThePhone() throws Exception {
        SignedInWatch session = bandWithNewerFirmwareOnTheWeb(new byte[8 * 1024 + 100], new byte[]{1});
        // A battery level of 29 must be reported as too low for the update.
        session.watch.setBatteryLevel(29);
        LowBattery lowBattery = new LowBattery();
        EventBus.getDefault().register(lowBattery);
        session.openHome();
        session.inRange();
        // The bridgehead's place in the phone's firmware directory for this band's serial; its
        // appearance shows the firmware was fetched and kept on the phone.
        File bridgehead = new File(PathUtil.getFirmwareDirPath(session.app, session.serial), FirmwareHandler.FILE_BRIDGEHEAD);
        session.awaitSyncs(1, 60000);
        StandInWatch.await(30000, bridgehead::exists);

        assertTrue(lowBattery.reported);
        // Neither the chunks nor the bridgehead may reach the band, and the band must not be
        // reset.
        assertTrue(session.watch.listFiles(CHUNK).isEmpty());
        assertTrue(session.watch.listFiles(FileTransferType.BRIDGEHEAD.intValue()).isEmpty());
        assertFalse(session.watch.getUpdateRequests().contains("RESET_DEVICE"));
    }
}
