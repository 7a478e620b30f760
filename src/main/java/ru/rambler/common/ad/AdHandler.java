/*
 * Drives one ad banner from its XML request through loading, display and clicks. startLoading
 * moves the state from Idle to Loading and runs a background task that skips the network while a
 * stored next-request time is still in the future. The result is mapped into AdData and then
 * passed to an image task, and onDataCallback sets the final state, notifies each waiting observer
 * once and clears the list. Banner show and hide send their control pixels at most once each, and
 * a show also stores the next allowed request time in shared preferences. A click opens the URI
 * directly or, for a fullscreen view with a subclass-supplied activity, through an activity picker
 * whose result comes back through onBrowserChooserResult.
 */
package ru.rambler.common.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.rambler.common.ad.adfox.AdFoxData;
import ru.rambler.common.ad.adfox.AdFoxDataLoader;
import ru.rambler.common.ad.adfox.AdManager;

public class AdHandler
{
	private final static String LOG_TAG = AdHandler.class.getName();

	/**
	 * Converts adShowInterval from seconds to milliseconds.
	 */
	private final static int MILLISECONDS = 1000;

	/**
	 * Request code for the picker; onBrowserChooserResult acts only on results that carry it.
	 */
	public static final int REQUEST_BROWSER_CHOOSER = 4587;
	
	protected final Context context;
    protected final boolean allowCache;
	protected final boolean wifiOnly;
	
	private URI adFoxXmlUri;

	private AdFoxDataLoader.LoadingTask<?> bannerDataLoadingTask;

	/**
	 * Moves Idle, then Loading, then NoData or Loaded; nothing in this class sets it back to Idle,
	 * so startLoading returns false once a load has finished.
	 */
	protected State state = State.Idle;
	private AdData adData;
	/**
	 * Observers waiting for the current load; the list is emptied after every result.
	 */
	private final ArrayList<AdContentObserver> observers = new ArrayList<AdContentObserver>();

	/**
	 * These flags are never reset here, so each control pixel is sent at most once per handler.
	 */
	private boolean loadControlLoaded = false;
	private boolean closeControlLoaded = false;
	private boolean isClickPerformed = false;

	/**
	 * Kept only while the picker is open and cleared when its result arrives.
	 */
	private Uri currentShowUri;
	private AdView currentShowView;

	public AdHandler(Context context, String adfoxXmlUrl, boolean wifiOnly, boolean allowCache) {
		this.context = context;
		this.wifiOnly = wifiOnly;

		AdManager.init(context);
		AdFoxDataLoader.init(context);

		setAdFoxXmlUrl(adfoxXmlUrl);
        this.allowCache = allowCache;
	}
	
	public void setAdFoxXmlUrl(String adfoxXmlUrl) {
		try {
			// An empty string is treated like null, which leaves no URI and makes startLoading
			// from Idle throw.
			this.adFoxXmlUri = (adfoxXmlUrl != null && adfoxXmlUrl.length() > 0)
				? new URI(adfoxXmlUrl) : null;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid AdFox url: " + adfoxXmlUrl);
		}
	}
	
	/**
	 * Recycles each non-null image and drops the data, but the state is left as it is, so getData
	 * can return null while the state still reads Loaded.
	 */
	public synchronized void recycleBitmaps() {
		if (adData != null) {
			for (Bitmap bmp : adData.images) {
				if (bmp != null) {
					try {
						bmp.recycle();
					} catch (Throwable t) {
						Log.e(LOG_TAG, "Error while bitmap recycling", t);
					}
				}
			}
		}
		adData = null;
	}

	public State getState() {
		return state;
	}

	public AdData getData() {
		return adData;
	}

	public URI getAdUri() {
		return adFoxXmlUri;
	}

	public void onNoData(AdView adView) {
		// Optional empty implementation for client code
	}

	public boolean performBannerClick(AdView adView) {
		return onBannerClick(adView, getData());
	}

	/**
	 * Returns true only when the URI was opened directly; when the picker is launched it returns
	 * false and the outcome arrives later through onBrowserChooserResult.
	 */
	public boolean onBannerClick(AdView adView, AdData adData) {
		boolean flag = false;
		if (adData.clickUri != null) {
			try {
				// Converts java.net.URI to android.net.Uri through its string form.
				Uri clickUri = Uri.parse(adData.clickUri.toString());
				flag = checkDefaultBrowserAndShowUri(adView, clickUri);
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Unable to open clickUri", t);
			}
		}
		return flag;
	}

    public boolean isClickPerformed() {
        return isClickPerformed;
    }

