package com.obsatro.ws.mysports.event;

/**
 * Response to the scope check of the watch's credential: successful when the watch is registered
 * to the signed in user's account.
 */
public class IsMyDeviceEvent extends ScopeEvent {
}
