package com.obsatro.util.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks.
 */
public final class NetworkUtil {

    /**
     * Network setting value: Wi-Fi or mobile data may be used.
     */
    public static final int CONNECTION_WIFI_OR_MOBILE = 1;

    /**
     * Network setting value: only Wi-Fi may be used.
     */
    public static final int CONNECTION_WIFI_ONLY = 2;

    private NetworkUtil() {
    }

    public static NetworkState getNetworkState(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkState.OFFLINE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.WIFI : NetworkState.MOBILE;
    }

    public static boolean checkConnectivity(final Context context) {
        return getNetworkState(context) != NetworkState.OFFLINE;
    }

    /**
     * @param preferredConnectionType CONNECTION_WIFI_OR_MOBILE or CONNECTION_WIFI_ONLY
     * @return whether the current connection may be used under that setting
     */
    public static boolean isUsableConnection(final Context context, final int preferredConnectionType) {
        final NetworkState state = getNetworkState(context);
        if (preferredConnectionType == CONNECTION_WIFI_ONLY) {
            return state == NetworkState.WIFI;
        }
        return state != NetworkState.OFFLINE;
    }
}
