/*
 * Turns each connectivity broadcast into the current NetworkState and posts it as a sticky
 * EventBus event, but only when it differs from the sticky state already held.
 */
package com.obsatro.util.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;

/**
 * Turns connectivity broadcasts into a sticky NetworkState on EventBus, posted when it changes.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final NetworkState state = NetworkUtil.getNetworkState(context);
        // Enum constants compare by identity. Before any state is posted the lookup gives null, so
        // the first broadcast always posts.
        if (state != EventBus.getDefault().getStickyEvent(NetworkState.class)) {
            Logger.info(TAG, "Network state " + state.name());
            EventBus.getDefault().postSticky(state);
        }
    }
}
