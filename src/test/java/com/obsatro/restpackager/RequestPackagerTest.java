/*
 * Checks how request classes are written as protobuf files for the watch, and how settings bytes
 * are framed. writeAndParse() has a request write its file, parses it back as an HttpMessage and
 * checks the resync framing before returning the inner Request. EndpointManager is a shared
 * singleton, so tearDown() destroys it after every test.
 */
package com.obsatro.restpackager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.io.Files;
import com.google.protobuf.nano.MessageNano;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.fitspecs.protobuf.http.nano.Httpmessage;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.restpackager.models.Endpoint;
import com.obsatro.restpackager.requests.ApiVersionRequest;
import com.obsatro.restpackager.requests.PatchSettingsRequest;

import org.junit.After;
import org.junit.Test;

import java.io.File;

public class RequestPackagerTest {

    @After
    public void tearDown() {
        // Without this, endpoints initialised in one test would remain visible to the next.
        EndpointManager.INSTANCE.destroy();
    }

    /**
     * Each file must hold exactly two wrappers: a resync packet with fixed sync word and message
     * type version, then the packet carrying the request.
     */
    private static Httpmessage.HttpMessage.Request writeAndParse(RequestPackager request) throws Exception {
        File file = File.createTempFile("request", ".bin");
        Httpmessage.HttpMessage message = Httpmessage.HttpMessage.parseFrom(
                Files.toByteArray(request.getProtoFile(file.getPath())));
        assertEquals(2, message.wrapper.length);
        Basicmessage.BasicMessage.ReSyncPacket reSync = message.wrapper[0].getReSyncPacket();
        assertEquals(0x1234DAEB, reSync.reSyncWord);
        assertEquals(0x00020100, reSync.messageTypeVersion);
        return message.wrapper[1].getPacket().contents.getRequest();
    }

    @Test
    public void apiVersionRequestFile() throws Exception {
        Httpmessage.HttpMessage.Request request = writeAndParse(new ApiVersionRequest());
        assertEquals(RequestPackager.REQUEST_METHOD_GET, request.method);
        assertEquals(RequestPackager.REQUEST_TYPE_API_VERSION, request.type);
        assertEquals("/api/version", request.url);
    }

    @Test
    public void patchSettingsRequestFileCarriesSettings() throws Exception {
        EndpointManager.INSTANCE.initialize(new Endpoint[] {new Endpoint(6, "/api/v1/settings")});
        Settingsprotobufs.SettingsV1 settings = new Settingsprotobufs.SettingsV1();
        settings.system = new Settingsprotobufs.SettingsV1.System();
        settings.system.secondsOffsetFromUtc = -18000;
        // The has flag is set with the value so the field is treated as present when the settings
        // are written.
        settings.system.hasSecondsOffsetFromUtc = true;

        // Written as BasicMessage with the contents as bytes; the watch reads it as HttpMessage.
        Httpmessage.HttpMessage.Request request = writeAndParse(new PatchSettingsRequest(settings));
        assertEquals(RequestPackager.REQUEST_METHOD_PATCH, request.method);
        assertEquals(RequestPackager.REQUEST_TYPE_V1_SETTINGS, request.type);
        assertEquals("/api/v1/settings", request.url);
        // The settings travel as an extension of the Request message.
        Settingsprotobufs.SettingsV1 sent = request.getExtension(Settingsprotobufs.SettingsV1.request);
        assertEquals(-18000, sent.system.secondsOffsetFromUtc);
    }

    @Test
    public void watchSettingsAreWrappedAsBasicMessage() throws Exception {
        byte[] settings = {8, 1, 24, 1};
        Basicmessage.BasicMessage message = Basicmessage.BasicMessage.parseFrom(
                MessageNano.toByteArray(RestHandler.wrapSettings(settings)));
        assertEquals(0x1234DAEB, message.wrapper[0].getReSyncPacket().reSyncWord);
        assertArrayEquals(settings, message.wrapper[1].getPacket().contents);
    }
}
