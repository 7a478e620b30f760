/*
 * Form login for the service's own accounts. On submit it reads the login and password fields,
 * sends them to AuthorizationProvider with this object as the callback, and hides the keyboard. A
 * response whose success flag is false goes down the failure path rather than the success path.
 */
package ru.bribelia.android.auth.authenticators;

import android.app.Activity;
import android.widget.EditText;

import ru.bribelia.android.auth.AuthorizationProvider;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.helper.ViewHelper;

/**
 * авторизатор для BribeliaId
 */
public class BribeliaIdAuthenticator extends  AbstractFormAuthenticator {

    public static final String TAG = "auth.authenticator.BribeliaIdAuthenticator";
    private static final String NAME = "Bribelia ID";

    public BribeliaIdAuthenticator(Activity activity, Preference preference, IAuthenticatorController listener) {
        super(activity, preference, listener);
    }

    @Override
    public void startAuth() {
        // Runs first so onAuthStart fires and isSelected is true before the request is sent.
        super.startAuth();

        // The fields are found under the view given to setView. Empty fields are sent as empty
        // strings.
        EditText loginEditText = (EditText) getView().findViewById(ID_VIEW_LOGIN);
        EditText passwordEditText = (EditText) getView().findViewById(ID_VIEW_PASSWORD);
        String login = loginEditText.getEditableText().toString();
        String password = passwordEditText.getEditableText().toString();

        AuthorizationProvider.getInstance().getSessionForBribeliaId(login, password, this);
        // The keyboard is hidden after the request has been sent.
        ViewHelper.setSoftwareKeyboardVisibility(getActivity(), getView(), false);
    }

    @Override
    public void onSuccess(RequestResult<?> requestResult, Object o) {
        AuthorizationProvider.ApiResult apiResult = (AuthorizationProvider.ApiResult) requestResult.getResult();
        // With success false, the call goes to the base onFail with a null exception. That reports
        // apiResult.error, because apiResult is not null on this path.
        if (apiResult.success) {
            super.onSuccess(requestResult, o);
        } else {
            super.onFail(requestResult, null);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