	protected boolean checkDefaultBrowserAndShowUri(AdView view, Uri currentShowUri) {
		Intent queryIntent = new Intent(Intent.ACTION_VIEW, currentShowUri);
		// NEW_TASK is needed because the stored context may not be an activity.
		queryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		boolean processed = false;
        List<ResolveInfo> infoList = null;
        Activity activity = getActivity();
        // The package query runs only for a fullscreen view with an activity and when the subclass
        // opts in; otherwise infoList stays null and the URI opens directly.
        if ((activity != null) && (view != null)
                && view.isFullscreen()
                && useCustomBrowserChooser()) {
            infoList = context.getPackageManager().queryIntentActivities(queryIntent, 0);
        }
        if ((infoList != null) && isChooserRequired(infoList)) {
			if (view != null) {
				// The timer is paused while the user chooses and resumed in
				// onBrowserChooserResult.
				view.stopTimer();
			}
			// Saved so the picker's result can be pointed at this URI and this view.
			this.currentShowUri = currentShowUri;
			this.currentShowView = view;

			Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
			pickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pickIntent.putExtra(Intent.EXTRA_INTENT, queryIntent);

			activity.startActivityForResult(pickIntent, REQUEST_BROWSER_CHOOSER);
		} else {
			context.startActivity(queryIntent);
			// Once set, isClickPerformed stays true because nothing here clears it.
			isClickPerformed = true;
			processed = true;
		}
		return processed;
	}

    /**
     * Overriding child may return current activity to show custom browser chooser
     * @return current activity
     */
    protected Activity getActivity() {
        return null;
    }

    /**
     * Overriding child need to return true for custom browser chooser support
     * @return true if use custom browser chooser, false otherwise
     */
    public boolean useCustomBrowserChooser() {
        return false;
    }

	/**
	 * Meant to be fed from onActivityResult; it returns true for the picker's request code even
	 * when the user cancelled and data is null, so the caller knows the result was consumed.
	 */
	public boolean onBrowserChooserResult(int requestCode, int resultCode, Intent data) {
		boolean processed = false;
		if (requestCode == REQUEST_BROWSER_CHOOSER) {
			try {
                boolean adViewVisible = (currentShowView != null);
                if (adViewVisible && !currentShowView.resumeTimer()) {
                    Log.w(LOG_TAG, "Unable to resume AdView timer");
                }
				if (currentShowUri != null && data != null) {
					try {
						// The picked component's intent gets the saved URI as its data before it
						// is started.
						data.setData(currentShowUri);
						context.startActivity(data);
						isClickPerformed = true;
                        if (adViewVisible) {
                            currentShowView.onBannerClicked();
                        }
					} catch (Throwable t) {
						Log.e(LOG_TAG, "Unable to open clickUri", t);
					}
				}
			} finally {
				currentShowUri = null;
				currentShowView = null;
			}
			processed = true;
		}
		return processed;
	}

