package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;

/**
 * Response to linking a watch to the account; the body is a MySportsDeviceRegisteredResponse.
 */
public class RegisterDeviceEvent extends HttpResponseEvent {
}
