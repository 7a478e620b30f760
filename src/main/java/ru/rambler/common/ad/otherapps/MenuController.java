/*
 * Builds an other-apps menu inside a caller-supplied ViewGroup and animates the part that starts
 * hidden. startLoad creates an OtherAppsAdHandler and registers this object as its observer. When
 * data arrives, load adds the header, the rows with a menuIndex, the hidden rows without one, the
 * expand and collapse rows and the footer, all through create hooks that return null here and are
 * meant for subclasses. Expand and collapse clicks run staggered height and alpha animations over
 * extraItems and then scroll the nearest scrolling ancestor; item clicks go to the handler.
 */
package ru.rambler.common.ad.otherapps;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.rambler.common.ad.AdContentObserver;
import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.Density;
import ru.rambler.common.ad.R;

public class MenuController implements AdContentObserver, View.OnClickListener {

    private static final int EXPAND_DURATION = 2000;
    private static final int COLLAPSE_DURATION = 400;
    private final boolean useImageRoundCorners;

    private OtherAppsAdHandler adHandler;
    private final Context context;
    private ViewGroup root;
    /**
     * Holds the rows hidden until expanded, plus itemCollapse as the last entry. Its size sets the
     * animation step, so the collapse row counts even though the loops skip it.
     */
    protected final List<View> extraItems = new ArrayList<>();
    protected View itemCollapse;
    protected View itemExpand;
    private final boolean isFirstLoad;
    /**
     * These bound the per-row stagger in milliseconds: the computed step is clamped into 20..100.
     */
    private static final int ANIMATION_ITEM_DURATION_MAX = 100;
    private static final int ANIMATION_ITEM_DURATION_MIN = 20;

    public MenuController(ViewGroup root, Context context, boolean isFirstLoad, boolean useImageRoundCorners) {
        this.root = root;
        this.context = context;
        this.isFirstLoad = isFirstLoad;
        this.useImageRoundCorners = useImageRoundCorners;
    }

    public boolean startLoad() {
        return startLoad(context.getString(R.string.ads_other_apps));
    }

    /**
     * Returns true when a download was started and false when the existing handler already holds
     * Loaded data. A handler left in NoData is replaced by a fresh one for the same URL; any other
     * state with a refused start throws IllegalStateException.
     */
    public boolean startLoad(String url) {
        boolean result = false;
        if (adHandler == null) {
            adHandler = createHandler(url);
            adHandler.setUseImageRoundCorners(useImageRoundCorners);
        }
        if (!adHandler.startLoading(this)) {
            final AdHandler.State state = adHandler.getState();
            result = state == AdHandler.State.Loaded;
            if (!result) {
                if (state == AdHandler.State.NoData) {
                    adHandler = createHandler(url);
                    if (!adHandler.startLoading(this)) {
                        throw new IllegalStateException("Handler is not started downloading");
                    }
                } else {
                    throw new IllegalStateException("Illegal handler state " + state);
                }
            }
        }
        return !result;
    }

    public void setExtraItemsVisibility(boolean expand) {
        if (expand) {
            showExtraItems(EXPAND_DURATION);
        } else {
            hideExtraItems(COLLAPSE_DURATION);
        }
    }

    protected void showExtraItems(int duration) {
        // Example: four hidden rows plus the collapse row give 2000 / 5 = 400, clamped to 100. The
        // rows then grow over 100, 200, 300 and 400 ms, all starting at once.
        int step = Math.max(ANIMATION_ITEM_DURATION_MIN, Math.min(ANIMATION_ITEM_DURATION_MAX, duration/extraItems.size()));
        int offset = 0;
        startAnimation(itemExpand, false, 0, 0);
        startAnimation(itemCollapse, true, 0, 0);
        for (View item : extraItems) {
            if (item != itemCollapse && item != itemExpand) {
                offset += step;
                startAnimation(item, true, 0, offset);
            }
        }
        postScrollDown(100);
    }

    protected int hideExtraItems(int duration) {
        int step = Math.max(ANIMATION_ITEM_DURATION_MIN, Math.min(ANIMATION_ITEM_DURATION_MAX, duration/extraItems.size()));
        // All rows finish at the same moment. With five entries and 400 ms the step is 80 and the
        // duration stays 400, so rows start at 320, 240, 160 and 80 ms with durations 80, 160, 240
        // and 320. The return value is the sum of the hidden rows' heights read at call time.
        duration = step * extraItems.size();
        int height = 0;
        int offset = duration;
        startAnimation(itemExpand, true, 0, 0);
        startAnimation(itemCollapse, false, 0, 0);
        for (View item : extraItems) {
            if (item != itemCollapse && item != itemExpand) {
                height += item.getHeight();
                offset -= step;
                startAnimation(item, false, offset, duration - offset);
            }
        }
        // Scrolling waits one step past the moment the last row ends.
        postScrollDown(duration + step);
        return height;
    }

