/*
 * Stand-in for the Google Maps Android API class of the same name (play-services-maps), which
 * shows no map and never calls back under Robolectric. It only keeps what it is given, so tests
 * can read it. Holds just the members the app calls.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A platform fragment with a blank view. getMapAsync hands its one GoogleMap to the callback on
 * the main thread, after the current message, as the real map does once it is ready.
 */
public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
