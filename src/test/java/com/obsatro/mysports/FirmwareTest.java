package com.obsatro.mysports;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.firmware.FirmwareHandler;
import com.obsatro.ble.firmware.events.FirmwareLowBatteryEvent;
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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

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
    private static final int BRIDGEHEAD = 240;

    private static Map<String, byte[]> firmwareFiles(byte[] f0, byte[] bridgehead) {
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
        AppHarness.waitFor(() -> notice.getVisibility() == View.VISIBLE, 10000);

        notice.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        AppHarness.findByText(dialog.getDialog().getWindow().getDecorView(), home.getString(R.string.firmware_update_whats_new))
                .performClick();

        Intent notes;
        do {
            notes = shadowOf(session.app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(notes.getAction()));
        assertTrue(notes.getDataString(), notes.getDataString().startsWith(session.web.baseUrl() + "/webapp/release_notes/D5070000"));
    }

    /** A band that holds the first chunk from an earlier session, and the files the app downloaded then. */
    private static SignedInWatch bandWithFirstChunk(byte[] f0, byte[] bridgehead) throws Exception {
        SignedInWatch session = SignedInWatch.band();
        File firmware = new File(PathUtil.getFirmwareDirPath(session.app, session.serial));
        firmware.mkdirs();
        Files.write(new File(firmware, FirmwareHandler.FILE_F0).toPath(), f0);
        Files.write(new File(firmware, FirmwareHandler.FILE_BRIDGEHEAD).toPath(), bridgehead);
        BleSharedPreferences.setCleanupForCurrentWatch(false);
        BleSharedPreferences.setRecentlyTransferredChunkNumber(0);
        session.watch.putFile(CHUNK, 0, Arrays.copyOf(f0, 8 * 1024));
        return session.restart();
    }

    @Test
    public void theFirmwareTransferGoesOnAndTheBandRestartsWithTheBridgehead() throws Exception {
        byte[] f0 = new byte[8 * 1024 + 100];
        new Random(11).nextBytes(f0);
        byte[] bridgehead = {1, 2, 3, 4, 5};
        SignedInWatch session = bandWithFirstChunk(f0, bridgehead);
        session.watch.setBatteryLevel(30);
        session.openHome();
        session.inRange();

        StandInWatch.await(30000, () -> session.watch.getUpdateRequests().contains("RESET_DEVICE"));

        assertEquals(Arrays.asList(0, 1), session.watch.listFiles(CHUNK));
        assertArrayEquals(Arrays.copyOfRange(f0, 8 * 1024, f0.length), session.watch.getFile(CHUNK, 1));
        assertArrayEquals(bridgehead, session.watch.getFile(FileTransferType.BRIDGEHEAD.intValue(), BRIDGEHEAD));
    }

    public static class LowBattery {
        volatile boolean reported;

        public void onEvent(FirmwareLowBatteryEvent event) {
            reported = true;
        }
    }

    @Test
    public void aLowBatteryKeepsTheFirmwareOnThePhone() throws Exception {
        byte[] f0 = new byte[8 * 1024 + 100];
        SignedInWatch session = bandWithFirstChunk(f0, new byte[]{1});
        session.watch.setBatteryLevel(29);
        LowBattery lowBattery = new LowBattery();
        EventBus.getDefault().register(lowBattery);
        session.openHome();
        session.inRange();
        session.awaitSyncs(1, 30000);

        assertTrue(lowBattery.reported);
        assertEquals(Collections.singletonList(0), session.watch.listFiles(CHUNK));
        assertTrue(session.watch.listFiles(FileTransferType.BRIDGEHEAD.intValue()).isEmpty());
        assertFalse(session.watch.getUpdateRequests().contains("RESET_DEVICE"));
    }
}
