// Stand-in for Google Play services auth (not served): Play services are never available, so no token is issued.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** Always fails with GooglePlayServicesAvailabilityException. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GooglePlayServicesAvailabilityException("Google Play services are not available");
    }
}
