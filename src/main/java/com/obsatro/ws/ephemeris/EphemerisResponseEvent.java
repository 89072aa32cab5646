package com.obsatro.ws.ephemeris;

import com.obsatro.http.HttpResponseEvent;

/**
 * Response to an ephemeris download; the body is the binary ephemeris file for the watch.
 */
public class EphemerisResponseEvent extends HttpResponseEvent {
}
