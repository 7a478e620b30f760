// Stand-in for the MoPub SDK banner view (not served): loads no ad and reports NETWORK_NO_FILL.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String mAdUnitId;
    private String mKeywords;
    private BannerAdListener mBannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    /** No ad is ever served: the listener hears NETWORK_NO_FILL at once. */
    public void loadAd() {
        if (mBannerAdListener != null) {
            mBannerAdListener.onBannerFailed(this, MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    public void destroy() {
        mBannerAdListener = null;
        removeAllViews();
    }

    /** The height of the loaded ad in dp; 0, since none is ever loaded. */
    public int getAdHeight() {
        return 0;
    }
}
