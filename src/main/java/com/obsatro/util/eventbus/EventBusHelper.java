package com.obsatro.util.eventbus;

import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * EventBus registration that may be called repeatedly: an object is registered at most once and
 * unregistering an object that is not registered does nothing.
 */
public final class EventBusHelper {

    private static final String TAG = "EventBusHelper";

    private EventBusHelper() {
    }

    public static void registerSafe(final Object subscriber) {
        final EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(subscriber)) {
            try {
                eventBus.register(subscriber);
            } catch (EventBusException e) {
                Logger.error(TAG, "Not registered: " + e.getMessage());
            }
        }
    }

    /**
     * Registers and delivers the current sticky events the subscriber handles.
     */
    public static void registerStickySafe(final Object subscriber) {
        final EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(subscriber)) {
            try {
                eventBus.registerSticky(subscriber);
            } catch (EventBusException e) {
                Logger.error(TAG, "Not registered: " + e.getMessage());
            }
        }
    }

    public static void unregisterSafe(final Object subscriber) {
        final EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }
}
