/*
 * Base for each login method. It holds the host activity, the login settings (Preference) and an
 * optional controller. setView makes the given view start login on click. startAuth marks the
 * authenticator as selected and reports onAuthStart. Request results come back through the
 * IQueryCallback methods and become controller success, fail or cancel events, each of which
 * clears the selected flag. Subclasses override startAuth, getName and the empty lifecycle hooks
 * to run their own login flow.
 */
package ru.bribelia.android.auth.authenticators;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.auth.AuthorizationProvider;
import ru.bribelia.android.global.R;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

/**
 * абстрактный класс, из которого наследуются другие логики авторизации через соцсети и афишаID
 */
public abstract class AbstractAuthenticator implements IQueryCallback {

    public static final String TAG = "auth.authenticator.AbstractAuthenticator";

    /**
     * True from fireListenerStart until the next success, fail or cancel event. Subclasses read it
     * through isSelected() to decide whether lifecycle work applies to them.
     */
    private boolean isSelected;
    private final Activity mActivity;
    private final Preference mPreference;
    /**
     * May be null. Every fire method and showWebAuthorization check it before calling, so with no
     * controller the events are dropped without error.
     */
    private IAuthenticatorController mController;
    /**
     * Protected so AbstractFormAuthenticator can set it without the whole-view click listener that
     * the base setView adds.
     */
    protected View mView;

    /**
     * интерфейс, который должен быть имплементирован тем, кто хочет подслушивать за результатами авторизации
     */
    public interface IAuthenticatorController {
        /**
         * Called from fireListenerStart, after isSelected is already true.
         */
        void onAuthStart(AbstractAuthenticator authenticator);
        void onAuthSuccess(AbstractAuthenticator authenticator, String key);
        void onAuthFail(AbstractAuthenticator authenticator, String result);
        void onAuthCancel(AbstractAuthenticator authenticator, boolean isService);

        /**
         * Receives the preference's fallbackUrl through showWebAuthorization.
         */
        void showWebFragment(AbstractAuthenticator authenticator, String url);

        /**
         * Not called from the code shown here.
         */
        void showFragment(AbstractAuthenticator authenticator, Fragment fragment, String tag);
        void showProgress(String text, boolean show);
    }

    /**
     * вернуть имя авторизатора
     * @return имя авторизатора
     */
    public abstract String getName();

    /**
     * Класс, который отражает настройки авторизации
     */
    public static class Preference implements Serializable{
        private static final long serialVersionUID = -530686608797101222L;

        public AuthenticatorFactory.Services authenticator;
        /**
         * Web login address passed to showWebFragment.
         */
        public String fallbackUrl;
        public String scope;

        public Preference(AuthenticatorFactory.Services authenticator) {
            this.authenticator = authenticator;
        }

        /**
         * An unknown or null service name gives Services.NONE rather than an error, and matching
         * ignores case, so "facebook" gives FACEBOOK. The scope and fallback URL are read from the
         * "scope" and "url" fields of the JSON.
         */
        public Preference(String authenticator, JSONObject jsonObject) throws JSONException {
            this.authenticator = AuthenticatorFactory.Services.getValueByApiName(authenticator);
            this.scope = JsonHandler.getStringField(jsonObject,"scope");
            this.fallbackUrl = JsonHandler.getStringField(jsonObject,"url");
        }
    }

    public AbstractAuthenticator(Activity activity, Preference preference, IAuthenticatorController listener) {
        mActivity = activity;
        mController = listener;
        mPreference = preference;
    }

    public void setView(View view) {
        mView = view;
        // The whole view becomes the login trigger, so the view must be set before getView() is
        // used anywhere else.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAuth();
            }
        });
    }

    public View getView() {
        return mView;
    }

    public void startAuth() {
        // Only reports the start. Subclasses call super.startAuth() first so isSelected is true
        // and onAuthStart has fired before their own request.
        fireListenerStart();
    }

    @Override
    public void onSuccess(RequestResult<?> requestResult, Object o) {
        // Expects the request to produce an AuthorizationProvider.ApiResult. When success is true
        // its key is forwarded, and otherwise its error text is forwarded.
        AuthorizationProvider.ApiResult apiResult = (AuthorizationProvider.ApiResult) requestResult.getResult();
        if (apiResult.success) {
            fireListenerSuccess(apiResult.key);
        } else {
            fireListenerFail(apiResult.error);
        }
    }

    @Override
    public void onFail(RequestResult<?> requestResult, Exception e) {
        AuthorizationProvider.ApiResult apiResult = (AuthorizationProvider.ApiResult) requestResult.getResult();
        // A null result means there is no server error text, so a generic localized message from
        // resources is reported instead.
        if (apiResult == null) {
            fireListenerFail(getActivity().getString(R.string.global_native_auth_get_auth_key_problem));
        } else {
            fireListenerFail(apiResult.error);
        }
    }

    @Override
    public void onCancel() {
        // Cancellation of a request is always reported with isService false.
        fireListenerCancel(false);
    }

    @Override
    public Looper getLooper() {
        return null;
    }

    public void unhandleStatus(RequestResult<?> requestResult, int statusCode) {
        // Any status the request layer did not handle gives the same generic message, whatever
        // statusCode is.
        fireListenerFail(getActivity().getString(R.string.global_native_auth_get_auth_key_problem));
    }

    /**
     * No-op hooks for subclasses that need activity lifecycle or activity-result events, such as
     * GooglePlusAuthenticator.
     */
    public void start() {};
    public void resume() {};
    public void pause() {};
    public void stop() {};
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /** метод для выяснения, выбрана ли данная авторизация */
    public boolean isSelected() {
        return isSelected;
    }

    public Preference getPreference() {
        return mPreference;
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected IAuthenticatorController getController() {
        return mController;
    }

    /**
     * Opens web login at the preference's fallbackUrl. Nothing happens when there is no
     * controller.
     */
    protected void showWebAuthorization() {
        if (getController() != null) {
            getController().showWebFragment(this, getPreference().fallbackUrl);
        }
    }

    protected void fireListenerStart() {
        isSelected = true;
        if (getController() != null) {
            getController().onAuthStart(this);
        }
    }

    protected void fireListenerSuccess(String key) {
        // The success, fail and cancel paths clear the flag before notifying, so a controller that
        // checks isSelected() inside its callback already sees false.
        isSelected = false;
        if (getController() != null) {
            getController().onAuthSuccess(this, key);
        }
    }

    protected void fireListenerFail(String result) {
        isSelected = false;
        if (getController() != null) {
            getController().onAuthFail(this, result);
        }
    }

    protected void fireListenerCancel(boolean isService) {
        isSelected = false;
        if (getController() != null) {
            getController().onAuthCancel(this, isService);
        }
    }
}
