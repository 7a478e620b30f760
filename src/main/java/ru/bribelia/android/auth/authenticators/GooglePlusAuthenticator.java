/*
 * Google sign-in with web login as the fallback. startAuth checks that Google Play services are
 * available; if they are not, it opens web login, and otherwise it builds and connects a
 * GoogleApiClient with the Plus API. Once connected, it fetches an access token for the account
 * and HTML-encodes it. It then exchanges the token for a session with this object as the callback,
 * so the base onSuccess and onFail report the outcome. Resolvable errors launch a system activity
 * under REQUEST_CODE_RESOLVE_ERROR, and its result either retries the connection or schedules web
 * login for the next resume().
 */
package ru.bribelia.android.auth.authenticators;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import ru.bribelia.android.auth.AuthorizationProvider;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;

/**
 * авторизация для google plus
 */
public class GooglePlusAuthenticator extends AbstractAuthenticator implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "auth.authenticator.GooglePlusAuthenticator";
    private static final String NAME = "Google Plus";
    /**
     * Scope requested when fetching the access token.
     */
    private static String SCOPE_LOGIN = "https://www.googleapis.com/auth/plus.login";

    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code shared by connection resolution and recoverable token errors, matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_RESOLVE_ERROR = 31337;
    /**
     * Set in onActivityResult when a resolution does not succeed. resume() then opens web login
     * and clears the flag.
     */
    private boolean mShowWebAuthOnResume = false;

    public GooglePlusAuthenticator(Activity activity, Preference preference, IAuthenticatorController controller) {
        super(activity, preference, controller);
    }

    @Override
    public void start() {
        if (isSelected() && mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            }
        }
    }

    @Override
    public void stop() {
        // Disconnects only while this authenticator's login is in progress.
        if (mGoogleApiClient != null && isSelected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void resume() {
        if (mShowWebAuthOnResume) {
            showWebAuthorization();
            // Cleared after use so web login opens only once per failed resolution.
            mShowWebAuthOnResume = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RESOLVE_ERROR:
                // Retries the connection only on RESULT_OK and when the client is neither
                // connected nor connecting. The client already exists here because startAuth
                // creates it before any resolution can start. A cancelled or failed resolution
                // falls back to web login.
                if (resultCode == Activity.RESULT_OK
                        && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                } else {
                    mShowWebAuthOnResume = true;
                }
                break;

        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Account name of the connected client, used to request the token.
        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
        AuthorizationProvider.getInstance().getTokenForGooglePlus(getActivity(), accountName,
                SCOPE_LOGIN, new IQueryCallback() {
            @Override
            public void onSuccess(RequestResult<?> requestResult, Object o) {
                String token = (String) o;

                // With a null token nothing is reported, and isSelected stays true.
                if (token != null) {
                    // Encodes HTML special characters before the session request, so "&" becomes
                    // "&amp;".
                    token = TextUtils.htmlEncode(token);
                    requestBribeliaIdSession(token);
                }
            }

            @Override
            public void onFail(RequestResult<?> requestResult, Exception e) {
                e.printStackTrace();
                // Order matters: GooglePlayServicesAvailabilityException is a subclass of
                // UserRecoverableAuthException, and both extend GoogleAuthException, so the most
                // specific check must come first.
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    showWebAuthorization();

                } else if (e instanceof UserRecoverableAuthException) {
                    // Launches the recovery activity the exception supplies. Its result comes back
                    // through onActivityResult with the same request code.
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    getActivity().startActivityForResult(intent, REQUEST_CODE_RESOLVE_ERROR);
                } else if (e instanceof GoogleAuthException) {
                    showWebAuthorization();
                } else {
                    // Any other exception goes to the outer onFail, which reports the ApiResult
                    // error or the generic message.
                    GooglePlusAuthenticator.this.onFail(requestResult, e);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void unhandleStatus(RequestResult<?> requestResult, int i) {
                // A status the request layer did not handle falls back to web login rather than
                // reporting a failure.
                GooglePlusAuthenticator.this.showWebAuthorization();
            }

            @Override
            public Looper getLooper() {
                return null;
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void startAuth() {
        super.startAuth();

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        // если нет Google Play, то переходим на веб-авторизацию
        if (resultCode != ConnectionResult.SUCCESS) {
             showWebAuthorization();
        } else {
            // A new client is built on each startAuth, with this object as both its connection and
            // failure listener.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure starts the resolution activity, whose result arrives in
        // onActivityResult. Without a resolution, or if the intent cannot be sent, a failure with
        // a fixed text is reported.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                fireListenerFail("hz");
            }
        } else {
            fireListenerFail("hz");
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    private void requestBribeliaIdSession(String token) {
        // Passes this object as the callback, so the inherited onSuccess and onFail report the
        // session result to the controller.
        AuthorizationProvider.getInstance().getSessionForGooglePlus(token, this);
    }
}
