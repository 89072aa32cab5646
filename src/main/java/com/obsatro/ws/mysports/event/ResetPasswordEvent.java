package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;

/**
 * Response to a password reset request.
 */
public class ResetPasswordEvent extends HttpResponseEvent {
}
