/*
 * Builds settings upload messages with request type 1002, keeping the settings both parsed and
 * serialized so each message form uses the one it needs. getHttpMessage takes the base HTTP
 * message and attaches the parsed settings as an extension on its second wrapper's request.
 * getBasicMessage builds a standalone two-wrapper message: a resync header, then a packet whose
 * contents are the serialized request carrying the raw settings bytes. getProtoFile serializes the
 * basic message into an existing file.
 */
package com.obsatro.restpackager.requests;

import com.google.common.io.Files;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.fitspecs.protobuf.http.nano.Httpmessage;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.restpackager.exceptions.NoEndpointException;

import java.io.File;
import java.io.IOException;

public abstract class UploadSettingsRequest extends SettingsRequest {

	/**
	 * Both fields are filled by either constructor and describe the same settings.
	 */
	private Settingsprotobufs.SettingsV1 mSettingsV1;
	private byte[] mSettingsV1AsBytes;

	protected UploadSettingsRequest(int requestMethod, Settingsprotobufs.SettingsV1 settingsV1) throws NoEndpointException, InvalidProtocolBufferNanoException {
		super(requestMethod, 1002);
		mSettingsV1 = settingsV1;
		mSettingsV1AsBytes = MessageNano.toByteArray(settingsV1);
	}

	protected UploadSettingsRequest(int requestMethod, byte[] settingsV1AsBytes) throws NoEndpointException, InvalidProtocolBufferNanoException {
		super(requestMethod, 1002);
		mSettingsV1AsBytes = settingsV1AsBytes;
		// Parsing here makes malformed bytes fail at construction rather than when a message is
		// built.
		mSettingsV1 = Settingsprotobufs.SettingsV1.parseFrom(settingsV1AsBytes);
	}

	@Override
	protected Httpmessage.HttpMessage getHttpMessage(Httpmessage.HttpMessage.RequestHeaderField[] headerFieldMap) {
		Httpmessage.HttpMessage httpMessage;
		httpMessage = super.getHttpMessage(headerFieldMap);

		// Index 1 requires the base message to put the request packet in its second wrapper, the
		// same layout getBasicMessage builds.
		httpMessage.wrapper[1].getPacket().contents.getRequest()
				.setExtension(Settingsprotobufs.SettingsV1.request, mSettingsV1);

		return httpMessage;
	}

	protected Basicmessage.BasicMessage getBasicMessage(Httpmessage.HttpMessage.RequestHeaderField[] headerFieldMap) {
		final Basicmessage.BasicMessage basicMessage = new Basicmessage.BasicMessage();

		// Slot 0 holds the resync packet and slot 1 the data packet; both are filled below.
		basicMessage.wrapper = new Basicmessage.BasicMessage.PacketWrapper[2];

		final Basicmessage.BasicMessage.ReSyncPacket reSync = new Basicmessage.BasicMessage.ReSyncPacket();
		reSync.reSyncWord = 305453803;
		reSync.messageTypeVersion = getMessageTypeVersion(2, 1);

		basicMessage.wrapper[0] = new Basicmessage.BasicMessage.PacketWrapper();
		basicMessage.wrapper[0].setReSyncPacket(reSync);

		basicMessage.wrapper[1] = new Basicmessage.BasicMessage.PacketWrapper();
		final Basicmessage.BasicMessage.Packet packet = new Basicmessage.BasicMessage.Packet();

		final Httpmessage.HttpMessageContentsAsBytes.Contents contents = new Httpmessage.HttpMessageContentsAsBytes.Contents();
		final Httpmessage.HttpMessageContentsAsBytes.Request request = new Httpmessage.HttpMessageContentsAsBytes.Request();
		request.method = mRequestMethod;
		request.url = mRequestUrl;
		request.type = mRequestType;
		// A null or empty header array leaves headerField at its default; getProtoFile passes
		// null.
		if(headerFieldMap != null && headerFieldMap.length > 0) {
			request.headerField = headerFieldMap;
		}
		// The raw bytes are attached as given, so mSettingsV1 is not re-serialized here.
		request.setExtension(Settingsprotobufs.SettingsV1ContentsAsBytes.request, mSettingsV1AsBytes);
		contents.setRequest(request);
		// Contents go into the packet as serialized bytes, whereas getHttpMessage works on a
		// nested contents message.
		packet.contents = MessageNano.toByteArray(contents);
		basicMessage.wrapper[1].setPacket(packet);
		return basicMessage;
	}

	@Override
	public File getProtoFile(String fileLocation) throws IOException {
		final byte[] messageData = MessageNano.toByteArray(getBasicMessage(null));
		
		final File file = new File(fileLocation);
		// Only an existing regular file is accepted; a missing one is not created.
		if(!file.exists() || !file.isFile()) {
			throw new IOException("Given path is not a filepath or the file doesn't exist.");
		}
		// Guava's Files.write replaces whatever the file held before.
		Files.write(messageData, file);
		return file;
	}

}
