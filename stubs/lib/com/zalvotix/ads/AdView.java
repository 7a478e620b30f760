// Stand-in for the ZalvoTix ads SDK banner view (not served): loads no ad and reports an error.
package com.zalvotix.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdViewListener mListener;
    private AdType mAdType;
    private String mAdPlace;

    public AdView(Context context) {
        super(context);
    }

    public void setAdViewListener(AdViewListener listener) {
        mListener = listener;
    }

    public void setAdType(AdType adType) {
        mAdType = adType;
    }

    public void setAdPlace(String adPlace) {
        mAdPlace = adPlace;
    }

    /** No ad is ever served: the listener hears an error at once. */
    public void loadRequest(Request request) {
        if (mListener != null) {
            mListener.onAdViewFailWithError(this, new Error("no ad available"));
        }
    }

    public void onDestroy() {
        mListener = null;
    }
}
