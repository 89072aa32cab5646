/*
 * Checks how the app reacts to connectivity changes under Robolectric. connect() sets or clears
 * the active network on the shadow ConnectivityManager, broadcasts CONNECTIVITY_ACTION and runs
 * the main looper. After that, the receiver's NetworkState sticky event on the default EventBus
 * and NetworkUtil.isUsableConnection can be checked directly.
 */
package com.obsatro.util.connectivity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private void connect(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When disconnected there is no active network at all, so null is set instead of a
        // disconnected NetworkInfo.
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(manager).setActiveNetworkInfo(info);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so it must run before the sticky event is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void reportsWifiMobileAndOfflineAsNetworkState() {
        connect(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(NetworkState.WIFI, EventBus.getDefault().getStickyEvent(NetworkState.class));
        connect(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(NetworkState.MOBILE, EventBus.getDefault().getStickyEvent(NetworkState.class));
        // Only the null active network matters here; the type passed is ignored when connected is
        // false.
        connect(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(NetworkState.OFFLINE, EventBus.getDefault().getStickyEvent(NetworkState.class));
    }

    @Test
    public void wifiOnlySettingRefusesMobileData() {
        connect(ConnectivityManager.TYPE_MOBILE, true);
        // Mobile data is refused under the Wi-Fi-only setting but accepted when mobile is allowed.
        assertFalse(NetworkUtil.isUsableConnection(mContext, NetworkUtil.CONNECTION_WIFI_ONLY));
        assertTrue(NetworkUtil.isUsableConnection(mContext, NetworkUtil.CONNECTION_WIFI_OR_MOBILE));
        connect(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(NetworkUtil.isUsableConnection(mContext, NetworkUtil.CONNECTION_WIFI_ONLY));
    }
}
