package com.obsatro.ble.device.event;

/**
 * Posted once the manifest step of a sync is over, whether or not a manifest was read.
 */
public class ManifestRetreivedFromDeviceEvent {
}