    public AdHandler.State getState() {
        final AdHandler handler = adHandler;
        // Reports Idle until startLoad has created a handler.
        return handler == null ? AdHandler.State.Idle : handler.getState();
    }

    public OtherAppsAdHandler getHandler() {
        return adHandler;
    }

    public void recycleBitmaps() {
        // Dropping root makes a load that completes later release the handler instead of adding
        // views.
        root = null;
        if (adHandler != null) {
            adHandler.recycleBitmaps();
            adHandler = null;
        }
    }

    @Override
    public void load(AdData data) {
        List<ItemData> items = OtherAppsAdHandler.getExtraData(data);
        if (root == null) {
            recycleBitmaps();
        } else {
            // Nothing is added for a null or empty list.
            if (items != null && !items.isEmpty()) {
                int showCount;
                View header = createHeader();
                if (header != null) {
                    root.addView(header);
                }
                // The first pass adds the rows whose menuIndex is set and counts them. The
                // remaining rows are the hidden ones, and their count labels the expand row.
                showCount = addItems(items, true);
                if (items.size() - showCount > 0) {
                    addItems(items, false);

                    // createItemExpand and createItemCollapse must return views whenever hidden
                    // rows exist, since the results are used without a null check.
                    itemExpand = createItemExpand(items.size() - showCount);
                    itemExpand.setVisibility(View.VISIBLE);
                    itemExpand.setOnClickListener(createExpandListener());
                    root.addView(itemExpand);

                    itemCollapse = createItemCollapse();
                    itemCollapse.setVisibility(View.GONE);
                    itemCollapse.setOnClickListener(createCollapseListener());
                    root.addView(itemCollapse);

                    // It is added after the hidden rows so that it is the last entry of
                    // extraItems.
                    extraItems.add(itemCollapse);
                }

                View footer = createFooter();
                if (footer != null) {
                    root.addView(footer);
                }
                adHandler.performBannerShow(null);
            }
        }
    }

    @Override
    public void noData() {
    }

    protected OtherAppsAdHandler createHandler(String url) {
        // A null url falls back to DEFAULT_URL; in both cases the target parameters are appended.
        return new OtherAppsAdHandler(context, url == null ? appendTargetParameters(OtherAppsAdHandler.DEFAULT_URL) : appendTargetParameters(url), isFirstLoad);
    }

