/*
 * Stand-in for the Google Maps Android API class of the same name (play-services-maps), which
 * shows no map and never calls back under Robolectric. It only keeps what it is given, so tests
 * can read it. Holds just the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
