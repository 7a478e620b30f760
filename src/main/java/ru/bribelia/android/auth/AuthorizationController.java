/*
 * Drives a sign-in flow inside a FragmentActivity. It gives the requested authenticator types to
 * an AuthenticatorLoader and, once loading succeeds, adds a NativeAuthorizationDialog to the frame
 * container with the loaded authenticators. As the authenticators' controller it receives their
 * start, success, failure and cancel events, swaps in web dialogs on request and forwards progress
 * state to the IAuthorizationListener. The host activity must forward its lifecycle,
 * activity-result and key events so they reach the selected authenticator. The loader's
 * authenticators list is shared state that most methods read, and it can be null until loading has
 * filled it.
 */
package ru.bribelia.android.auth;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import ru.bribelia.android.auth.authenticators.AbstractAuthenticator;
import ru.bribelia.android.auth.authenticators.AuthenticatorFactory;
import ru.bribelia.android.auth.authenticators.AuthenticatorsBundle;
import ru.bribelia.android.auth.dialogs.NativeAuthorizationDialog;
import ru.bribelia.android.auth.dialogs.WebAuthorizationDialog;
import ru.bribelia.android.auth.loaders.AuthenticatorLoader;
import ru.bribelia.android.auth.loaders.ILoaderListener;
import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.R;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.helper.AnalyticsHelper;

public class AuthorizationController implements ILoaderListener, AbstractAuthenticator.IAuthenticatorController {

	public static final String TAG = "auth.AuthenticatorController";
	/**
	 * Container view id used by the two-argument constructor when no frame id is given; every
	 * dialog this class shows is added or replaced into this container.
	 */
	public static final int DEFAULT_ID = 0;
	
	final AbstractAuthenticator authenticator = null;
	private final FragmentActivity mActivity;
	private final AuthenticatorLoader mAuthenticatorLoader;
	private final IAuthorizationListener mListener;
	
	private final int mFrameId;
	
	private NativeAuthorizationDialog.IAuthenticatorViewBinder mAuthenticatorBinder;
	
	public AuthorizationController (FragmentActivity activity, List<AuthenticatorFactory.Services> authenticatorTypes, IAuthorizationListener listener) {
		this (activity, authenticatorTypes, listener, DEFAULT_ID);
	}
	
	public AuthorizationController (FragmentActivity activity, List<AuthenticatorFactory.Services> authenticatorTypes, IAuthorizationListener listener, int frameId) {
		super();
		
		mActivity = activity;
		mListener = listener;
		
		mFrameId = frameId;
		
		// The controller is passed twice, once as loader listener and once as authenticator
		// controller, so both loader outcomes and authenticator events come back to this object.
		mAuthenticatorLoader = new AuthenticatorLoader(activity, this, this, authenticatorTypes);
	}

	@Override
	public void onAuthSuccess(AbstractAuthenticator authenticator, String sessionId) {
		// Progress is hidden before anything else so the spinner from onAuthStart or loadingStart
		// does not stay on screen after the result.
		showProgress(null, false);
		
		if (authenticator != null) {
			AnalyticsHelper.sendSystemEvent("Authorization - success", authenticator.getName());
		}
		
		// The session id is set to "-1" and the id returned by the authenticator is stored
		// separately as the user session id.
		GlobalApplication.getRegistry()
		.setSessionId("-1");
		
		GlobalApplication.getRegistry()
		.setUserSessionId(sessionId);
		
		if (mListener != null) {
			// Completion is reported with a null dialog, so listeners must not rely on that
			// argument here.
			mListener.authorizationComplete(null);
		}
	}

