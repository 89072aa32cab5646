package com.obsatro.mysports.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Geometry on map coordinates.
 */
public final class LatLongUtil {

    /** Segments of a drawn curve; the curve has one point more. */
    private static final int CURVE_SEGMENTS = 20;

    private LatLongUtil() {
    }

    /**
     * Points of a quadratic Bézier curve from start to end, for drawing a shot as a polyline. The
     * control point sits on the perpendicular through the midpoint, arcHeight times the distance
     * between the ends away from it, on the left of the direction of travel when left is true and
     * on the right otherwise. arcHeight 0 gives evenly spaced points on the straight line. The
     * first and last points are start and end.
     */
    public static ArrayList<LatLng> bezier(LatLng start, LatLng end, double arcHeight, boolean left) {
        double dLat = end.latitude - start.latitude;
        double dLng = end.longitude - start.longitude;
        double side = left ? 1 : -1;
        // With longitude as x and latitude as y, (-dLat, dLng) is the travel (dLng, dLat) turned left.
        double controlLat = start.latitude + dLat / 2 + side * arcHeight * dLng;
        double controlLng = start.longitude + dLng / 2 - side * arcHeight * dLat;

        ArrayList<LatLng> points = new ArrayList<LatLng>(CURVE_SEGMENTS + 1);
        for (int i = 0; i <= CURVE_SEGMENTS; i++) {
            double t = (double) i / CURVE_SEGMENTS;
            double a = (1 - t) * (1 - t);
            double b = 2 * (1 - t) * t;
            double c = t * t;
            points.add(new LatLng(a * start.latitude + b * controlLat + c * end.latitude,
                    a * start.longitude + b * controlLng + c * end.longitude));
        }
        return points;
    }
}
