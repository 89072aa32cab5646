/*
 * Reports whether the device counts as a tablet from the screen's smallest width in dp, which does
 * not change when the screen rotates.
 */
package com.obsatro.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device properties.
 */
public final class DeviceUtil {

    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private DeviceUtil() {
    }

    public static boolean isTabletDevice(final Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }
}
