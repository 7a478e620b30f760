// Stand-in for the ZalvoTix ads SDK (not served): interstitial events.
package com.zalvotix.ads;

import java.net.URL;

public interface InterstitialListener {
    void onInterstitialReceiveAd(Interstitial interstitial);

    void onInterstitialFailWithError(Interstitial interstitial, Error error);

    void onInterstitialShowAd(Interstitial interstitial);

    void onInterstitialSkipAd(Interstitial interstitial);

    void onInterstitialDidFinishAd(Interstitial interstitial);

    void onInterstitialWillLeaveApplicationWithUrl(Interstitial interstitial, URL url);

    void onInterstitialWillReturnToApplication(Interstitial interstitial);
}
