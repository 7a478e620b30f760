/*
 * Bridges a MoPub custom interstitial event to the ads SDK's Interstitial: loadInterstitial maps
 * the server ad type to an AdType, initializes AdManager if needed, builds the ad with its place
 * and starts a request. Listener callbacks are translated into MoPub loaded, shown, clicked,
 * dismissed and failed calls; showInterstitial later shows the loaded ad from the context stored
 * at load time, and onInvalidate detaches the listener.
 */
package com.zalvotix.plugin;

import android.app.Activity;
import android.content.Context;

import com.zalvotix.ads.AdManager;
import com.zalvotix.ads.AdType;
import com.zalvotix.ads.Interstitial;
import com.zalvotix.ads.InterstitialListener;
import com.zalvotix.ads.Request;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.net.URL;
import java.util.Map;

public class ZalvoTixInterstitial extends CustomEventInterstitial {

	/**
	 * Kept from loadInterstitial so showInterstitial can use it as the Activity to show from.
	 */
	private Context mContext;
	private Interstitial zalvoTixInterstitialAd;

	private CustomEventInterstitialListener mInterstitialListener;

	public final static String AD_TYPE = "adType";
	public final static String AD_PLACE = "adPlace";

	@Override
	protected void loadInterstitial(
			Context context,
			CustomEventInterstitialListener customEventInterstitialListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		this.mContext = context;
		this.mInterstitialListener = customEventInterstitialListener;

		AdType adType = null;

		// Case-insensitive match: "FULLSCREEN_VIDEO" selects VIDEO_FULLSCREEN; a missing key
		// selects BANNER_FULLSCREEN, and any other string fails with a configuration error.
		if (serverExtras.containsKey(AD_TYPE)) {
			String adTypeStr = serverExtras.get(AD_TYPE);
			if (adTypeStr.equalsIgnoreCase("fullscreen"))
				adType = AdType.BANNER_FULLSCREEN;
			else if (adTypeStr.equalsIgnoreCase("fullscreen_video"))
				adType = AdType.VIDEO_FULLSCREEN;
			else {
				// Returns before AdManager or the ad are touched, so zalvoTixInterstitialAd stays
				// unset.
				mInterstitialListener
						.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
				return;
			}
		} else
			adType = AdType.BANNER_FULLSCREEN;

		String adPlace = serverExtras.get(AD_PLACE);

		// initialize runs only while AdManager reports it is uninitialized.
		if (!AdManager.getInstance().isInitialized())
			AdManager.getInstance().initialize(context);

		zalvoTixInterstitialAd = new Interstitial(adType);
		zalvoTixInterstitialAd.setAdPlace(adPlace);

		zalvoTixInterstitialAd
				.setInterstitialListener(new InterstitialListener() {

					@Override
					public void onInterstitialWillLeaveApplicationWithUrl(
							Interstitial arg0, URL arg1) {
						if (mInterstitialListener != null)
							mInterstitialListener.onInterstitialClicked();
					}

					@Override
					public void onInterstitialWillReturnToApplication(
							Interstitial arg0) {

					}

					// Both skipping and finishing the ad report a dismissal to MoPub, so either
					// ends the shown interstitial the same way.
					@Override
					public void onInterstitialSkipAd(Interstitial arg0) {
						if (mInterstitialListener != null)
							mInterstitialListener.onInterstitialDismissed();
					}

					@Override
					public void onInterstitialShowAd(Interstitial arg0) {
						if (mInterstitialListener != null)
							mInterstitialListener.onInterstitialShown();
					}

					@Override
					public void onInterstitialReceiveAd(Interstitial arg0) {
						if (mInterstitialListener != null)
							mInterstitialListener.onInterstitialLoaded();					}

					// All SDK errors collapse to NETWORK_NO_FILL.
					@Override
					public void onInterstitialFailWithError(Interstitial arg0,
							com.zalvotix.ads.Error arg1) {
						if (mInterstitialListener != null)
							mInterstitialListener
									.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
					}

					@Override
					public void onInterstitialDidFinishAd(Interstitial arg0) {
						if (mInterstitialListener != null)
							mInterstitialListener.onInterstitialDismissed();
					}
				});

		zalvoTixInterstitialAd.loadRequest(new Request());
	}

	@Override
	protected void showInterstitial() {
		// Does nothing if the ad has not finished loading; no callback is sent in that case.
		if (!zalvoTixInterstitialAd.isReady())
			return;

		zalvoTixInterstitialAd.showFromActivity((Activity) mContext);
	}

	@Override
	protected void onInvalidate() {
		// Guards against invalidation before an ad was built, for example after a configuration
		// error returned early.
		if (zalvoTixInterstitialAd != null)
			zalvoTixInterstitialAd.setInterstitialListener(null);
	}

}
