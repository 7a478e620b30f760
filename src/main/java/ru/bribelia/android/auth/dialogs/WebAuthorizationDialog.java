/*
 * Shows a web login page in a dialog and checks every page the WebView starts loading to detect
 * the outcome. The start URL and optional title come from the fragment arguments and are saved and
 * restored across recreation; onCreate reads the id-server host, the success and failure path
 * segments and the parameter names from the registry and string resources. When a page on the id
 * host ends in the success segment and carries the key parameter, loading stops and the listener
 * receives the key value. A success page on the mVkHost host is instead forwarded to the id
 * server, and failure pages pop the back stack. A progress view is shown from page start to page
 * finish.
 */
package ru.bribelia.android.auth.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import ru.bribelia.android.auth.authenticators.AbstractAuthenticator;
import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.R;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.ALog;

public class WebAuthorizationDialog extends DialogFragment
{
    public static final String               TAG         = "auth.dialogs.WebAuthorizationDialog";
    public static final String               EXTRA_TITLE = TAG + "_title";
    public static final String               EXTRA_URL   = TAG + "_url";

    private String                           mTitle;
    private String                           mUrl;

    private AbstractAuthenticator.IAuthenticatorController      mListener;

    private WebView                          mWebView;
    private View                             mProgressView;

    private String                           mSuccess;
    private String                           mAuthKeyParametr;
    private String                           mHost;
    private String                           mFailPath;
    private String                           mFailParamError;
    private String                           mFailParamDenied;

    private String                           mVkHost;
    private String                           mVkRedirectUrl;
    private String                           mVkSuccess;

    /**
     * A null bundle is replaced with an empty one so onCreate can always read the arguments.
     */
    public static WebAuthorizationDialog newInstance(Bundle extras)
    {
        WebAuthorizationDialog f = new WebAuthorizationDialog();

        if (extras == null)
        {
            f.setArguments(new Bundle());
        } else
        {
            f.setArguments(extras);
        }

        return f;
    }

    /**
     * Only the URL is set, so the dialog has no title; the context argument is not used.
     */
    public static WebAuthorizationDialog newDefaultInstance(Context context, String url)
    {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_URL, url);

        return newInstance(extras);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After recreation the saved state holds the same title and URL that onSaveInstanceState
        // wrote, so it takes the place of the original arguments.
        Bundle extras = savedInstanceState == null ? getArguments() : savedInstanceState;

        mTitle = extras.getString(EXTRA_TITLE);
        mUrl = extras.getString(EXTRA_URL);

        mHost = GlobalApplication.getRegistry().getIdApiUri().getHost();
        mSuccess = getString(R.string.global_config_auth_id_success);
        mAuthKeyParametr = getString(R.string.global_config_auth_id_key);
        mFailPath = getString(R.string.global_config_auth_id_web_fail_path);
        mFailParamDenied = getString(R.string.global_config_auth_id_web_fail_param_denied);
        mFailParamError = getString(R.string.global_config_auth_id_web_fail_param_error);

        mVkHost = getString(R.string.global_config_auth_vk_host);
        // The redirect target is the id API URI followed by a configured suffix; the data of a
        // mVkHost success page is appended after it.
        mVkRedirectUrl = GlobalApplication.getRegistry().getIdApiUri().toString()
                + getString(R.string.global_config_auth_vk_to_id_redirect_url);
        mVkSuccess = getString(R.string.global_config_auth_vk_success_path);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_TITLE, mTitle);
        outState.putString(EXTRA_URL, mUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.global_content_web, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Without EXTRA_TITLE the dialog keeps its default title.
        if (mTitle != null)
        {
            getDialog().setTitle(mTitle);
        }

        mProgressView = view.findViewById(R.id.progress);

        mWebView = (WebView) view.findViewById(R.id.webview);
        // Clearing the cache, including disk files, makes each dialog fetch its pages afresh
        // instead of reusing stored copies.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                ALog.i(TAG, "onPageStarted: " + url);

                // The progress view appears at every page start and is hidden again in
                // onPageFinished.
                setPending(true);
                Uri uri = Uri.parse(url);
                // The query methods of android.net.Uri throw for opaque URIs such as mailto:
                // links, so those pages load without any checks.
                if (!uri.isHierarchical())
                {
                    return;
                }
                String lastPath = uri.getLastPathSegment();
                // On the failure path an error parameter takes precedence over a denied parameter.
                // Either one stops loading and pops the activity's back stack; a failure page with
                // neither parameter goes on to the key check like any other page.
                if (lastPath != null && lastPath.contentEquals(mFailPath))
                {
                    String authError = uri.getQueryParameter(mFailParamError);
                    String accessError = uri.getQueryParameter(mFailParamDenied);

                    if (authError != null)
                    {
                        view.stopLoading();
                        ALog.w(TAG, "Auth error: " + authError);
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else if (accessError != null)
                    {
                        view.stopLoading();
                        ALog.w(TAG, "Denied error: " + accessError);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }

                // The key parameter must be present for either success branch to run, and only its
                // first value is used.
                List<String> queryValues = uri.getQueryParameters(mAuthKeyParametr);
                if (queryValues != null && queryValues.size() > 0)
                {
                    String value;

                    if (lastPath != null)
                    {
                        value = queryValues.get(0);
                        // Hosts are matched by suffix, so subdomains of mVkHost or mHost also
                        // qualify, and path segments are matched ignoring case.
                        if (uri.getHost().endsWith(mVkHost) && lastPath.equalsIgnoreCase(mVkSuccess))
                        {
                            if (lastPath.contentEquals(mVkSuccess))
                            {
                                // The fragment is preferred over the query. Example: a success
                                // page with fragment "a=1&b=2" loads mVkRedirectUrl followed by
                                // "a=1&b=2", without stopping the current load first.
                                if (uri.getFragment() != null)
                                {
                                    view.loadUrl(mVkRedirectUrl + uri.getFragment());
                                } else if (uri.getQuery() != null)
                                {
                                    view.loadUrl(mVkRedirectUrl + uri.getQuery());
                                }
                            }
                        } else if (uri.getHost().endsWith(mHost) && lastPath.equalsIgnoreCase(mSuccess)
                                && value != null)
                        {
                            // Example: a page on a host ending in mHost, whose last segment equals
                            // mSuccess and whose query sets mAuthKeyParametr to abc, stops loading
                            // and passes abc to onAuthSuccess with a null first argument.
                            view.stopLoading();

                            if (getListener() != null)
                            {
                                // With no listener set the key is dropped silently, so setListener
                                // must be called before a page can reach success.
                                getListener().onAuthSuccess(null, value);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                setPending(false);
            }
        });
        // Returning false leaves the touch to the WebView's own handling; the listener only makes
        // sure the WebView holds focus on press and release, so fields in the page can take
        // keyboard input.
        mWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.loadUrl(mUrl);
    }

    /**
     * Navigates back in the WebView's history and returns true when there is a page to return to;
     * false tells the caller the back press was not consumed. Call it only after the view is
     * created, because mWebView is set there.
     */
    public boolean onBackPressed()
    {
        boolean result = false;
        if (mWebView.canGoBack())
        {
            mWebView.goBack();
            result = true;
        }
        return result;
    }

    public void setListener(AbstractAuthenticator.IAuthenticatorController mListener)
    {
        this.mListener = mListener;
    }

    public AbstractAuthenticator.IAuthenticatorController getListener()
    {
        return mListener;
    }

    /**
     * Shows or hides the progress view; the WebView client calls it on page start and page finish.
     */
    protected void setPending(boolean value)
    {
        ViewHelper.setBlockPresent(mProgressView, value);
    }
}
