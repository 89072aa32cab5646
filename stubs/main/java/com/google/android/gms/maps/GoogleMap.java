/*
 * Stand-in for the Google Maps Android API class of the same name (play-services-maps), which
 * shows no map and never calls back under Robolectric. It only keeps what it is given, so tests
 * can read it. Holds just the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers and polylines added since the last clear(), and every camera move.
 */
public final class GoogleMap {

    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    private final List<CameraUpdate> mCameraUpdates = new ArrayList<CameraUpdate>();

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraUpdates.add(update);
    }

    /**
     * Removes the markers and polylines; the camera moves stay.
     */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    public List<CameraUpdate> getCameraUpdates() {
        return mCameraUpdates;
    }
}
