/*
 * Shows one user's profile. When no profile object is held yet, UserQueryController loads it by
 * mUserId. Otherwise fillData binds the avatar, a blurred copy of it as the cover, the counters,
 * the about text, the city and social links, and the follow or logout buttons. Clicks go to
 * onClick, which opens feed screens, toggles following through UserSubscribePoster, or logs out.
 * On success the poster changes the shared UserFull in place and calls refreshData, which redraws
 * from mObject without querying again. mUserId comes from the arguments bundle and is saved back
 * to the state bundle under the same key.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.SimpleQueryLoader;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.SynchronizeBroadcastReceiver;
import ru.bribelia.eda.businesslayer.OnlineUserProvider;
import ru.bribelia.eda.businesslayer.objects.SocialNetworkFlat;
import ru.bribelia.eda.businesslayer.objects.UserFull;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;

public class UserFragment extends EdaFragment<UserFull> implements View.OnClickListener {
	public static final String TAG = "fragment.UserFragment";
	
	/**
	 * The same key is used to read the arguments and to save state, so a restored fragment reads
	 * its id back from the same place.
	 */
	public static final String EXTRA_USER_ID = "fragment.UserFragment_recipeId";
		
	/**
	 * Callers put the user id under EXTRA_USER_ID in the bundle; initializeFieldsAndData reads it
	 * from there.
	 */
	public static final UserFragment newInstance(Bundle arguments) {
		UserFragment f = new UserFragment();
		f.setArguments(arguments);
		return f;
	}
	
	private final UserQueryController mUserQueryController = new UserQueryController();
	
    private long mUserId;
    
    /**
     * Milliseconds the follow progress dialog stays up at the least, measured from
     * createAndStartTask.
     */
    private static final long MIN_SUBSCRIBE_PENDING_TIME = 2000;
    
    /**
     * Sends one follow or unfollow request and keeps the target user and the wanted state until
     * the result arrives; one instance is reused for every click.
     */
    protected class UserSubscribePoster extends SimpleQueryLoader {
    	private long timestampBegin;
    	
    	public UserFull user;
    	public boolean value;
    	
    	/**
    	 * Does nothing, so a request only starts through the overload that supplies the user and
    	 * the wanted state.
    	 */
    	@Override
    	@Deprecated
    	public void execute() { }
    	
    	/**
    	 * Built once on first use and shown again for each later request.
    	 */
    	public AlertDialog mDialog;
    	
    	public void execute(FragmentActivity activity, UserFull user, boolean value) {
    		// Runs before the new arguments are stored, because cancel resets user and value; done
    		// the other way round, the request would go out with a null user.
    		cancel();
    		
    		this.user = user;
    		this.value = value;
    		
    		if (mDialog == null) {
        		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		View dialogView = inflater.inflate(R.layout.layout_delay, null);
    			
    			// The dialog is not cancelable, so the back key cannot dismiss it; the cancel
    			// listener only stops the task if the dialog is cancelled from code.
    			mDialog = new AlertDialog.Builder(UserFragment.this.getActivity())
    					.setCancelable(false).setView(dialogView)
    					.setOnCancelListener(new DialogInterface.OnCancelListener() {
    						@Override
    		                public void onCancel(DialogInterface dialog) {
    		                    if (task != null) {
    		                        task.cancel(true);
    		                    }
    		                }
    					}).create();
    		}
    		
    		mDialog.show();
    		// The task is kept so the dialog's cancel listener can stop it.
    		task = createAndStartTask();
    	}
        
        @Override
        public void onSuccess(RequestResult<?> result, Object object) {
        	super.onSuccess(result, object);
        	// Example: if the request took 500 ms, deltaTime is 500, timeEnded is false and the
        	// thread sleeps 1500 ms; if it took 2500 ms, no sleep happens. The sleep blocks
        	// whichever thread delivers onSuccess.
        	long timestampEnd = System.currentTimeMillis();
        	long deltaTime = timestampEnd - timestampBegin;
        	boolean timeEnded = MIN_SUBSCRIBE_PENDING_TIME <= deltaTime;
        	long deltaSleepTime = MIN_SUBSCRIBE_PENDING_TIME - deltaTime;
        	
        	// Keep the progress dialog visible for at least MIN_SUBSCRIBE_PENDING_TIME
        	if (!timeEnded) {
        		try {
        			Thread.sleep(deltaSleepTime);
        		} catch (Exception e) {
        			ALog.e(e.getMessage());
        		}
        	}
        	
        	mDialog.dismiss();
        	
        	// This user is the same object as mObject when the click handler starts the request,
        	// so the redraw below shows the new state; for example 10 followers become 11 after a
        	// follow.
        	user.isFollowByCurrentUser = value;
        	
        	if (value)
        		user.followersCount++;
        	else
        		user.followersCount--;
        	// Tells the launching activity that the follow state changed, unless the screen is gone.
        	if (getActivity() != null) {
        		getActivity().setResult(Activity.RESULT_OK);
        		// mObject is set by now, so refreshData only redraws and does not query again.
        		refreshData();
        	}
        }
        
        @Override
        public void onCancel() {
        	super.onCancel();
        	mDialog.dismiss();
        }
        
        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
        	super.onFail(result, exception);
        	mDialog.dismiss();
        }
        
		@Override
        public Future<?> createAndStartTask() {
        	// The start time is taken here, after the dialog is shown, so the minimum display time
        	// counts from when the request begins.
        	timestampBegin = System.currentTimeMillis();
        	
        	// Passes this as the callback, so onSuccess, onFail or onCancel above receives the
        	// outcome.
        	return OnlineUserProvider.getInstance().followUserAsync(user.id, value, this);
        }
        
        @Override
        public void cancel() {
            super.cancel();
            
            user = null;
            value = false;
        }
    }
    /**
     * A single poster per fragment, so its dialog is created once and onDetach can find it.
     */
    private final UserSubscribePoster mUserSubscribePoster = new UserSubscribePoster();

	/**
	 * Loads the profile for mUserId and redraws the screen when the load succeeds.
	 */
	protected class UserQueryController extends AppendLoader {
		protected UserQueryController() {
		}

		@Override
		public void onSuccess(RequestResult<?> result, Object object) {
			super.onSuccess(result, object);
			
			refreshData(); 
		}
		
        @Override
        public Future<?> startTask() {
            // Reads mUserId when the task starts, so initializeFieldsAndData must have run before
            // the first execute.
            return OnlineUserProvider.getInstance().getAsync(mUserId, this);
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
	}

	@Override
	protected void initializeFieldsAndData(Bundle args, boolean savedState) {
		super.initializeFieldsAndData(args, savedState);
		
		// Bundle.getLong gives 0 when the key is missing.
		mUserId = args.getLong(EXTRA_USER_ID);
		// Reports the screen view for this user id as soon as the id is known.
		AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedUserPath(mUserId));
	}
	
	@Override
	protected void saveFieldsAndData(Bundle outState) {
		super.saveFieldsAndData(outState);
		outState.putLong(EXTRA_USER_ID, mUserId);
	}
	
	@Override
    public void onAttachLayout(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        super.onAttachLayout(inflater, rootContainer, savedInstanceState);
        
        // Attaches layout_user directly to the root container supplied by the base class.
        inflater.inflate(R.layout.layout_user, rootContainer, true);
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
	
	@Override
	public void refreshData() {
		// With no profile yet, the query starts and its onSuccess calls back here; with a profile,
		// the screen is drawn and the first load is marked complete.
		if (mObject == null)
			mUserQueryController.execute();
		else {
			fillData();
			firstStartLoadComplete();
		}
	}
	
	@Override
	public void onDetach() {
		// Cancels the profile load before detaching so its callback does not touch a fragment
		// without an activity. A follow request goes on; its dialog goes with the activity.
		mUserQueryController.cancel();
		// The dialog stays null if no follow was ever attempted.
		if (mUserSubscribePoster.mDialog != null) {
			mUserSubscribePoster.mDialog.dismiss();
		}
		
		super.onDetach();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.user_button_recipes:
			// Opens a DashboardActivity feed for this user, passing the extra values as given.
			intent = DashboardActivity.getUserFeedIntent(getActivity(), mUserId, 1, 2);
			startActivity(intent);
			break;
		case R.id.user_button_photos:
			intent = DashboardActivity.getUserFeedIntent(getActivity(), mUserId, 4);
            startActivity(intent);
			break;
		case R.id.user_button_subscribe:
		// Both buttons share one handler. The wanted state is the inverse of the current flag, so
		// one click either follows or unfollows. mObject is non-null here because these listeners
		// are only set in fillData.
		case R.id.user_button_unsubscribe:
			// Returns false and starts authorization when nobody is signed in, so no request is
			// sent.
			if (checkAuthorization()) {
				AnalyticsEdaHelper.sendUIEvent("Subscribe", AnalyticsEdaHelper.getFormedUserPath(mUserId, null));
				mUserSubscribePoster.execute(getActivity(), mObject, !mObject.isFollowByCurrentUser);
			}
			break;
		case R.id.user_button_logout:
			// Logging out clears web view data and cookies, resets the stored session, and cancels
			// the synchronizer for this activity.
			logoutSocial();
            EdaApplication.getRegistry().resetUserSession();
            SynchronizeBroadcastReceiver.cancel(getActivity());

			break;
		}
	}
	
	private void logoutSocial() {
		clearCache();
	}
	
	@SuppressWarnings("deprecation")
	private void clearCache() {
		// Deletes the web view databases and then all cookies through CookieManager.
		Context ctx=getActivity();
		ctx.deleteDatabase("webview.db");
		ctx.deleteDatabase("webviewCache.db");
		
		// CookieSyncManager.createInstance runs before CookieManager is used, as older platform
		// versions require.
		CookieSyncManager.createInstance(ctx);
		CookieManager cookieManager=CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	private void fillData() {
		ImageView userCover = (ImageView)getView().findViewById(R.id.user_cover);
		ImageView userAvatar = (ImageView)getView().findViewById(R.id.user_avatar);
        // avatarUrl must be non-null; an empty string clears both images instead of loading.
        boolean hasPhoto = mObject.avatarUrl.length() > 0;
		
		// Show user avatar
		if (hasPhoto) {
			// A 3x3 weight matrix for the convolution applied to the cover image.
			double[][] GaussianBlurConfig = new double[][] {
				new double[] { 0.045, 0.057, 0.045 },
				new double[] { 0.057, 0.071, 0.057 },
				new double[] { 0.045, 0.057, 0.045 },
			};
			BitmapLoader.ConvolutionMatrix convMatrix = new BitmapLoader.ConvolutionMatrix(3);
			convMatrix.applyConfig(GaussianBlurConfig);
			convMatrix.Factor = 5;
			convMatrix.Offset = 0;
			
			// The same URL is loaded twice: the cover gets the convolution matrix, and the avatar
			// is shown unfiltered. Both fade in with the same animation.
			BitmapLoader.getInstance().loadBitmapForView(userCover, null,
			        mObject.avatarUrl, AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_show), null, convMatrix);
			BitmapLoader.getInstance().loadBitmapForView(userAvatar, null,
			        mObject.avatarUrl, AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_show), null);
        } else {
        	userCover.setImageDrawable(null);
        	userAvatar.setImageDrawable(null);
        }
		
		TextView userNameView = (TextView)getView().findViewById(R.id.user_name);
		userNameView.setText(mObject.name);
		
		// Show user counts
		TextView userFollowersView = (TextView)getView().findViewById(R.id.user_followers);
		String userFollowersString = Integer.toString(mObject.followersCount);
		SpannableString userFollowersSpannable = new SpannableString(getString(R.string.caption_user_followers, userFollowersString));
		// Bold and black are applied to the last N characters, where N is the length of the number
		// string, so the caption must end with the count. Example: 42 followers gives N = 2 and
		// styles the final "42".
		userFollowersSpannable.setSpan(new StyleSpan(Typeface.BOLD), userFollowersSpannable.length() - userFollowersString.length(),
		        userFollowersSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userFollowersSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), userFollowersSpannable.length() - userFollowersString.length(),
		        userFollowersSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userFollowersView.setText(userFollowersSpannable);
		
		TextView userFollowingView = (TextView)getView().findViewById(R.id.user_following);
		String userFollowingString = Integer.toString(mObject.followingCount);
		SpannableString userFollowingSpannable = new SpannableString(getString(R.string.caption_user_following, userFollowingString));
		userFollowingSpannable.setSpan(new StyleSpan(Typeface.BOLD), userFollowingSpannable.length() - userFollowingString.length(),
		        userFollowingSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userFollowingSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), userFollowingSpannable.length() - userFollowingString.length(),
		        userFollowingSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userFollowingView.setText(userFollowingSpannable);
		
		// Show user counters
		View userButton;
		TextView userValueView;
		boolean hasValue;
		
		userButton = getView().findViewById(R.id.user_button_recipes);
		userValueView = (TextView)getView().findViewById(R.id.user_recipes_value);
		// A zero count hides the value and disables the button, so there is no link to an empty
		// feed.
		hasValue = mObject.recipeActivityCount > 0;
		if (hasValue) {
			userValueView.setText(Integer.toString(mObject.recipeActivityCount));
		}
		ViewHelper.setBlockPresent(userValueView, hasValue);
		userButton.setOnClickListener(this);
		ViewHelper.setBlockEnabled(userButton, hasValue);
		
		userButton = getView().findViewById(R.id.user_button_photos);
		userValueView = (TextView)getView().findViewById(R.id.user_photos_value);
		hasValue = mObject.photoActivityCount > 0;
		if (hasValue) {
			userValueView.setText(Integer.toString(mObject.photoActivityCount));
		}
		ViewHelper.setBlockPresent(userValueView, hasValue);
		userButton.setOnClickListener(this);
		ViewHelper.setBlockEnabled(userButton, hasValue);
		
		// Show about user block
		View aboutBlock = getView().findViewById(R.id.user_about_block);
		// Hidden when about is empty; the text is only set when present.
		Boolean hasAbout = mObject.about.length() > 0;
		if (hasAbout) {
			TextView aboutView = (TextView)aboutBlock.findViewById(R.id.user_about);
			aboutView.setText(mObject.about);
			aboutBlock.setOnClickListener(this);
		}
		ViewHelper.setBlockPresent(aboutBlock, hasAbout);
		
		// Show extras
		ViewGroup extras = (ViewGroup)getView().findViewById(R.id.user_extras);
		boolean hasExtra = false;
		boolean hasCity = mObject.city.length() > 0;
		// A null or empty array both count as having no social networks.
		boolean hasSocialNetworks = mObject.socialNetworks != null && mObject.socialNetworks.length > 0;
		hasExtra = hasCity || hasSocialNetworks;
		if (hasExtra) {
			// Rows are removed first so that repeated redraws do not duplicate the city and
			// network rows. When there are no extras, the old rows stay but the block is hidden.
			extras.removeAllViews();
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			if (hasCity) {
				addUserExtra(inflater, extras, R.string.caption_user_city, mObject.city, null);
			}
			if (hasSocialNetworks) {
				Uri userExtraUri;
				CommonConstants.SocialNetworks network;
				for (SocialNetworkFlat socialNetwork : mObject.socialNetworks) {
					network = CommonConstants.SocialNetworks.getById(socialNetwork.networkID);
					userExtraUri = getLinkByNetwork(network, socialNetwork.userProfileUrl);
					// A network is skipped when getLinkByNetwork returns null, which happens only
					// for a null or empty profile URL.
					if (userExtraUri != null)
						addUserExtra(inflater, extras, network.nameResId, socialNetwork.userDisplayName, userExtraUri);
				}
			}
		}
		ViewHelper.setBlockPresent(extras, hasExtra);
		
		// common buttons block
		View logoutButton = getView().findViewById(R.id.user_button_logout);
		View subscribeButton = getView().findViewById(R.id.user_button_subscribe);
		View unSubscribeButton = getView().findViewById(R.id.user_button_unsubscribe);
		logoutButton.setOnClickListener(this);
		subscribeButton.setOnClickListener(this);
		unSubscribeButton.setOnClickListener(this);
		
		// On your own profile only logout is shown; on anyone else's exactly one of follow or
		// unfollow is shown, chosen by the follow flag.
		if (mObject.id == EdaApplication.getRegistry().getCurrentUserId()) {
		    // hide both of them
		    ViewHelper.setBlockPresent(subscribeButton, false);
		    ViewHelper.setBlockPresent(unSubscribeButton, false);
			// show logout button
		    ViewHelper.setBlockPresent(logoutButton, true);
		} else {
			ViewHelper.setBlockPresent(subscribeButton, !mObject.isFollowByCurrentUser);
			ViewHelper.setBlockPresent(unSubscribeButton, mObject.isFollowByCurrentUser);
			ViewHelper.setBlockPresent(logoutButton, false);
		}
	}
	
	private View addUserExtra(LayoutInflater inflater, ViewGroup root, int resNameId, String value, final Uri uri) {
		// Inflated with attachToRoot false so that the row view itself is returned; it is added to
		// root explicitly below.
		View resultView = inflater.inflate(R.layout.item_user_extra, root, false);
		
		TextView extraNameView = (TextView)resultView.findViewById(R.id.user_extra_name);
		extraNameView.setText(resNameId);
		
		TextView extraValueView = (TextView)resultView.findViewById(R.id.user_extra_value);
		extraValueView.setText(value);
		final boolean hasUri = uri != null;
		if (hasUri) {
			extraValueView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsEdaHelper.sendUIEvent("OpenSocialProfile",
                            AnalyticsEdaHelper.getFormedUserPath(mUserId));

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				}
			});
		}
		
		// Rows without a link are shown disabled and have no click handler.
		ViewHelper.setBlockEnabled(extraValueView, hasUri);
		
		root.addView(resultView);
		
		return resultView;
	}
	
	/**
	 * Returns null for a missing URL. For Facebook and Twitter it swaps in an app link when an
	 * installed app can open one, and otherwise it keeps the parsed web URL. Other networks keep
	 * the parsed URL unchanged.
	 */
	private Uri getLinkByNetwork(CommonConstants.SocialNetworks network, String url) {
	    if (url == null || url.length() == 0)
	        return null;

		Uri resultUrl = Uri.parse(url), newUrl;
		switch (network) {
		case FACEBOOK:
		    newUrl = getFacebookUri(resultUrl);
		    resultUrl = newUrl != null ? newUrl : resultUrl;
		    break;
		case TWITTER:
		    newUrl = getTwitterUri(resultUrl);
            resultUrl = newUrl != null ? newUrl : resultUrl;
            break;
		}
		
		return resultUrl;
	}
	
    private Uri getFacebookUri(Uri uri) {
        String id = uri.getQueryParameter("id");
        if (id != null && id.length() > 0) {
            uri = Uri.parse("fb://profile/" + id);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
            if (activities.size() > 0)
                return uri;
        }

        return null;
    }
    
    private Uri getTwitterUri(Uri uri) {
        String login = uri.getPathSegments().get(0);
        if (login != null && login.length() > 0) {
            uri = Uri.parse("twitter://user?screen_name=" + login);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
            if (activities.size() > 0)
                return uri;
        }

        return null;
    }

    private boolean checkAuthorization() {
        // A current user id of 0 means nobody is signed in. The host activity must implement
        // DashboardFragment.IDashboardManager for the cast below to succeed.
        boolean result = EdaApplication.getRegistry().getCurrentUserId() != 0;
        if (!result) {
            ((DashboardFragment.IDashboardManager)getActivity()).startAuthorization();
        }

        return result;
    }
}
