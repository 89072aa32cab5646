/*
 * Abstract base for outgoing REST requests encoded as protobuf. It holds method, type and URL, and
 * getHttpMessage builds a two-wrapper HttpMessage with a resync packet first and the request
 * packet second. Subclasses supply the file name and the proto file, and getSimpleProtoFile
 * serializes the message with no header fields into an existing file. GenericRestResponse expects
 * the same two-wrapper layout when reading a reply.
 */
package com.obsatro.restpackager;

import com.google.common.io.Files;
import com.google.protobuf.nano.MessageNano;
import com.obsatro.fitspecs.protobuf.http.nano.Httpmessage;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.restpackager.exceptions.NoEndpointException;

import java.io.File;
import java.io.IOException;

public abstract class RequestPackager {

    /**
     * Method codes copied into Httpmessage.Request.method.
     */
    public static final int REQUEST_METHOD_UNKNOWN = 0;
    public static final int REQUEST_METHOD_GET = 1;
    public static final int REQUEST_METHOD_POST = 32;
    public static final int REQUEST_METHOD_PUT = 16;
    public static final int REQUEST_METHOD_PATCH = 48;

    /**
     * Type codes copied into Httpmessage.Request.type.
     */
    public static final int REQUEST_TYPE_UNKNOWN = 0;
    public static final int REQUEST_TYPE_API_VERSION = 150;
    public static final int REQUEST_TYPE_V1_FIRMWARE = 1000;
    public static final int REQUEST_TYPE_V1_LICENSE = 1001;
    public static final int REQUEST_TYPE_V1_SETTINGS = 1002;
    public static final int REQUEST_TYPE_V1_STEPCOUNTING = 1003;
    public static final int REQUEST_TYPE_V1_LIFEQ = 1004;
    public static final int REQUEST_TYPE_V1_PREFERENCES = 1005;
    public static final int REQUEST_TYPE_V1_ACTIVITYTRACKING = 1006;
    public static final int REQUEST_TYPE_EMPTY = 99;
    public static String TAG = "RequestPackager";
    protected String mRequestUrl;
    protected int mRequestMethod = REQUEST_METHOD_UNKNOWN;
    protected int mRequestType = REQUEST_TYPE_UNKNOWN;

    /**
     * The URL comes from getRequestUrl(), which a subclass may override to supply it; the base
     * version returns this same field, which is still null at this point.
     */
    protected RequestPackager(final int requestMethod, final int requestType) {
        mRequestMethod = requestMethod;
        mRequestType = requestType;
        mRequestUrl = getRequestUrl();
    }

    /**
     * A null or empty URL is rejected with NoEndpointException, so instances built through this
     * constructor always carry a URL.
     */
    public RequestPackager(final int requestMethod, final int requestType, final String requestUrl) throws NoEndpointException {
        mRequestMethod = requestMethod;
        mRequestType = requestType;
        if (requestUrl == null || requestUrl.isEmpty()) {
            throw new NoEndpointException();
        } else {
            mRequestUrl = requestUrl;
        }
    }

    /**
     * @return The request method as described by Httpmessage
     */
    public int getRequestMethod() {
        return mRequestMethod;
    }

    /**
     * @return The request url
     */
    public String getRequestUrl() {
        return mRequestUrl;
    }

    /**
     * @return A single line file name describing the request.
     */
    public abstract String getFileName();

    public abstract File getProtoFile(final String directoryPath) throws IOException;

    protected Httpmessage.HttpMessage getHttpMessage(final Httpmessage.HttpMessage.RequestHeaderField[] requestHeaderFields) {
        Httpmessage.HttpMessage httpMessage = new Httpmessage.HttpMessage();

        // Wrapper 0 holds the resync packet and wrapper 1 the request; GenericRestResponse checks
        // for exactly this two-element shape on replies.
        httpMessage.wrapper = new Httpmessage.HttpMessage.PacketWrapper[2];

        // prepare and fill in resync packet
        Basicmessage.BasicMessage.ReSyncPacket resyncPacket = new Basicmessage.BasicMessage.ReSyncPacket();
        resyncPacket.reSyncWord = 0x1234DAEB;
        resyncPacket.messageTypeVersion = getMessageTypeVersion(2, 1);
        httpMessage.wrapper[0] = new Httpmessage.HttpMessage.PacketWrapper();
        httpMessage.wrapper[0].setReSyncPacket(resyncPacket);

        // fill in packet
        httpMessage.wrapper[1] = new Httpmessage.HttpMessage.PacketWrapper();

        Httpmessage.HttpMessage.Packet packet = new Httpmessage.HttpMessage.Packet();
        packet.contents = new Httpmessage.HttpMessage.Contents();

        Httpmessage.HttpMessage.Request request = new Httpmessage.HttpMessage.Request();
        request.method = mRequestMethod;
        request.url = mRequestUrl;
        request.type = mRequestType;
        // Null or empty header arrays leave headerField at the generated message's default.
        if (requestHeaderFields != null && requestHeaderFields.length > 0) {
            request.headerField = requestHeaderFields;
        }

        packet.contents.setRequest(request);
        httpMessage.wrapper[1].setPacket(packet);

        return httpMessage;
    }

    /**
     * Packs type into bits 16 and up and version into bits 8–15, leaving the low byte zero; a
     * version of 256 or more would run into the type bits. Example: (2, 1) gives 131072 + 256 =
     * 131328, that is 0x00020100.
     */
    public static int getMessageTypeVersion(final int type, final int version) {
        final int sType = type << 16;
        final int sVersion = version << 8;
        return sType + sVersion;
    }

    /**
     * directoryPath must name an existing regular file, which is overwritten with the serialized
     * message; a directory or a missing path throws IOException.
     */
    protected File getSimpleProtoFile(final String directoryPath) throws IOException {
        final Httpmessage.HttpMessage httpMessage = getHttpMessage(null);
        final byte[] messageData = MessageNano.toByteArray(httpMessage);
        final File file = new File(directoryPath);
        if (file.exists() && file.isFile()) {
            Files.write(messageData, file);
        } else {
            throw new IOException("Given path is not a filepath or the file doesn't exist.");
        }
        return file;
    }
}
