package com.obsatro.http;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Response;
import com.obsatro.util.Logger;

import java.io.IOException;

/**
 * Base class for async response events.
 * When a user performs an async request it will eventually result in an event.
 * The contents of the response and the state of the response can be retrieved from the event.
 */
public abstract class HttpResponseEvent {

    /**
     * The possible HTTP response states.
     */
    public static enum ResponseState {
        /**
         * SUCCESS is a 2xx response, ERROR a response with any other code, FAILED no response at
         * all or a body that could not be read, so FAILED events carry no body.
         */
        SUCCESS, ERROR, FAILED
    }

    /**
     * The HTTP response.
     */
    private Response mResponse;

    /**
     * The state of the HTTP response.
     */
    private ResponseState mResponseState;

    /**
     * The body of the response.
     */
    private byte[] mBody;

    /**
     * The empty constructor.
     */
    public HttpResponseEvent() {
    }

    /**
     * Gets the response state of the event.
     *
     * @return The state of the HTTP response.
     */
    public ResponseState getResponseState() {
        return mResponseState;
    }

    /**
     * Sets the ResponseState of the HTTP response.
     *
     * @param responseState The state of the HTTP response.
     */
    public void setResponseState(final ResponseState responseState) {
        mResponseState = responseState;
    }

    /**
     * Gets the headers of the HTTP response.
     *
     * @return The header list.
     */
    public Headers getHeaders() {
        // Valid only after setResponse; a FAILED event has no response to read headers from.
        return mResponse.headers();
    }

    /**
     * Sets the HTTP response.
     *
     * @param response The HTTP response.
     */
    public void setResponse(final Response response) {
        mResponse = response;
        try {
            // bytes() reads the whole body into memory and closes it, so the body can be consumed
            // only here; later reads must go through mBody.
            mBody = response.body().bytes();
        } catch (final IOException e) {
            Logger.error(getClass().getSimpleName(), "Couldn't get body bytes from response");
            Logger.exception(e);
            // A body that could not be read is reported as absent: getBodyString returns null and
            // toString prints noBody. The response failed, whatever its code.
            mBody = null;
            mResponseState = ResponseState.FAILED;
        }
    }

    /**
     * Gets the body of the response as a string.
     *
     * @return The body of the response as a string.
     */
    public String getBodyString() {
        // Decodes with the platform default charset, whatever charset the response declares.
        return mBody != null ? new String(mBody) : null;
    }

    /**
     * Gets the body of the response as a byte array.
     *
     * @return The body of the response as a byte array.
     */
    public byte[] getBodyBytes() {
        return mBody;
    }

    /**
     * Gets the response code as an integer.
     *
     * @return The response code.
     */
    public int getResponseCode() {
        // -1 stands for no response, as on a FAILED event.
        return mResponse != null ? mResponse.code() : -1;
    }

    /**
     * Gets the message associated with the response code as a string.
     *
     * @return The response code message.
     */
    public String getResponseMessage() {
        // Never null; empty when there is no response or message.
        return (mResponse != null && mResponse.message() != null) ? mResponse.message() : "";
    }

    @Override
    public String toString() {
        String text = getClass().getSimpleName() + "(";
        // Parts are joined as is, e.g. "SomeEvent(state=SUCCESScode=200,msg=OKbodySize=512)".
        text = text + "state=" + getResponseState();
        if (mResponse != null) {
            text = text + "code=" + getResponseCode() + ",msg=" + getResponseMessage();
        }
        if (mBody != null) {
            text = text + "bodySize=" + mBody.length;
        } else {
            text = text + "noBody";
        }
        text = text + ")";
        return text;
    }

    /**
     * Returns whether the response is successful.
     *
     * @return True if the response is successfull, false otherwise.
     */
    public boolean isSuccessful() {
        return mResponseState == ResponseState.SUCCESS;
    }

}
