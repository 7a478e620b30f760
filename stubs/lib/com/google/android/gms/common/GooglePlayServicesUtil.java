// Stand-in for Google Play services (not served): reports Play services as missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Fixed result; the real call checks the device.
        return ConnectionResult.SERVICE_MISSING;
    }
}
