/*
 * Runs the sign-in screen. onCreate builds an AuthorizationController over a fixed list of
 * external services, starts it, and then passes each lifecycle, activity-result and key event on
 * to it. When the controller reports success, the inner UserQueryController asks
 * OnlineUserProvider for the current user asynchronously. On success it records the user in the
 * registry, resets offline data if the user changed, and finishes with RESULT_OK. A shared loading
 * stub is shown and hidden along the way, and its visibility flag is kept across recreation
 * through the saved state.
 */
package ru.bribelia.eda.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import ru.bribelia.android.auth.AuthorizationController;
import ru.bribelia.android.auth.authenticators.AbstractAuthenticator;
import ru.bribelia.android.auth.authenticators.AuthenticatorFactory;
import ru.bribelia.android.auth.dialogs.NativeAuthorizationDialog;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.OfflineUserProvider;
import ru.bribelia.eda.businesslayer.OnlineUserProvider;
import ru.bribelia.eda.businesslayer.objects.UserFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.helper.ShareHelper;
import ru.bribelia.eda.helper.StubHelper;
import ru.bribelia.eda.helper.ViewHelper;
import ru.bribelia.eda.sevices.SynchronizationService;
import ru.bribelia.eda.widget.IconTextView;

public class AuthorizationActivity extends EdaFragmentActivity implements AuthorizationController.IAuthorizationListener,
        NativeAuthorizationDialog.IAuthenticatorViewBinder {

    public static final String TAG = "dialog.AuthorizationActivity";

    /**
     * Serves as both the intent extra key and the saved-state key. Both reads default to true, so
     * the stub is shown unless something explicitly stored false.
     */
    private static final String EXTRA_SHOW_STUB = TAG + "_isStubShowing";

    private AuthorizationController mAuthorizationController;
    /**
     * Created with each activity instance. Its task field holds at most one in-flight user
     * request.
     */
    private final UserQueryController mUserQueryController = new UserQueryController();
    private View mStub;
    /**
     * Records whether the stub should be pending. It is restored in onCreate and re-applied in
     * onResume through showProgress.
     */
    private boolean isStubShowing;

    /**
     * Builds an explicit intent with no extras, so onCreate falls back to showing the stub.
     */
    public static Intent getIntent(final Context context) {
        final Intent intent = new Intent(context, AuthorizationActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the flag from the intent, while a recreated activity reads the
        // value saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            isStubShowing = getIntent().getBooleanExtra(EXTRA_SHOW_STUB, true);
        } else {
            isStubShowing = savedInstanceState.getBoolean(EXTRA_SHOW_STUB, true);
        }

        AnalyticsEdaHelper.sendScreenName("login");

        setTitle(R.string.title_authorization);

        getActionBar().setDisplayShowHomeEnabled(false);

        setContentView(R.layout.content);

        final ViewGroup content = (ViewGroup) findViewById(R.id.content_layout);
        mStub = StubHelper.attachStub(getLayoutInflater(), content);
        // The stub starts out pending; onResume then sets it to whatever isStubShowing says.
        StubHelper.setPendingStub(mStub);

        if (mAuthorizationController == null) {
            // The order of this list is the order handed to the controller; BRIBELIA_ID gets no
            // button in getButtonView and falls to the default branch.
            final List<AuthenticatorFactory.Services> specifiedServices = new ArrayList<AuthenticatorFactory.Services>();
            specifiedServices.add(AuthenticatorFactory.Services.BRIBELIA_ID);
            specifiedServices.add(AuthenticatorFactory.Services.FACEBOOK);
            specifiedServices.add(AuthenticatorFactory.Services.TWITTER);
            specifiedServices.add(AuthenticatorFactory.Services.VKONTAKTE);
            specifiedServices.add(AuthenticatorFactory.Services.GOOGLEPLUS);

            mAuthorizationController = new AuthorizationController(
                    this,
                    specifiedServices,
                    this,
                    R.id.content_wrapper
            );

            // The binder is set before execute() so that the controller already has this activity
            // as its source of button and form views when it starts.
            mAuthorizationController.setAuthenticatorBinder(this);
            mAuthorizationController.execute();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_SHOW_STUB, isStubShowing);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAuthorizationController.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the remembered flag on every resume, so a recreation in the middle of loading
        // keeps the stub visible.
        showProgress(null, isStubShowing);

        mAuthorizationController.onResume();
    }

    @Override
    protected void onPause() {
        mAuthorizationController.onPause();

        // The user request is cancelled only when the activity is really closing. A pause caused
        // by backgrounding leaves it running.
        if (isFinishing()) mUserQueryController.cancel();

        super.onPause();
    }

    @Override
    protected void onStop() {
        mAuthorizationController.onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        mAuthorizationController.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller sees each key first. If it returns true, the default handling, such as
        // back closing the activity, is skipped.
        return mAuthorizationController.onKeyDown(keyCode, event)
                ? true
                : super.onKeyDown(keyCode, event);
    }

    // IAuthorizationListener
    @Override
    public void authorizationComplete(DialogFragment dialog) {
        // Пытаемся залогиниться на Eda
        mUserQueryController.execute();
    }

    /**
     * The error code is ignored: any failure opens the web authorization form, unless the activity
     * is already finishing.
     */
    @Override
    public void authorizationFail(DialogFragment dialog, String errorCode) {
        // при неудаче показываем веб-форму авторизации
        if (!isFinishing())
            mAuthorizationController.showWebFragment(null, getString(R.string.config_api_authorization_url));
    }

    /**
     * The message argument is not used. visibility alone decides between pending and hidden, and
     * it is recorded so that onResume and saved state can restore it.
     */
    @Override
    public void showProgress(String message, boolean visibility) {
        if (visibility)
            StubHelper.setPendingStub(mStub);
        else
            StubHelper.hideStub(mStub);

        isStubShowing = visibility;
    }

    // IAuthenticatorViewBinder
    @SuppressWarnings("deprecation")
    @Override
    public View getButtonView(AbstractAuthenticator authenticator, ViewGroup parent) {
        final LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.view_auth_button, parent, false);
        final IconTextView button = (IconTextView) view.findViewById(R.id.native_auth_network_icon);

        final Resources res = getResources();
        // The drawable is fetched on each call and then recolored with the colour of the service
        // being bound.
        final GradientDrawable background = (GradientDrawable)res.getDrawable(R.drawable.bg_circle);

        // Only the four social services get a button. Any other service, including BRIBELIA_ID,
        // returns null before the background is applied. VKONTAKTE is the only case that also sets
        // the text size, to 18.
        switch(authenticator.getPreference().authenticator) {
            case FACEBOOK:
                background.setColor(res.getColor(R.color.authorization_facebook));
                button.setIconChar((char)0xe01d);
                break;
            case TWITTER:
                background.setColor(res.getColor(R.color.authorization_twitter));
                button.setIconChar((char)0xe01e);
                break;
            case VKONTAKTE:
                background.setColor(res.getColor(R.color.authorization_vkontakte));
                button.setIconChar((char)0xe026);
                button.setTextSize(18.0f);
                break;
            case GOOGLEPLUS:
                background.setColor(res.getColor(R.color.authorization_googleplus));
                button.setIconChar((char)0xe01f);
                break;
            default:
                return null;
        }

        ViewHelper.setBackground(button, background);
        return view;
    }

    @Override
    public View getFormView(AbstractAuthenticator authenticator, ViewGroup parent) {
        final LayoutInflater inflater = getLayoutInflater();
        return inflater.inflate(R.layout.view_auth_form, parent, false);
    }

    /**
     * Resolves the string resource and hands it on to the String overload.
     */
    private void showMessage(int string) {
        showMessage(getString(string));
    }

    private void showMessage(String string) {
        // The application context is used so that the toast from onSuccess still shows after
        // finish() has been called; nothing is shown if that context is null.
        final Context context = getApplicationContext();
        if (context != null)
            Toast.makeText(context, string, Toast.LENGTH_LONG).show();
    }

    /**
     * Receives the result of the current-user request. Each callback clears task and hides the
     * stub, so a later execute() can start a new request.
     */
    protected class UserQueryController implements IQueryCallback {

        /**
         * Non-null only while a request is in flight.
         */
        public Future<?> task;

        @Override
        public Looper getLooper() {
            return null;
        }

        @Override
        public void onSuccess(RequestResult<?> requestResult, Object value) {
            task = null;
            StubHelper.hideStub(mStub);

            final EdaRegistry registry = (EdaRegistry) EdaApplication.getRegistry();
            final UserFlat user = (UserFlat) value;

            // Ids are compared as values. Example: if the last user was 7 and the new user is 9,
            // the offline database is dropped, user 9 is inserted into the new store, sync starts,
            // and the receiver is set up with 300000 ms (five minutes). If the new user is 7
            // again, only setCurrentUserId(7) runs.
            if (registry.getLastLoggedInUserId() != user.id) {
                registry.setCurrentUser(user);
                // Removal comes before the insert below, so the new user's record goes into the
                // fresh store rather than being deleted with the old one.
                EdaApplication.getOfflineDataAccessor().removeDatabase(); // удаление БД при смене пользователя

                OfflineUserProvider.getInstance().insert(user);

                startService(new Intent(AuthorizationActivity.this,
                        SynchronizationService.class));
                SynchronizeBroadcastReceiver.setup(AuthorizationActivity.this, 300000L);

            } else {
                registry.setCurrentUserId(user.id);
            }

            // Увеличиваем счетчик и показываем рейтинговое окно
            EdaApplication.getVoteUtil().incrementAndCheck(AuthorizationActivity.this, 5);

            // The result is set before finish() so the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
            showMessage(R.string.text_toast_user_authorization_success);
        }

        @Override
        public void onFail(RequestResult<?> requestResult, Exception e) {
            // A failed request leaves the activity open, so the user can try again.
            task = null;
            StubHelper.hideStub(mStub);
            showMessage(R.string.text_toast_user_authorization_fail);
        }

        @Override
        public void unhandleStatus(RequestResult<?> requestResult, int status) {
            // Statuses the provider does not handle are reported to the user the same way as
            // failures.
            task = null;
            StubHelper.hideStub(mStub);
            showMessage(R.string.text_toast_user_authorization_fail);
        }

        @Override
        public void onCancel() {
            // No message here, because cancelling only happens from onPause while the activity is
            // finishing.
            task = null;
            StubHelper.hideStub(mStub);
        }

        public void execute() {
            // Guards against duplicate requests: a call made while a request is in flight does
            // nothing, not even re-showing the stub.
            if (task == null) {
                StubHelper.setPendingStub(mStub);
                task = OnlineUserProvider.getInstance().getCurrentUserAsync(this);
            }
        }

        public void cancel() {
            // Does nothing when no request is running; passing true allows a running task to be
            // interrupted.
            if (task != null)
                task.cancel(true);
        }
    }

    /**
     * Sends the analytics event before opening the support intent built by ShareHelper.
     */
    public void onSupportClick(View view) {
        AnalyticsEdaHelper.sendUIEvent("entryProblem");

        Intent intent = ShareHelper.createSupportIntent(AuthorizationActivity.this);
        startActivity(intent);
    }
}
