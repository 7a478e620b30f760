/*
 * Wraps an object list adapter and inserts a MoPub banner row at positions 10, 20, 30 and so on.
 * Every other position is mapped back to its data index by recountPosition. Banner rows take one
 * of four ad unit keys according to position, which getItemViewType encodes as types 1–4 so
 * recycled banners keep a matching key. Every MoPubView created is kept so destroyBanners can
 * release them all. setContext must be called before the first banner row is built, because the
 * inflater is null until then.
 */
package ru.bribelia.eda.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.helper.AdsHelper;

public class BannerListAdapter extends ObjectListAdapter {
    /**
     * One banner follows every 10 data rows; getCount, getItemViewType and recountPosition all
     * depend on this value.
     */
    private int rate = 10;
    private LayoutInflater inflater;
    private static final String BANNER_KEY_LISTING1 = "YOUR_MOPUB_AD_UNIT_ID_LISTING1";
    private static final String BANNER_KEY_LISTING2 = "YOUR_MOPUB_AD_UNIT_ID_LISTING2";
    private static final String BANNER_KEY_LISTING3 = "YOUR_MOPUB_AD_UNIT_ID_LISTING3";
    private static final String BANNER_KEY_LISTING4 = "YOUR_MOPUB_AD_UNIT_ID_LISTING4";
    private List<MoPubView> banners = new ArrayList<MoPubView>();

    public BannerListAdapter(ObjectList<? extends ObjectBase> data, ViewBinder binder) {
        super(data, binder);
    }

    public void setContext(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        int listSize = super.getCount();
        // For example, 25 data items give 25 / 10 = 2 banners and 27 rows, with banners at
        // positions 10 and 20.
        int extra = listSize / rate;
        return listSize + extra;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 for data rows plus types 1–4 for banners, matching every value getItemViewType
        // can return.
        return 5;
    }

    @Override
    public ObjectBase getItem(int position) {
        int originalPos = recountPosition(position);
        return super.getItem(originalPos);
    }

    @Override
    public long getItemId(int position) {
        int originalPos = recountPosition(position);
        return super.getItemId(originalPos);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 and non-multiples of 10 are data. Position 10 gives type 1, 20 gives 2, 30
        // gives 3, and 40 and beyond all give 4.
        if(position == 0 || position % rate != 0) return 0;
        if(position <= rate * 1) return 1;
        if(position <= rate * 2) return 2;
        if(position <= rate * 3) return 3;
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            int originalPos = recountPosition(position);
            return super.getView(originalPos, convertView, parent);
        } else {
            return getBannerView(position, convertView, parent);
        }
    }

    private View getBannerView(int position, View convertView, ViewGroup parent) {
        View view;
        // ListView only hands back a view of the same type, so a recycled view already holds a
        // BannerViewHolder whose key fits this position.
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.list_banner, parent, false);
            String key = getBannerKeyByType(getItemViewType(position));
            BannerViewHolder holder = new BannerViewHolder(view, key);
            // Kept so destroyBanners can reach every banner ever created, including rows scrolled
            // off screen.
            banners.add(holder.getMoPubView());
            view.setTag(holder);
        }
        // Runs for new and recycled rows alike; load itself skips the request while an ad is
        // loading or loaded.
        loadBanner(view);
        return view;
    }

    private String getBannerKeyByType (int bannerViewType){
        switch (bannerViewType){
            case 1: return BANNER_KEY_LISTING1;
            case 2: return BANNER_KEY_LISTING2;
            case 3: return BANNER_KEY_LISTING3;
            default: return BANNER_KEY_LISTING4;
        }
    }

    private void loadBanner(View view) {
        BannerViewHolder holder = (BannerViewHolder) view.getTag();
        holder.load();
    }

    private int recountPosition(int position) {
        // Subtracts the banners that precede the position. For example, list position 21 has two
        // banners at or before it, so it maps to data index 19.
        int extra = position / rate;
        return position - extra;
    }

    public int getRate() {
        return rate;
    }

    public void destroyBanners () {
        for(MoPubView ad : banners) {
            ad.destroy();
        }
        banners.clear();
    }

    private static class BannerViewHolder implements MoPubView.BannerAdListener {
        private final View view;
        private final MoPubView moPubView;
        /**
         * Stops a rebound row from requesting a new ad on each getView call. It is cleared on
         * failure so the next bind retries.
         */
        private boolean isLoadingOrLoaded;
        private static final int DURATION = 500;

        public BannerViewHolder(View view, String key) {
            this.view = view;
            moPubView = (MoPubView) view.findViewById(R.id.banner);
            moPubView.setAdUnitId(key);
            moPubView.setKeywords(AdsHelper.getKeywords());
            moPubView.setVisibility(View.GONE);
            moPubView.setBannerAdListener(this);
        }

        public MoPubView getMoPubView() {
            return moPubView;
        }

        public void load() {
            if (!isLoadingOrLoaded) {
                // loadAd is posted to the view's message queue rather than called inside getView.
                moPubView.post(new Runnable() {
                    @Override
                    public void run() {
                        moPubView.loadAd();
                    }
                });
                isLoadingOrLoaded = true;
            }
        }

        private void showBanner() {
            DisplayMetrics metrics = moPubView.getContext().getResources().getDisplayMetrics();
            // getAdHeight is converted from dp to pixels. For example, 50 dp at density 2.0 gives
            // 100 px.
            int adHeightPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, moPubView.getAdHeight(), metrics);
            final ObjectAnimator fade = ObjectAnimator.ofFloat(moPubView, View.ALPHA, 0f, 1f);
            // Over 500 ms the ad fades in and slides down from one ad height above its slot, while
            // the row view's height goes from 0 to adHeightPx through PropertyHeight.
            final ObjectAnimator translation = ObjectAnimator.ofFloat(moPubView, View.TRANSLATION_Y, -adHeightPx, 0);
            ObjectAnimator height = ObjectAnimator.ofInt(view, new PropertyHeight(), 0, adHeightPx);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(DURATION);
            set.setInterpolator(new AccelerateInterpolator(0.1f));
            set.playTogether(fade, translation, height);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The ad starts out GONE, so it is made visible as the animation begins.
                    moPubView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            set.start();
        }

        @Override
        public void onBannerLoaded(MoPubView banner) {
            // Only an ad that is not yet visible is animated in; later loads into an already
            // visible banner skip the animation.
            if(moPubView.getVisibility() != View.VISIBLE) {
                showBanner();
            }
            isLoadingOrLoaded = true;
        }
        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            // On failure the banner is hidden and the flag is cleared, so the next time the row is
            // bound load requests a new ad.
            if(moPubView.getVisibility() != View.GONE) {
                moPubView.setVisibility(View.GONE);
            }
            isLoadingOrLoaded = false;
        }
        @Override
        public void onBannerClicked(MoPubView banner) {}
        @Override
        public void onBannerExpanded(MoPubView banner) {}
        @Override
        public void onBannerCollapsed(MoPubView banner) {}
    }
}