	@Override
	public void onAuthFail(AbstractAuthenticator authenticator, String message) {
		showProgress(null, false);
		
		if (authenticator != null) {
			AnalyticsHelper.sendSystemEvent("Authorization - error", authenticator.getName());
		}
		
		// Failures are shown to the user as a long toast only; this path does not call the
		// listener.
		Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onAuthCancel(AbstractAuthenticator authenticator, boolean fromService) {
		
		// The native dialog is shown again only when the cancel came from the service. Any other
		// cancel leaves the current screen as it is.
		if (fromService) {
			NativeAuthorizationDialog fragment = new NativeAuthorizationDialog();
			fragment.setAuthenticators(mAuthenticatorLoader.authenticators);
			fragment.setViewBinder(getAuthenticatorBinder());
			setFragment(fragment, "auth.dialogs.NativeAuthorizationDialog");
		}
	}
	
	@Override
	public void loadingStart() {
		showProgress(mActivity.getString(R.string.global_native_auth_progredd_message_default), true);
	}
	
	@Override
	public void loadingSuccess() {
		showProgress(null, false);
		
		NativeAuthorizationDialog fragment = new NativeAuthorizationDialog();
		fragment.setAuthenticators(mAuthenticatorLoader.authenticators);
		fragment.setViewBinder(getAuthenticatorBinder());
		setFragment(fragment, "auth.dialogs.NativeAuthorizationDialog");
	}

	@Override
	public void loadingFail(RequestResult<?> requestResult) {
		showProgress(null, false);
		// A settings-loading failure goes through the same path as an authenticator failure, with
		// a null authenticator, so no analytics event is sent and only the toast appears.
		onAuthFail(null, mActivity.getString(R.string.global_native_auth_get_settings_problem));
	}
	
	@Override
	public void loadingCancel() {
		showProgress(null, false);
	}

	@Override
	public void onAuthStart(AbstractAuthenticator authenticator) {
		showProgress(mActivity.getString(R.string.global_native_auth_progredd_message_default), true);
	}

	@Override
	public void showWebFragment(AbstractAuthenticator authenticator, String url) {
		// open web view for authenticator if need
		
		WebAuthorizationDialog fragment = WebAuthorizationDialog.newDefaultInstance(mActivity, url);
		fragment.setListener(this);
		// Unlike executeWebAuthorization, this path replaces the current fragment and adds it to
		// the back stack, so Back returns to the previous screen.
		showFragment(authenticator, fragment, "auth.dialogs.WebAuthorizationDialog");
	}

	@Override
	public void showFragment(AbstractAuthenticator authenticator, Fragment fragment, String tag) {
		showProgress(null, false);
		replaceFragment(fragment, tag);
	}

	@Override
	public void showProgress(String text, boolean isVisible) {
		if (mListener != null) {
			mListener.showProgress(text, isVisible);
		}
	}


	@SuppressWarnings("unused")
	public void onStart() {
		AbstractAuthenticator selectedAuthenticator = getActiveAuthenticator();
		
		if (selectedAuthenticator != null) {
			selectedAuthenticator.start();
		}
	}
	
	@SuppressWarnings("unused")
	public void onResume() {
		AbstractAuthenticator selectedAuthenticator = getActiveAuthenticator();
		
		if (selectedAuthenticator != null) {
			selectedAuthenticator.resume();
		}
	}
	
	@SuppressWarnings("unused")
	public void onPause() {
		// The loader is cancelled only when the activity is actually finishing; a plain pause,
		// such as a rotation or another activity in front, keeps loading alive.
		if (mActivity.isFinishing()) {
			mAuthenticatorLoader.cancel();
		} 
		
		AbstractAuthenticator selectedAuthenticator = getActiveAuthenticator();
		
		if (selectedAuthenticator != null) {
			selectedAuthenticator.pause();
		}
	}
	
	@SuppressWarnings("unused")
	public void onStop() {
		AbstractAuthenticator selectedAuthenticator = getActiveAuthenticator();
		
		if (selectedAuthenticator != null) {
			selectedAuthenticator.stop();
		}
	}
	
	@SuppressWarnings("unused")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
				
		AbstractAuthenticator selectedAuthenticator = getActiveAuthenticator();
		
		// restore the authenticators list saved before the external activity was started
		if (selectedAuthenticator == null &&
				mAuthenticatorLoader.authenticators == null) {
			
			Serializable serializable = AuthenticatorsBundle.getSerializableFromBundle(AuthenticatorsBundle.BUNDLE_KEYS.KEY_AUTHENTICATORS_LIST);
			if (serializable != null && serializable instanceof AuthenticatorsBundle.AuthenticatorsList) {
				AuthenticatorsBundle.AuthenticatorsList list = (AuthenticatorsBundle.AuthenticatorsList)serializable;
				mAuthenticatorLoader.authenticators = list.getList();
				selectedAuthenticator = getActiveAuthenticator();
			}
		}
		
		// The saved list is removed on every result, restored or not, so a later result can never
		// pick up a stale list.
		AuthenticatorsBundle.removeItem(AuthenticatorsBundle.BUNDLE_KEYS.KEY_AUTHENTICATORS_LIST);
		
		
		if (selectedAuthenticator != null) {
			selectedAuthenticator.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finds the web dialog by the same tag that showWebFragment and executeWebAuthorization
		// use; it returns null when neither has shown one.
		WebAuthorizationDialog fragment = (WebAuthorizationDialog) mActivity.getSupportFragmentManager().findFragmentByTag("auth.dialogs.WebAuthorizationDialog");
		
		if (fragment != null && fragment.isVisible()) {
			
			// Only the first Back event is handled, not auto-repeats while the key is held.
			// Returning false lets the activity handle the key itself.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				
				return fragment.onBackPressed();
			}
		}
		
		return false;
	}

	
	public void execute() {
		// Starts the loader. Its outcome arrives through the loading callbacks above, which show
		// progress and then the native dialog or a failure toast.
		mAuthenticatorLoader.appendData();
	}
	
