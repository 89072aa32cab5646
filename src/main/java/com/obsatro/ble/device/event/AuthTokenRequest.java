package com.obsatro.ble.device.event;

/**
 * Posted when a V2 watch asks for the 6-digit PIN shown on its screen.
 */
public class AuthTokenRequest {
}
