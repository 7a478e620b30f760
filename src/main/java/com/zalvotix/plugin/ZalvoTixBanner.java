/*
 * Bridges a MoPub custom banner event to an AdView: loadBanner maps the server-supplied type
 * string to an AdType, initializes AdManager if needed, then creates the view and loads a request.
 * The view's listener forwards receipt, failure and leaving-the-app events to the MoPub banner
 * listener, and onInvalidate detaches and destroys the view.
 */
package com.zalvotix.plugin;

import android.content.Context;

import com.zalvotix.ads.AdManager;
import com.zalvotix.ads.AdType;
import com.zalvotix.ads.AdView;
import com.zalvotix.ads.AdViewListener;
import com.zalvotix.ads.Request;
import com.mopub.common.util.Views;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.net.URL;
import java.util.Map;

public class ZalvoTixBanner extends CustomEventBanner {

	/**
	 * Keys read from the server extras map; a missing type key falls back to the standard banner.
	 */
	public static final String AD_TYPE = "adType";
	public static final String AD_PLACE = "adPlace";

	private AdView zalvoTixAdView;
	private CustomEventBannerListener mBannerListener;
	
	@Override
	protected void loadBanner(Context context,
			CustomEventBannerListener customEventBannerListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {
		this.mBannerListener = customEventBannerListener;
		AdType adType = null;
		
		// Matching is case-insensitive: for example "CUBE" selects BANNER_CUBE, while an absent
		// key selects BANNER_STANDART.
		if (serverExtras.containsKey(AD_TYPE)) {
			String adTypeStr = serverExtras.get(AD_TYPE);
			if (adTypeStr.equalsIgnoreCase("standart"))
				adType = AdType.BANNER_STANDART;
			else if (adTypeStr.equalsIgnoreCase("slim_video"))
				adType = AdType.VIDEO_SLIM;
			else if (adTypeStr.equalsIgnoreCase("cube"))
				adType = AdType.BANNER_CUBE;
			else if (adTypeStr.equalsIgnoreCase("inline_video"))
				adType = AdType.VIDEO_CUBE;
			else {
				// Returns before AdManager or AdView are touched, so a bad configuration leaves
				// zalvoTixAdView unset.
				mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
				return;
			}
		} else
			adType = AdType.BANNER_STANDART;
		

		// May be null when the key is absent; it is passed to the view unchanged.
		String adPlace = serverExtras.get(AD_PLACE);

		// initialize is called only while AdManager reports it is uninitialized, and before any
		// AdView is created.
		if (!AdManager.getInstance().isInitialized())
			AdManager.getInstance().initialize(context);

		zalvoTixAdView = new AdView(context);
		zalvoTixAdView.setAdViewListener(new AdViewListener() {
			
			@Override
			public void onAdViewWillLeaveApplicationWithUrl(AdView arg0, URL arg1) {
				if (mBannerListener != null)
					mBannerListener.onBannerClicked();
			}
			
			@Override
			public void onAdViewWillReturnToApplication(AdView arg0) {
				
			}
			
			@Override
			public void onAdViewSkipAd(AdView arg0) {
				
			}
			
			@Override
			public void onAdViewShowAd(AdView arg0) {
				
			}
			
			@Override
			public void onAdViewReceiveAd(AdView arg0) {
				if (mBannerListener != null)
					mBannerListener.onBannerLoaded(zalvoTixAdView);
			}
			
			@Override
			public void onAdViewFailWithError(AdView arg0, com.zalvotix.ads.Error arg1) {
				// Every SDK error, whatever its details, is reported to MoPub as NETWORK_NO_FILL.
				if (mBannerListener != null)
					mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
			
			@Override
			public void onAdViewDidFinishAd(AdView arg0) {
				
			}
		});
		// Type and place are applied before loadRequest starts the load.
		zalvoTixAdView.setAdType(adType);
		zalvoTixAdView.setAdPlace(adPlace);
		zalvoTixAdView.loadRequest(new Request());
	}

	@Override
	protected void onInvalidate() {
		Views.removeFromParent(zalvoTixAdView);
		if (zalvoTixAdView != null) {
			zalvoTixAdView.setAdViewListener(null);
			zalvoTixAdView.onDestroy();
		}
	}

}
