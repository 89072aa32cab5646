/*
 * Checks that ApiVersionResponse reads a watch reply framed as a resync packet followed by a
 * response packet. watchReply() builds such replies and is also used by SettingsResponseTest.
 * apiVersionResponse() supplies a 200 status with an ApiVersion extension. Fields left unset are
 * expected to come back as -1, 0 or FirmwareBuild.EMPTY_STRING.
 */
package com.obsatro.restpackager.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.nano.MessageNano;
import com.obsatro.fitspecs.protobuf.http.nano.Apiversion;
import com.obsatro.fitspecs.protobuf.http.nano.Httpmessage;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.fitspecs.protobuf.sport.nano.Sportcommon;
import com.obsatro.restpackager.models.FirmwareBuild;

import org.junit.Test;

public class ApiVersionResponseTest {

    /** A reply as the watch frames it: resync packet, then the response packet. */
    static byte[] watchReply(Httpmessage.HttpMessage.Response response, boolean withReSync) {
        Httpmessage.HttpMessage message = new Httpmessage.HttpMessage();
        Httpmessage.HttpMessage.PacketWrapper reSync = new Httpmessage.HttpMessage.PacketWrapper();
        reSync.setReSyncPacket(new Basicmessage.BasicMessage.ReSyncPacket());
        Httpmessage.HttpMessage.PacketWrapper wrapper = new Httpmessage.HttpMessage.PacketWrapper();
        wrapper.setPacket(new Httpmessage.HttpMessage.Packet());
        wrapper.getPacket().contents = new Httpmessage.HttpMessage.Contents();
        wrapper.getPacket().contents.setResponse(response);
        message.wrapper = withReSync ? new Httpmessage.HttpMessage.PacketWrapper[] {reSync, wrapper}
                : new Httpmessage.HttpMessage.PacketWrapper[] {wrapper};
        return MessageNano.toByteArray(message);
    }

    private static Httpmessage.HttpMessage.Response apiVersionResponse() {
        Apiversion.ApiVersion apiVersion = new Apiversion.ApiVersion();
        apiVersion.deviceInfo = new Sportcommon.DeviceInfo();
        apiVersion.deviceInfo.serialNumber = "HA1234B5678";
        apiVersion.deviceInfo.firmwareVer = new Sportcommon.FirmwareVer();
        apiVersion.deviceInfo.firmwareVer.major = 1;
        // Marking minor as present while leaving it 0 makes getMinor return 0, whereas the unset
        // patch and product id come back as -1.
        apiVersion.deviceInfo.firmwareVer.hasMinor = true;
        apiVersion.deviceInfo.firmwareVer.build = new Sportcommon.FirmwareBuild();
        apiVersion.deviceInfo.firmwareVer.build.buildNumber = 412;
        apiVersion.api = new Apiversion.ApiVersion.Api();
        apiVersion.api.version = 2;
        apiVersion.api.endpoints = new Apiversion.ApiVersion.Api.Endpoint[] {
                new Apiversion.ApiVersion.Api.Endpoint(), new Apiversion.ApiVersion.Api.Endpoint()};
        // Types 6 and 10 get paths; type 7 is left out so that a lookup of it returns null.
        apiVersion.api.endpoints[0].endpointType = 6;
        apiVersion.api.endpoints[0].endpoint = "/api/v1/settings";
        apiVersion.api.endpoints[1].endpointType = 10;
        apiVersion.api.endpoints[1].endpoint = "/api/v1/activitytracking";

        Httpmessage.HttpMessage.Response response = new Httpmessage.HttpMessage.Response();
        response.status = 200;
        response.setExtension(Apiversion.ApiVersion.response, apiVersion);
        return response;
    }

    @Test
    public void parsesWatchApiVersion() throws Exception {
        ApiVersionResponse parsed = new ApiVersionResponse(watchReply(apiVersionResponse(), true));

        assertEquals(200, parsed.getResponseCode());
        assertEquals(2, parsed.getApi().getVersion());
        assertEquals("/api/v1/settings", parsed.getApi().getEndpointForType(6));
        assertEquals("/api/v1/activitytracking", parsed.getApi().getEndpointForType(10));
        assertNull(parsed.getApi().getEndpointForType(7));
        assertEquals("HA1234B5678", parsed.getDeviceInformation().getSerialNumber());
        assertEquals(-1, parsed.getDeviceInformation().getProductId());
        assertEquals(1, parsed.getDeviceInformation().getFirmwareVersion().getMajor());
        assertEquals(0, parsed.getDeviceInformation().getFirmwareVersion().getMinor());
        assertEquals(-1, parsed.getDeviceInformation().getFirmwareVersion().getPatch());
        FirmwareBuild build = parsed.getDeviceInformation().getFirmwareVersion().getFirmwareBuild();
        assertEquals(412, build.getBuildNumber());
        assertEquals(FirmwareBuild.EMPTY_STRING, build.getChangeSet());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsReplyWithoutReSyncPacket() throws Exception {
        new ApiVersionResponse(watchReply(apiVersionResponse(), false));
    }
}
