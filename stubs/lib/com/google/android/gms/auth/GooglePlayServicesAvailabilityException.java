// Stand-in for Google Play services auth (not served).
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message) {
        // Carries no intent, unlike the real exception.
        super(message, null);
    }
}