    protected String appendTargetParameters(String url) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final String appId = context.getPackageName();
        // Parameters are joined with '&', so the url must already carry a query string, as
        // DEFAULT_URL does. They send the screen width and height in pixels, a density name and
        // the app's package under the parameter names shown.
        return url
                + "&puid13=" + metrics.widthPixels
                + "&puid14=" + metrics.heightPixels
                + "&puid15=" + Density.getDensityName(metrics)
                + "&puid16=" + appId;
    }

    protected View createHeader() {
        return null;
    }

    protected View createFooter() {
        return null;
    }

    /**
     * Must return a view for each item, because addItems uses the result without a null check; top
     * tells whether the row is one of the always-visible ones.
     */
    protected View createItem(ItemData menuItem, boolean top) {
        return null;
    }

    protected View createItemExpand(int size) {
        return null;
    }

    protected View createItemCollapse() {
        return null;
    }

    /**
     * The text and image views are looked up by the given ids, and a row lacking either one skips
     * it. An item without a loaded bitmap keeps the image slot's space but hides the image.
     */
    protected void setupItem(View view, ItemData data, int textId, int imageId) {
        final TextView name = (TextView)view.findViewById(textId);
        if (name != null) {
            name.setText(data.name);
        }
        ImageView image = (ImageView)view.findViewById(imageId);
        if (image != null) {
            if (data.image != null) {
                image.setImageDrawable(new BitmapDrawable(context.getResources(), data.image));
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected View.OnClickListener createExpandListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExtraItemsVisibility(true);
            }
        };
    }

    protected View.OnClickListener createCollapseListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExtraItemsVisibility(false);
            }
        };
    }

    /**
     * Walks up the parent chain and returns the nearest ScrollView ancestor, or null when there is
     * none; the two methods below do the same for AbsListView and RecyclerView.
     */
    protected ScrollView getParentScrollView(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }
        return (ScrollView)parent;
    }

    protected AbsListView getParentAbsListView(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof AbsListView)) {
            parent = parent.getParent();
        }
        return (AbsListView)parent;
    }

    protected RecyclerView getParentRecyclerView(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof RecyclerView)) {
            parent = parent.getParent();
        }
        return (RecyclerView)parent;
    }

    protected void postScrollDown(int duration) {
        // itemExpand serves as the anchor, so the expand row must exist. The first matching
        // ancestor type wins, checked in the order ScrollView, AbsListView, RecyclerView.
        final ScrollView scrollView = getParentScrollView(itemExpand);
        if (scrollView != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, duration);
        } else {
            final AbsListView listView = getParentAbsListView(itemExpand);
            if (listView != null) {
                // The list-view path waits a fixed 200 ms instead of the given duration.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(listView.getCount() - 1);
                    }
                }, 200);
            } else {
                final RecyclerView recyclerView = getParentRecyclerView(itemExpand);
                if (recyclerView != null) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((LinearLayoutManager)recyclerView.getLayoutManager()).setStackFromEnd(true);
                            recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                        }
                    }, duration);
                }
            }
        }
    }

    private void postScrollUp(int duration) {
        final AbsListView listView = getParentAbsListView(itemExpand);
        if (listView != null) {
            if (duration > 0) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(listView.getChildCount() - 1, 200);
                    }
                }, duration);
            } else {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollBy(listView.getChildCount() - 1, 200);
                    }
                });
            }
        } else {
            final RecyclerView recyclerView = getParentRecyclerView(itemExpand);
            if (recyclerView != null) {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final LinearLayoutManager llm = ((LinearLayoutManager)recyclerView.getLayoutManager());
                        llm.setStackFromEnd(true);
                        final LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                            @Override
                            public PointF computeScrollVectorForPosition(int targetPosition) {
                                return llm.computeScrollVectorForPosition(targetPosition);
                            }
                        };
                        smoothScroller.setTargetPosition(19);
                        llm.startSmoothScroll(smoothScroller);
                    }
                }, EXPAND_DURATION);
            }
        }
    }

    /**
     * Animates a row's layout height between zero and its natural height, fading alpha along the
     * same curve.
     */
    private static class OtherAppsItemAnimation extends Animation implements Animation.AnimationListener {

        private View view;
        private int initialHeight;
        private boolean show;

        public OtherAppsItemAnimation(View view, boolean show) {
            this.view = view;
            // Measuring with UNSPECIFIED gives the height the row wants regardless of its current
            // layout height, which may be zero after an earlier hide.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            initialHeight = view.getMeasuredHeight();
            setAnimationListener(this);
            this.show = show;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (show) {

                // Example: with initialHeight 120 and interpolatedTime 0.25, a showing row is 30
                // px tall at alpha 0.25, and a hiding row is 90 px at alpha 0.75.
                view.getLayoutParams().height = (int)(initialHeight * interpolatedTime);
                ViewCompat.setAlpha(view, interpolatedTime);
            } else {
                view.getLayoutParams().height = (int)(initialHeight * 1.f * (1.f - interpolatedTime));
                ViewCompat.setAlpha(view, (1.f - interpolatedTime));
            }
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (show) {
                // A showing row becomes visible only once its start offset has passed. Hidden rows
                // keep their visibility and end at height and alpha zero.
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    protected void startAnimation(View view, boolean show, int start, int duration) {
        final Animation animation = new OtherAppsItemAnimation(view, show);
        // start delays the animation and duration sets its length, both in milliseconds. The
        // expand and collapse rows get 0 and 0, which makes their switch immediate.
        animation.setStartOffset(start);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    protected int addItems(List<ItemData> items, boolean top) {
        int showCount = 0;
        for (ItemData menuItem : items) {
            // top selects rows with a menuIndex and false selects those without, so each pass adds
            // only its own group.
            if ((menuItem.menuIndex != null) == top) {
                final View view = createItem(menuItem, top);
                showCount++;
                if (top) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                    extraItems.add(view);
                }
                root.addView(view);
                // The tag carries the item through to onClick.
                view.setTag(menuItem);
                view.setOnClickListener(this);
            }
        }

        return showCount;
    }

    @Override
    public void onClick(View v) {
        // Only rows added by addItems use this listener and carry an ItemData tag; a view without
        // a tag is ignored.
        ItemData data = (ItemData) v.getTag();
        if (data != null) {
            adHandler.handleItemClick(data);
        }
    }
}
