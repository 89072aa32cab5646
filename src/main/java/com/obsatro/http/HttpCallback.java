package com.obsatro.http;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * Shared implementation of the OkHttp Callback. It sends an event with the response when it receives it.
 */
public class HttpCallback implements Callback {

    /**
     * The logging tag for the class.
     */
    public static final String TAG = "HttpCallback";

    /**
     * The response event.
     */
    private final HttpResponseEvent mEvent;

    /**
     * The constructor.
     *
     * @param event The HttpResponseEvent provided by the caller.
     */
    public HttpCallback(final HttpResponseEvent event) {
        mEvent = event;
    }

    @Override
    public void onFailure(final Request request, final IOException e) {
        Logger.debug(TAG, "onFailure");
        Logger.exception(e);
        // With no event to post, a failure is only logged and no subscriber hears of it.
        if (mEvent != null) {
            mEvent.setResponseState(HttpResponseEvent.ResponseState.FAILED);
            EventBus.getDefault().post(mEvent);
        }
    }

    @Override
    public void onResponse(final Response response) throws IOException {
        if (mEvent != null) {
            // isSuccessful() is true only for codes 200 to 299; any other code still counts as a
            // received response and is posted as ERROR.
            if (response.isSuccessful()) {
                Logger.debug(TAG, "onResponse with success.");
                mEvent.setResponseState(HttpResponseEvent.ResponseState.SUCCESS);
            } else {
                Logger.debug(TAG, "onResponse with !success.");
                mEvent.setResponseState(HttpResponseEvent.ResponseState.ERROR);
            }
            // The state is set first so the event is complete when posted; setResponse reads the
            // whole body here, on the OkHttp callback thread, and turns the state to FAILED when
            // the body can't be read.
            mEvent.setResponse(response);
            EventBus.getDefault().post(mEvent);
        } else {
            Logger.debug(TAG, "onResponse with no event.");
        }
    }

}
