// Stand-in for Google Play services auth (not served).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The intent that lets the user fix the problem; may be null. */
    public Intent getIntent() {
        return mIntent;
    }
}
