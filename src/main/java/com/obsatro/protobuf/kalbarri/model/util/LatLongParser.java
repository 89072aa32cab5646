/*
 * Converts a protobuf LatLong, whose coordinates are integers scaled by 10^7, into an Android
 * Location.
 */
package com.obsatro.protobuf.kalbarri.model.util;

import android.location.Location;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent;

public class LatLongParser {
    private static final double GEO_COORDINATE_SCALE_FACTOR = Math.pow(10, 7);

    public static Location parse(Golfevent.GolfMsg.LatLong latLong) {
        Location location = null;
        // Returns null unless the message and both coordinates are present. Example: coord7Dp
        // 515000000 becomes 515000000 / 10^7 = 51.5 degrees.
        if (latLong != null && latLong.latitude != null) {

            Golfevent.GolfMsg.Coordinate coord = latLong.latitude;
            int latitude = coord.coord7Dp;

            if (latLong.longitude != null) {
                int longitude = latLong.longitude.coord7Dp;

                location = new Location("");
                location.setLongitude(longitude / GEO_COORDINATE_SCALE_FACTOR);
                location.setLatitude(latitude / GEO_COORDINATE_SCALE_FACTOR);
            }
        }
        return location;
    }
}