	// A chooser is needed only when several handlers exist and none of them is the default
	private boolean isChooserRequired(List<ResolveInfo> infoList) {
		int length = infoList.size();
		// Zero or one handler needs no picker; for example, three handlers with none marked
		// default give true, while three with one default give false.
		boolean result = (length != 0) && (length != 1);
		if (result) {
			for (ResolveInfo info : infoList) {
				if (info.isDefault) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Opens a URL without any picker and returns true only if startActivity did not throw.
	 */
	public static boolean viewURL(Context context, String url) {
		boolean processed = false;
		try {
			Uri currentShowUri = Uri.parse(url);
			Intent queryIntent = new Intent(Intent.ACTION_VIEW, currentShowUri);
			queryIntent.setFlags(queryIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(queryIntent);
			processed = true;
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Unable to open clickUri", t);
		}
		return processed;
	}

	public void performBannerShow(AdView adView) {
		onBannerShow(adView, getData());
	}

	public void onBannerShow(AdView adView, AdData adData) {
		// Runs only on the first show; the flag is set even without a load URI, and the
		// next-request time is written only when adData is non-null.
		if (!loadControlLoaded) {
			URI loadControlUri = ((adData == null) ? null : adData.loadControlUri);
			if (loadControlUri != null) {
				AdFoxDataLoader.loadControlPixel(loadControlUri, wifiOnly);
				loadControlLoaded = true;
			} else {
				loadControlLoaded = true;
			}
			updateNextRequestTimestamp(adFoxXmlUri, adData);
		}
	}

	protected void performBannerHide(AdView adView) {
		onBannerHide(adView, getData());
	}

	public void onBannerHide(AdView adView, AdData adData) {
		// Unlike show, the flag is set only when a close URI exists, so a hide without one leaves
		// a later hide free to send it.
		if (!closeControlLoaded) {
			URI closeControlUri = ((adData == null) ? null : adData.closeControlUri);
			if (closeControlUri != null) {
				AdFoxDataLoader.loadCloseControl(closeControlUri, wifiOnly);
				closeControlLoaded = true;
			}
		}
	}

	protected void onOverlayViewShown(AdView adView) {
		onOverlayViewShown(adView, getData());
	}

	public void onOverlayViewShown(AdView adView, AdData adData) {}

	public void runMainActivityDelayed(final Activity currentActivity, final Class<? extends Activity> activityClass) {
		runMainActivityDelayed(new Handler(), currentActivity, activityClass);
	}

	/**
	 * Runs runMainActivity 100 ms later on the handler's thread.
	 */
	public void runMainActivityDelayed(Handler hnd, final Activity currentActivity, final Class<? extends Activity> activityClass) {
		hnd.postDelayed(new Runnable() {
			@Override
			public void run() {
				runMainActivity(currentActivity, activityClass);
			}
		}, 100);
	}

	public void runMainActivityDelayed(Handler hnd, final Activity currentActivity,
			final Class<? extends Activity> activityClass, final Integer enterAnim, final Integer exitAnim) {
		hnd.postDelayed(new Runnable() {
			@Override
			public void run() {
				runMainActivity(currentActivity, activityClass, enterAnim, exitAnim);
			}
		}, 100);
	}

	public void runMainActivityDelayed(Handler hnd, final Activity currentActivity,
			final Intent intent, final Integer enterAnim, final Integer exitAnim) {
		hnd.postDelayed(new Runnable() {
			@Override
			public void run() {
				runMainActivity(currentActivity, intent, enterAnim, exitAnim);
			}
		}, 100);
	}

	public void runMainActivity(Activity currentActivity, Class<? extends Activity> activityClass) {
		runMainActivity(currentActivity, activityClass, null, null);
	}

	public void runMainActivity(Activity currentActivity, Class<? extends Activity> activityClass, Integer enterAnim, Integer exitAnim) {
		Intent mainIntent = new Intent(currentActivity, activityClass);
		runMainActivity(currentActivity, mainIntent, enterAnim, exitAnim);
	}

	public void runMainActivity(Activity currentActivity, Intent mainIntent, Integer enterAnim, Integer exitAnim) {
		try {
			// setFlags replaces any flags already on the intent with CLEAR_TOP alone.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(mainIntent);
			// The transition is overridden only when both animations are given.
			if ((enterAnim != null) && (exitAnim != null)) {
				currentActivity.overridePendingTransition(enterAnim, exitAnim);
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Unable to run main activity", t);
		}
		// The current activity finishes even when starting the main one failed.
		currentActivity.finish();
	}

	/**
	 * Returns false after a finished load without registering the observer; while Loading it only
	 * adds the observer, and duplicates are ignored.
	 */
	public synchronized boolean startLoading(AdContentObserver adView) {
		boolean result = true;
		switch (state) {
			case NoData:
			case Loaded:
				result = false;
				break;
			case Loading:
				registerContentObserver(adView);
				break;
			case Idle:
				registerContentObserver(adView);
				if (adFoxXmlUri != null) {
					// Old data is dropped and any leftover task is cancelled before a new fetch
					// starts.
					adData = null;
					if (bannerDataLoadingTask != null) {
						bannerDataLoadingTask.cancel(true);
					}
					state = State.Loading;

					bannerDataLoadingTask = createLoadTask(getDataTimeout(), wifiOnly);
					bannerDataLoadingTask.execute(adFoxXmlUri);
				} else {
					// The observer is already registered and the state stays Idle when this
					// throws.
					throw new IllegalStateException("Banner URL is not specified.");
				}
				break;
			default:
				throw new IllegalStateException("Invalid state: " + state);
		}
		return result;
	}

	/**
	 * Wraps the XML task so that, when isRequestRequired says no, it returns a result marked as no
	 * banner instead of fetching.
	 */
	protected AdFoxDataLoader.LoadingTask<?> createLoadTask(int timeout, boolean wifiOnly) {
		return new AdFoxDataLoader.XmlLoadingTask(adFoxDataCallback, timeout, wifiOnly) {
			@Override
			protected AdFoxData doInBackground(URI... params) {
				AdFoxData adFoxData;
				URI requestUri = params[0];
				if (isRequestRequired(requestUri)) {
					adFoxData = super.doInBackground(params);
				} else {
					adFoxData = new AdFoxData();
					adFoxData.setNoBanner(true);
				}
				return adFoxData;
			}
		};
	}

	/**
	 * Skips the request while the stored time is ahead: a time 60 s in the future gives a delta of
	 * 60000, which is greater than 0, so the result is false. A missing key reads as 0, and any
	 * error leaves the result true.
	 */
	protected boolean isRequestRequired(URI requestUri) {
		boolean result = true;
		String prefName = null;
		if (requestUri != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences("RamblerAd", 0);
				prefName = getPreferencesName(requestUri);
				if ((prefName != null) && (prefName.length() > 0)) {
					long nextRequestTimestamp = prefs.getLong(prefName, 0);
					long delta = nextRequestTimestamp - new Date().getTime();
					if (delta > 0) {
						result = false;
						Log.i(LOG_TAG, "Ad request skipped. Next request timestamp: " + nextRequestTimestamp);
					}
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Unable to check last ad request preference: " + prefName, t);
			}
		}
		return result;
	}

	/**
	 * Stores now plus the interval: 300 s gives now + 300000 ms, and a negative interval stores 0,
	 * which allows the next request at once.
	 */
	private void updateNextRequestTimestamp(URI requestUri, AdData adData) {
		String prefName = null;
		if ((requestUri != null) && (adData != null)) {
			try {
				SharedPreferences prefs = context.getSharedPreferences("RamblerAd", 0);
				prefName = getPreferencesName(requestUri);
				if ((prefName != null) && (prefName.length() > 0)) {
					long nextRequestTimestamp = 0;
					if (adData.adShowInterval >= 0) {
						nextRequestTimestamp = new Date().getTime() + (adData.adShowInterval * MILLISECONDS);
					}
					// commit writes to disk synchronously on the calling thread.
					prefs.edit().putLong(prefName, nextRequestTimestamp).commit();
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Unable to set next ad request timestamp. Preference name: " + prefName, t);
			}
		}

	}

	/**
	 * The full URI string is the throttle key, so URIs that differ at all are throttled separately
	 * unless a subclass overrides this.
	 */
	protected String getPreferencesName(URI adFoxXmlUri) {
		return adFoxXmlUri.toString();
	}

	protected int getDataTimeout() {
		return 10000;
	}

	protected boolean isLoadControlRequired() {
		return true;
	}

	public enum State {Idle, Loading, NoData, Loaded}

	/**
	 * The state becomes Loading with no task running, so observers that startLoading adds
	 * afterwards hear back only when onDataCallback next runs.
	 */
	protected void restoreData(AdData adData) {
		if (adData != null) {
			this.adData = adData;
			this.state = State.Loading;
		}
	}

	private synchronized void registerContentObserver(AdContentObserver adView) {
		// Called while the handler's lock is already held by startLoading, which is allowed
		// because Java locks are reentrant; equals decides duplicates.
		if (!observers.contains(adView)) {
			observers.add(adView);
		}
	}

	private final AdFoxDataLoader.AdFoxDataCallback adFoxDataCallback = new AdFoxDataLoader.AdFoxDataCallback() {
		@Override
		public void onDataReceived(AdFoxData newAdFoxData) {
			synchronized (AdHandler.this) {
				if (newAdFoxData != null && !newAdFoxData.isNoBanner()) {
					AdData newAdData = new AdData(adFoxXmlUri);
					// A static banner URI wins over the animated one, and URI.create throws
					// IllegalArgumentException for a malformed animated URL.
					if (newAdFoxData.getStaticBannerUri() != null) {
						newAdData.imagesUri.add(newAdFoxData.getStaticBannerUri());
					} else if (newAdFoxData.getAnimatedBannerUrl() != null) {
						newAdData.imagesUri.add(URI.create(newAdFoxData.getAnimatedBannerUrl()));
					}
					newAdData.expandedImageUri = newAdFoxData.getExpStaticBannerUri();
					newAdData.clickUri = newAdFoxData.getClickUri();
					newAdData.loadControlUri = newAdFoxData.getLoadControlUri();
					newAdData.expandControlUri = newAdFoxData.getExpandControlUri();
					newAdData.closeControlUri = newAdFoxData.getCloseControlUri();
					newAdData.timeOut = newAdFoxData.getTimeOut();
					newAdData.textColor = newAdFoxData.getTextColor();
					newAdData.backgroundColor = newAdFoxData.getBkgColor();
					newAdData.timerText = newAdFoxData.getTimerText();

					// A null or non-positive value falls back, for example a repeat interval of -3
					// becomes 10.
					if ((newAdFoxData.listOffset != null) && (newAdFoxData.listOffset > 0)) {
						newAdData.listOffset = newAdFoxData.listOffset;
					} else {
						newAdData.listOffset = 0;
					}

					if ((newAdFoxData.listRepeatInterval != null) && (newAdFoxData.listRepeatInterval > 0)) {
						newAdData.listRepeatInterval = newAdFoxData.listRepeatInterval;
					} else {
						newAdData.listRepeatInterval = 10;
					}

					// Without extra parameters, adShowInterval stays 0 and isInternal stays true.
					boolean hasExtra = (newAdFoxData.extraParameters != null);
					if (hasExtra) {
						newAdData.specialSectionName = newAdFoxData.extraParameters.get("SpecialSectionName");
						try {
							String v = newAdFoxData.extraParameters.get("AdShowInterval");
							// A missing or non-numeric value makes parseInt throw, which gives 0.
							newAdData.adShowInterval = Integer.parseInt(v);
						} catch (Throwable t) {
							newAdData.adShowInterval = 0;
						}
						try {
							String v = newAdFoxData.extraParameters.get("IsInternal");
							// "0" gives false, any other integer gives true, and a missing or
							// invalid value gives true.
							newAdData.isInternal = Integer.parseInt(v) != 0;
						} catch (Throwable t) {
							newAdData.isInternal = true;
						}
					}

					int size = newAdFoxData.extraStaticImages != null ? newAdFoxData.extraStaticImages.size() : 0;
					if (size > 0) {
						for (int i  = 0; i < size; i++) {
							// Extra images are appended after the main one in valueAt index order.
							newAdData.imagesUri.add(newAdFoxData.extraStaticImages.valueAt(i));
						}
					}

					// At least one image URI is needed, plus a load control URI unless the
					// subclass says it is not required.
					if (!newAdData.imagesUri.isEmpty() && !(newAdData.loadControlUri == null && isLoadControlRequired())) {
						loadImage(newAdData);
					} else {
						Log.e(LOG_TAG, "Not enough AdFox data. AdData: " + newAdData);
						onDataCallback(State.NoData, null);
					}
				} else {
					Log.i(LOG_TAG, "AdFox NoBanner for URL: " + adFoxXmlUri);
					onDataCallback(State.NoData, null);
				}
			}
		}

		@Override
		public void onDataFailed(Throwable throwable) {
			synchronized (AdHandler.this) {
				Log.e(LOG_TAG, "Error while loading adfox data", throwable);
				onDataCallback(State.NoData, null);
			}
		}

		@Override
		public void onNoBanner() {
			synchronized (AdHandler.this) {
				Log.i(LOG_TAG, "\"NoBanner\" at " + adFoxXmlUri);
				onDataCallback(State.NoData, null);
			}
		}
	};

	protected void loadImage(AdData newAdData) {
		ImageLoaderTask imageLoaderTask = createImageLoaderTask();
		imageLoaderTask.execute(newAdData);
	}

	protected ImageLoaderTask createImageLoaderTask() {
		// The task reports Loaded when it returns data and NoData when it returns null.
		return new ImageLoaderTask(context, allowCache, wifiOnly, false) {
			@Override
			protected void onPostExecute(AdData adData) {
				synchronized (AdHandler.this) {
					onDataCallback((adData == null) ? State.NoData : State.Loaded, adData);
				}
			}
		};
	}

	/**
	 * Each observer's failure is logged so the rest are still called, and the finally clears the
	 * list so every registration gets at most one result; the Idle and Loading cases notify no one
	 * but still clear the list.
	 */
	protected synchronized void onDataCallback(State newState, AdData newData) {
		bannerDataLoadingTask = null;
		state = newState;
		adData = newData;
		try {
			switch (state) {
				case Loaded:
					for (AdContentObserver observer : observers) {
						try {
							observer.load(newData);
						} catch (Throwable t) {
							Log.e(LOG_TAG, "Unable to load AdView: " + observer, t);
						}
					}
					break;
				case NoData:
					for (AdContentObserver observer : observers) {
						try {
							observer.noData();
						} catch (Throwable t) {
							Log.e(LOG_TAG, "Error while noData call on AdView: " + observer, t);
						}
					}
					break;
				default:
					break;
			}
		} finally {
			observers.clear();
		}
	}
}
