/*
 * Computes distances in meters between two latitude/longitude points. One method uses a spherical
 * chord-and-arcsine formula that accepts degrees or integer microdegrees, and another delegates to
 * the Android Location API.
 */
package ru.bribelia.android.global.helper;

import android.location.Location;

public class GisHelper {
    public static double DistanceLatLon(int lat1, int lon1, int lat2, int lon2) {
        // Integer inputs are microdegrees; for example, 55750000 becomes 55.75 degrees.
        return DistanceLatLon(lat1 / 1E6, lon1 / 1E6, lat2 / 1E6, lon2 / 1E6);
    }

    public static double DistanceLatLon(double lat1, double lon1, double lat2, double lon2) {

        // Degrees-to-radians factor; 1 / c converts the central angle back to degrees.
        double c = 0.0174532925199432957722222;
        double c00 = Cos(lat1 * c) * Cos(lon1 * c);
        double c01 = Cos(lat1 * c) * Math.sin(lon1 * c);
        double s0 = Math.sin(lat1 * c);
        double c10 = Cos(lat2 * c) * Cos(lon2 * c);
        double c11 = Cos(lat2 * c) * Math.sin(lon2 * c);
        double s1 = Math.sin(lat2 * c);
        // Half the straight-line chord between the two points as unit-sphere vectors, so 2 *
        // asin(z) is the central angle.
        double z = Math.sqrt((c00 - c10) * (c00 - c10) + (c01 - c11) * (c01 - c11) + (s0 - s1) * (s0 - s1)) / 2.0;
        // One degree is 60 arc-minutes of 1.852 km each. For example, (0, 0) to (0, 1) gives 1 *
        // 60 * 1.852 * 1000 = 111120 m.
        double distance = 2 * Math.asin(z) * (1 / c) * 60.0 * 1.852 * 1000;

        return distance;
    }

    public static double Cos(double x) {
        // Returns exactly 0 when x lies within 1e-15 of pi/2, which is 90 degrees latitude.
        return Math.abs(x - Math.PI / 2) < 0.000000000000001d ? 0 :
                Math.cos(x);
    }

    public static float getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        // The API writes the distance in meters into results[0], measured on the WGS84 ellipsoid,
        // so it can differ slightly from DistanceLatLon.
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }
}
