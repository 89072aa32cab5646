package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;

/**
 * Response to a request for the signed in user; the body is the user JSON with its preferences.
 */
public class GetUserEvent extends HttpResponseEvent {
}
