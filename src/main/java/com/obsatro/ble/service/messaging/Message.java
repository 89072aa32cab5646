package com.obsatro.ble.service.messaging;

/**
 * One GATT operation queued by {@link MessageProxy}; equal messages acknowledge each other.
 */
public abstract class Message {

    public abstract void execute();
}
