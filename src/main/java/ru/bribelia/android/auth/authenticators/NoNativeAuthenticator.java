/*
 * Authenticator for services without a native flow. Starting login reports the start and then
 * opens web login at the preference's fallbackUrl.
 */
package ru.bribelia.android.auth.authenticators;

import android.app.Activity;

/**
 * авторизатор без нативного случая, в котором срабатывает веб-авторизация
 */
public class NoNativeAuthenticator extends AbstractAuthenticator  {

    public static final String TAG = "auth.authenticator.NoNativeAuthenticator";
    private static final String NAME = "WebView";

    public NoNativeAuthenticator(Activity activity, Preference preference, IAuthenticatorController controller) {
        super(activity, preference, controller);
    }

    @Override
    public void startAuth() {
        super.startAuth();
        // Runs after super.startAuth(), so onAuthStart has fired and isSelected is true before the
        // web fragment is requested.
        showWebAuthorization();
    }


    @Override
    public String getName() {
        return NAME;
    }
}
