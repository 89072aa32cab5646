/*
 * Picks the newest last-known location among the device's enabled location providers.
 */
package com.obsatro.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Location helpers.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * The most recent last-known fix of all enabled providers, or null when there is none.
     */
    public static Location getLastKnownLocation(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (locationManager != null) {
            // getProviders(true) lists only enabled providers. When two fixes have the same time,
            // the provider seen first is kept because the comparison is strict.
            for (String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        // Null when there is no location manager or when no enabled provider has a fix.
        return best;
    }
}
