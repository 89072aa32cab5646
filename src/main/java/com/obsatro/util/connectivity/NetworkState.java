package com.obsatro.util.connectivity;

/**
 * The kind of network the device is connected to, posted (sticky) on EventBus when it changes.
 */
public enum NetworkState {
    WIFI,
    MOBILE,
    OFFLINE
}
