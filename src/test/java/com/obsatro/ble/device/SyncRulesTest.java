/*
 * Unit tests for two pieces of sync logic. The first walks SportsWatchTransferState2.next() from
 * START and checks the order of the steps and where the side states lead, and it also checks that
 * IDLE is a fixed point in both state enums. The second uses RestHandler's per-serial settings
 * files and shows that a saved web settings file is handed out once, that the latest save replaces
 * earlier ones, that the watch's settings are framed for upload and can be deleted once, and that
 * files of one serial are not returned for another.
 */
package com.obsatro.ble.device;

import android.content.Context;

import com.google.common.io.Files;
import com.obsatro.ble.device.SportsWatchHandler2.SportsWatchTransferState2;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.restpackager.RestHandler;
import com.obsatro.restpackager.exceptions.SettingsFileGetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The order of a sync session's steps and the hand-off of settings files between the watch, the
 * web and the next REST request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class SyncRulesTest {

    @Test
    public void aSessionRunsItsStepsInOrderAndTheSideFlowsEndIt() {
        List<SportsWatchTransferState2> steps = new ArrayList<>();
        // Every state is recorded, IDLE included, so the list ends with IDLE; the loop would not
        // end if the chain never reached IDLE.
        for (SportsWatchTransferState2 state = SportsWatchTransferState2.START; state != SportsWatchTransferState2.IDLE; ) {
            state = state.next();
            steps.add(state);
        }
        assertEquals(SportsWatchTransferState2.CANCEL_FIRMWARE, steps.get(0));
        assertEquals(Arrays.asList(SportsWatchTransferState2.SEND_FIRMWARE, SportsWatchTransferState2.IDLE),
                steps.subList(steps.size() - 2, steps.size()));
        // SEND_NOTIFICATIONS is off the main chain, yet leads straight to IDLE, so a
        // notifications-only session ends after that single step.
        assertFalse(steps.contains(SportsWatchTransferState2.SEND_NOTIFICATIONS));
        assertEquals(SportsWatchTransferState2.IDLE, SportsWatchTransferState2.SEND_NOTIFICATIONS.next());
        // IDLE.next() returns IDLE in both enums, so stepping an idle machine has no effect.
        assertEquals(SportsWatchTransferState2.IDLE, SportsWatchTransferState2.IDLE.next());
        assertEquals(SettingSyncManager.SettingsSyncState.IDLE, SettingSyncManager.SettingsSyncState.IDLE.next());
    }

    @Test
    public void aSavedSettingsFileIsTakenOnceAndTheLatestSaveWins() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RestHandler.INSTANCE.savePatchWebSettings(context, new byte[]{1}, "SN1");
        RestHandler.INSTANCE.savePatchWebSettings(context, new byte[]{2}, "SN1");
        // Two saves for SN1; getting the file returns the second payload, {2}.
        assertArrayEquals(new byte[]{2}, Files.toByteArray(RestHandler.INSTANCE.getPatchWebSettings(context, "SN1")));
        try {
            // The first get consumed the file, so a second get with nothing new saved throws
            // SettingsFileGetException.
            RestHandler.INSTANCE.getPatchWebSettings(context, "SN1");
            fail("taken twice");
        } catch (SettingsFileGetException expected) {
            // nothing new saved
        }

        // the watch's settings are uploaded to the web framed as a BasicMessage
        RestHandler.INSTANCE.saveWatchSettingsFile(context, new byte[]{8, 1}, "SN1");
        Basicmessage.BasicMessage upload = Basicmessage.BasicMessage.parseFrom(
                Files.toByteArray(RestHandler.INSTANCE.getWatchSettings(context, "SN1")));
        // The raw watch settings {8, 1} are found as the packet contents of the second wrapper in
        // the BasicMessage that is stored for upload.
        assertArrayEquals(new byte[]{8, 1}, upload.wrapper[1].getPacket().contents);
        assertTrue(RestHandler.INSTANCE.deleteWatchSettingsFile(context, "SN1"));
        // Deleting returns true while the file exists and false once it is gone.
        assertFalse(RestHandler.INSTANCE.deleteWatchSettingsFile(context, "SN1"));
        // settings of another watch are not another's
        RestHandler.INSTANCE.savePutWebSettings(context, new byte[]{3}, "SN2");
        try {
            // The put settings were saved for SN2 only, so asking for them under SN1 throws.
            RestHandler.INSTANCE.getPutWebSettings(context, "SN1");
            fail("another watch's settings");
        } catch (SettingsFileGetException expected) {
            // kept for SN2
        }
    }
}
