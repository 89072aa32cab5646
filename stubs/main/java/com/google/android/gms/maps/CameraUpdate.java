/*
 * Stand-in for the Google Maps Android API class of the same name (play-services-maps), which
 * shows no map and never calls back under Robolectric. It only keeps what it is given, so tests
 * can read it. Holds just the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move that fits the bounds into a width x height area with the given padding.
 */
public final class CameraUpdate {

    public final LatLngBounds bounds;
    public final int width;
    public final int height;
    public final int padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
