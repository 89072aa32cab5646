/*
 * Checks that SettingsResponse parses the SettingsV1 extension from a framed watch reply and keeps
 * that extension's serialised bytes. The reply comes from ApiVersionResponseTest.watchReply with a
 * resync packet.
 */
package com.obsatro.restpackager.responses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.MessageNano;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.fitspecs.protobuf.http.nano.Httpmessage;

import org.junit.Test;

public class SettingsResponseTest {

    @Test
    public void parsesWatchSettingsAndKeepsTheirBytes() throws Exception {
        Settingsprotobufs.SettingsV1 settings = new Settingsprotobufs.SettingsV1();
        settings.system = new Settingsprotobufs.SettingsV1.System();
        settings.system.allDayHrEnabled = true;
        settings.system.sleepTrackingEnabled = false;
        // A false value needs its has flag set to be treated as present; phone notifications are
        // left out entirely and come back not present.
        settings.system.hasSleepTrackingEnabled = true;
        settings.system.wristSide = 1;
        Httpmessage.HttpMessage.Response response = new Httpmessage.HttpMessage.Response();
        response.status = 200;
        response.setExtension(Settingsprotobufs.SettingsV1.response, settings);

        SettingsResponse parsed = new SettingsResponse(ApiVersionResponseTest.watchReply(response, true));

        Settingsprotobufs.SettingsV1.System system = parsed.getSettings().system;
        assertTrue(system.hasAllDayHrEnabled && system.allDayHrEnabled);
        assertTrue(system.hasSleepTrackingEnabled);
        assertFalse(system.sleepTrackingEnabled);
        assertFalse(system.hasPhoneNotificationsEnabled);
        assertEquals(1, system.wristSide);
        // The kept bytes equal the serialisation of the extension message alone, not of the whole
        // reply.
        assertArrayEquals(MessageNano.toByteArray(settings), parsed.getSettingData());
    }
}