	public void executeWebAuthorization(String url) {
		
		WebAuthorizationDialog dialog = WebAuthorizationDialog.newDefaultInstance(mActivity, url);
		dialog.setListener(this);
		
		// Added on top of the container without a back stack entry, unlike showWebFragment, which
		// replaces the current fragment.
		setFragment(dialog, "auth.dialogs.WebAuthorizationDialog");
		
		showProgress(null, false);
	}
	
	public void setAuthenticatorBinder(NativeAuthorizationDialog.IAuthenticatorViewBinder binder) {
		mAuthenticatorBinder = binder;
	}
	
	public NativeAuthorizationDialog.IAuthenticatorViewBinder getAuthenticatorBinder() {
		return mAuthenticatorBinder;
	}
	
	protected AbstractAuthenticator getActiveAuthenticator() {
		// Returns the first authenticator in list order whose isSelected is true. It returns null
		// when the list is null, empty or has no selection, and callers skip the lifecycle call in
		// that case.
		AbstractAuthenticator resultAuthenticator = null;
		
		if (mAuthenticatorLoader.authenticators != null) {
			// select user requested authenticator
			Iterator<AbstractAuthenticator> it = mAuthenticatorLoader.authenticators.iterator();
			
			while(it.hasNext()) {
				AbstractAuthenticator authenticator = it.next();
				if (authenticator.isSelected()) {
					resultAuthenticator = authenticator;
					break;
				}
			}
		}
		
		return resultAuthenticator;
	}
	
	
	protected void setFragment(Fragment fragment, String tag) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
    	FragmentTransaction vFragmentTransaction = fm.beginTransaction();
    	vFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    	// add stacks the fragment over whatever is already in mFrameId and leaves no back stack
    	// entry, so Back does not remove it.
    	vFragmentTransaction.add(mFrameId, fragment, tag);
    	vFragmentTransaction.commit();
	}
	
	protected void replaceFragment(Fragment fragment, String tag) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction vFragmentTransaction = fm.beginTransaction();
    	vFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    	vFragmentTransaction.replace(mFrameId, fragment, tag);
    	// The back stack entry lets Back undo the replace and bring the previous fragment back.
    	vFragmentTransaction.addToBackStack(null);
    	vFragmentTransaction.commit();
	}
	
	public interface IAuthorizationListener {
		public void authorizationComplete(DialogFragment dialog);
		
		public void authorizationFail(DialogFragment dialog, String message);
		
		public void showProgress(String message, boolean isVisible);
	}

}
