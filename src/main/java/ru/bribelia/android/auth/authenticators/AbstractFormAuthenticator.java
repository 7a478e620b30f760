/*
 * Base for login methods that use an inflated form with login, password and submit views. The form
 * container itself stays unclickable, and only the submit button starts login. Subclasses read the
 * entered values by the ID constants.
 */
package ru.bribelia.android.auth.authenticators;

import android.app.Activity;
import android.view.View;

import ru.bribelia.android.global.R;

/**
 * Класс, от которого происходит аутентификация с формой, все остальное - стандартное
 */
public class AbstractFormAuthenticator extends AbstractAuthenticator {

    public static final String TAG = "auth.authenticator.AbstractFormAuthenticator";

    //ид-шники содержимого вставленных форм авторизации
    public static final int ID_VIEW_LOGIN = R.id.global_native_auth_login;
    /**
     * Looked up inside the view passed to setView, so that view must contain all three IDs.
     */
    public static final int ID_VIEW_PASSWORD = R.id.global_native_auth_password;
    public static final int ID_VIEW_SUBMIT = R.id.global_native_auth_submit;

    @Override
    public String getName() {
        // Empty name; concrete form authenticators return their own.
        return "";
    }

    public AbstractFormAuthenticator(Activity activity, Preference preference, IAuthenticatorController listener) {
        super(activity, preference, listener);
    }

    @Override
    public void setView(View view) {
        // Assigns mView directly instead of calling super.setView, which would make the whole form
        // clickable.
        mView = view;
        getView().findViewById(ID_VIEW_SUBMIT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAuth();
            }
        });
    }
}
