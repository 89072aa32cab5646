package com.obsatro.ble.device.event;

/**
 * The watch's answer to a PIN sent through the comms setup service.
 */
public enum AuthTokenResponse {
    AUTH_TOKEN_VALID,
    AUTH_TOKEN_INVALID,
    AUTH_TOKEN_RECONNECT
}
