/*
 * Parses a serialized HttpMessage and keeps the response carried in its second wrapper, the same
 * two-wrapper layout that RequestPackager.getHttpMessage builds for requests.
 */
package com.obsatro.restpackager;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.obsatro.fitspecs.protobuf.http.nano.Httpmessage;

public class GenericRestResponse {
	protected final Httpmessage.HttpMessage.Response mResponse;
	protected int mResponseCode = -1;

	public GenericRestResponse(byte[] data) throws InvalidProtocolBufferNanoException {
		Httpmessage.HttpMessage message = Httpmessage.HttpMessage.parseFrom(data);
		// Malformed bytes fail in parseFrom. Well-formed bytes without exactly two wrappers, or
		// without a response in wrapper[1], throw IllegalArgumentException, so a constructed
		// object always holds a response and its status.
		if(message.wrapper != null && message.wrapper.length == 2 && message.wrapper[1].getPacket() != null
				&& message.wrapper[1].getPacket().contents != null
				&& message.wrapper[1].getPacket().contents.getResponse() != null) {
			mResponse = message.wrapper[1].getPacket().contents.getResponse();
			mResponseCode = mResponse.status;
		} else {
			throw new IllegalArgumentException("Data is not a complete REST response.");
		}
	}

	public Httpmessage.HttpMessage.Response getResponse() {
		return mResponse;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
}
