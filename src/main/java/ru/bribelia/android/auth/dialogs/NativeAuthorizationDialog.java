/*
 * Builds a login dialog from a list of authenticators supplied before the view is created. During
 * view creation each authenticator gets a view: form authenticators are placed in the central
 * frame, and all others become buttons in the button holder. Views come from the optional view
 * binder when one is set, or else from default layouts, and each added view is handed back to its
 * authenticator through setView. The hint above the buttons is shown only when at least one button
 * was added.
 */
package ru.bribelia.android.auth.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import ru.bribelia.android.auth.authenticators.AbstractAuthenticator;
import ru.bribelia.android.auth.authenticators.AbstractFormAuthenticator;
import ru.bribelia.android.global.R;
import ru.bribelia.android.global.helper.ViewHelper;

public class NativeAuthorizationDialog extends DialogFragment
{
    public static final String TAG = "auth.dialogs.NativeAuthorizationDialog";
    private List<AbstractAuthenticator>    mAuthenticators;
    private IAuthenticatorViewBinder       mViewBinder;

    private View                           mHintView;
    private ViewGroup                      mButtonHolder;

    private ViewGroup                      mFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.global_fragment_native_auth, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mHintView = view.findViewById(R.id.global_native_auth_soc_networks_hint);
        mFrame = (ViewGroup) view.findViewById(R.id.global_native_auth_frame);
        mButtonHolder = (ViewGroup) view.findViewById(R.id.global_native_auth_btns_wrapper);

        // The list is read only here, so setAuthenticators must be called before the view is
        // created; a null list leaves both containers empty and hides the hint.
        if (getAuthenticators() != null)
        {
            for (AbstractAuthenticator authenticator : getAuthenticators())
            {
                View authenticatorView;
                ViewGroup holder;
                // Example: a list holding one AbstractFormAuthenticator and two other
                // authenticators yields one form in mFrame and two buttons in mButtonHolder.
                if (authenticator instanceof AbstractFormAuthenticator)
                {
                    authenticatorView = getFormView(authenticator, mFrame);
                    holder = mFrame;
                } else
                {
                    authenticatorView = getButtonView(authenticator, mButtonHolder);
                    holder = mButtonHolder;
                }

                // A binder may return null to leave an authenticator out; that authenticator then
                // gets no view and nothing is added.
                if (authenticatorView != null)
                {
                    authenticator.setView(authenticatorView);
                    holder.addView(authenticatorView);
                }
            }
        }

        // Only the button holder is counted, so a dialog with just a form still hides the hint.
        ViewHelper.setBlockPresent(mHintView, mButtonHolder.getChildCount() > 0);
    }

    public void setAuthenticators(List<AbstractAuthenticator> authenticators)
    {
        this.mAuthenticators = authenticators;
    }

    public List<AbstractAuthenticator> getAuthenticators()
    {
        return mAuthenticators;
    }

    public void setViewBinder(IAuthenticatorViewBinder viewBinder)
    {
        this.mViewBinder = viewBinder;
    }

    public IAuthenticatorViewBinder getViewBinder()
    {
        return mViewBinder;
    }

    /**
     * Delegates to the binder when one is set. Otherwise it inflates the default button layout,
     * whose root must be a Button for the cast, and labels it with btnName from the
     * authenticator's preference. Inflation uses attachToRoot false because onViewCreated adds the
     * view to the holder itself.
     */
    protected View getButtonView(AbstractAuthenticator authenticator, ViewGroup buttonHolder)
    {
        View view;
        if (getViewBinder() != null)
        {
            view = getViewBinder().getButtonView(authenticator, buttonHolder);
        } else
        {
            view = getActivity().getLayoutInflater().inflate(R.layout.global_view_auth_button, buttonHolder, false);
            ((Button) view).setText(authenticator.getPreference().authenticator.btnName);
        }
        return view;
    }

    /**
     * Makes the same binder-or-default choice as getButtonView; the default form layout is
     * inflated unattached and left as is.
     */
    protected View getFormView(AbstractAuthenticator authenticator, ViewGroup frame)
    {
        View view;
        if (getViewBinder() != null)
        {
            view = getViewBinder().getFormView(authenticator, frame);
        } else
        {
            view = getActivity().getLayoutInflater().inflate(R.layout.global_view_auth_form, frame, false);
        }
        return view;
    }

    /**
     * Lets callers replace the default button and form layouts. Each method should return a view
     * that has no parent yet, or null, because onViewCreated adds the result to the given
     * container.
     */
    public static interface IAuthenticatorViewBinder
    {
        View getButtonView(AbstractAuthenticator authenticator, ViewGroup holder);

        View getFormView(AbstractAuthenticator authenticator, ViewGroup frame);
    }
}
