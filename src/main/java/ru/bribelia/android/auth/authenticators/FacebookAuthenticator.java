/*
 * Names the Facebook sign-in option: the constructor passes the activity, preference and
 * controller straight to NoNativeAuthenticator, and getName returns the fixed display name
 * "Facebook".
 */
package ru.bribelia.android.auth.authenticators;

import android.app.Activity;

/**
 * авторизация для facebook; без Facebook SDK срабатывает веб-авторизация
 */
public class FacebookAuthenticator extends NoNativeAuthenticator {

    public static final String TAG = "auth.authenticator.FacebookAuthenticator";
    private static final String NAME = "Facebook";

    public FacebookAuthenticator(Activity activity, Preference preference, IAuthenticatorController controller) {
        super(activity, preference, controller);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
