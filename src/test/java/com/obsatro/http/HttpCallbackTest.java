/*
 * Checks that HttpCallback judges a response by its body as well as its status: a 200 response
 * whose body ends early must leave the event marked FAILED and unsuccessful.
 */
package com.obsatro.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class HttpCallbackTest {

    @Test
    public void aSuccessfulResponseWhoseBodyBreaksOffIsPostedAsFailed() throws Exception {
        // An empty anonymous subclass is enough, because the test reads only the state that
        // HttpCallback sets on it.
        HttpResponseEvent event = new HttpResponseEvent() {
        };
        // The connection drops after 4 of the 100 announced bytes.
        Response response = new Response.Builder()
                .request(new Request.Builder().url("https://localhost/service/goals").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), 100, new Buffer().writeUtf8("{\"go")))
                .build();

        // onResponse is called directly, with no real call or network, so the outcome depends only
        // on reading the truncated body.
        new HttpCallback(event).onResponse(response);
        assertFalse(event.isSuccessful());
        assertEquals(HttpResponseEvent.ResponseState.FAILED, event.getResponseState());
    }
}
