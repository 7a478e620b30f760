// Stand-in for the ZalvoTix ads SDK interstitial (not served): loads no ad and reports an error.
package com.zalvotix.ads;

import android.app.Activity;

public class Interstitial {

    private final AdType mAdType;
    private String mAdPlace;
    private InterstitialListener mListener;

    public Interstitial(AdType adType) {
        mAdType = adType;
    }

    public void setAdPlace(String adPlace) {
        mAdPlace = adPlace;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        mListener = listener;
    }

    /** No ad is ever served: the listener hears an error at once. */
    public void loadRequest(Request request) {
        if (mListener != null) {
            mListener.onInterstitialFailWithError(this, new Error("no ad available"));
        }
    }

    /** Never ready, since no ad is ever loaded. */
    public boolean isReady() {
        return false;
    }

    public void showFromActivity(Activity activity) {
    }
}
