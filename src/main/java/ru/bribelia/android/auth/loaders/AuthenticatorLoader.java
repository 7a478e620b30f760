/*
 * Loads the list of available authenticators once and caches it. appendData starts a settings
 * request through AuthorizationProvider, with this object as the callback, unless one is already
 * running or the list is already built. On success the server's preferences are filtered and
 * ordered by the supported services, turned into authenticators, stored in AuthenticatorsBundle
 * and reported to the listener. Every final callback clears task, so a later appendData can start
 * a new request.
 */
package ru.bribelia.android.auth.loaders;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import ru.bribelia.android.auth.AuthorizationProvider;
import ru.bribelia.android.auth.authenticators.AbstractAuthenticator;
import ru.bribelia.android.auth.authenticators.AbstractAuthenticator.IAuthenticatorController;
import ru.bribelia.android.auth.authenticators.AbstractAuthenticator.Preference;
import ru.bribelia.android.auth.authenticators.AuthenticatorFactory;
import ru.bribelia.android.auth.authenticators.AuthenticatorFactory.Services;
import ru.bribelia.android.auth.authenticators.AuthenticatorsBundle;
import ru.bribelia.android.auth.authenticators.AuthenticatorsBundle.AuthenticatorsList;
import ru.bribelia.android.auth.authenticators.AuthenticatorsBundle.BUNDLE_KEYS;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;

public class AuthenticatorLoader implements IQueryCallback
{
    public static final String                      TAG                 = "auth.AuthenticatorLoader";

    /**
     * Null until a request succeeds; once set, appendData reports success without a new request.
     */
    public List<AbstractAuthenticator>              authenticators;
    /**
     * Non-null only while a settings request is in flight.
     */
    public Future<?>                                task;
    private final FragmentActivity                  mActivity;
    private final List<Services>              mServices;
    private final IAuthenticatorController mController;
    private final ILoaderListener mListener;

    public AuthenticatorLoader(FragmentActivity context, IAuthenticatorController authenticatorController, ILoaderListener loaderListener, List<Services> services)
    {
        this.mActivity = context;
        this.mController = authenticatorController;
        this.mListener = loaderListener;
        this.mServices = services;
    }

    @Override
    public void onSuccess(RequestResult< ? > requestResult, Object result)
    {
        List<AbstractAuthenticator> authenticatorsTmp = new ArrayList<AbstractAuthenticator>();
        // The result must be a list of Preference; any other type fails here with
        // ClassCastException.
        List<Preference> preferenceList = (ArrayList<Preference>)result;

        // BRIBELIA_ID is created locally and always comes first, whether or not the server lists it.
        if (mServices.contains(Services.BRIBELIA_ID))
        {
            Preference itemAuth = new Preference(Services.BRIBELIA_ID);
            AbstractAuthenticator authenticator = AuthenticatorFactory.createAuthenticator(itemAuth, mActivity, mController);
            authenticatorsTmp.add(authenticator);
        }

        // Order follows mServices, not the server list. Example: if mServices holds BRIBELIA_ID
        // and two other services and the server returns a preference only for the second, the
        // result is BRIBELIA_ID and then that second service; services the server omits are
        // skipped.
        for (Services config : mServices)
        {
            if (config == Services.BRIBELIA_ID)
            {
                continue;
            }
            for (Preference pref : preferenceList)
            {
                if (config == pref.authenticator)
                {
                    AbstractAuthenticator authenticator = AuthenticatorFactory.createAuthenticator(pref, mActivity, mController);
                    authenticatorsTmp.add(authenticator);
                    // do nothing with this pref and go to next service from list of support.
                    break;
                }
            }
        }
        // The list is stored and task is cleared before loadingSuccess, so the listener can read
        // authenticators when it is called.
        authenticators = authenticatorsTmp;
        task = null;
        saveAuthenticators();
        mListener.loadingSuccess();
    }

    /**
     * Wraps the current list in AuthenticatorsList and stores it under KEY_AUTHENTICATORS_LIST.
     */
    private void saveAuthenticators()
    {
        AuthenticatorsList authenticatorsList = new AuthenticatorsList(authenticators);
        AuthenticatorsBundle.putInBundle(BUNDLE_KEYS.KEY_AUTHENTICATORS_LIST, authenticatorsList);
    }

    @Override
    public void unhandleStatus(RequestResult< ? > requestResult, int resultCode)
    {
        mListener.loadingFail(requestResult);
        task = null;
    }

    @Override
    public void onFail(RequestResult< ? > requestResult, Exception e)
    {
        mListener.loadingFail(requestResult);
        task = null;

    }

    @Override
    public void onCancel()
    {
        mListener.loadingCancel();
        task = null;
    }

    @Override
    public Looper getLooper()
    {
        return mActivity.getMainLooper();
    }

    /**
     * With a cached list this reports success at once. Otherwise it starts a request only if none
     * is running, so repeated calls while loading do not start duplicates.
     */
    public void appendData()
    {
        if (authenticators == null)
        {
            if (task == null)
            {
                task = AuthorizationProvider.getInstance().getSettings(this);
            }
        } else
        {
            mListener.loadingSuccess();
        }
    }

    /**
     * Cancels the running request with interruption allowed and does nothing when no request is
     * running.
     */
    public void cancel()
    {
        if (task != null)
        {
            task.cancel(true);
        }
    }
}
