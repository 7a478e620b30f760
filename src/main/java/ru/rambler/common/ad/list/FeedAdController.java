/*
 * Places banner ads into chosen rows of a ListView and manages the AdView widgets that show them.
 * load walks the adapter and gives each item that can take an ad either a FeedAdContent or null.
 * The adapter's getView must pass its row through processGetView, which attaches, updates or
 * detaches an AdView at child 0 of the row's LinearLayout. Detached AdViews go into a pool for
 * later rows. A redraw requested while the list scrolls is held until scrolling stops, through the
 * scroll listener this controller registers on the list.
 */
package ru.rambler.common.ad.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.LinkedList;
import java.util.Queue;

import ru.rambler.common.ad.AdContentObserver;
import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.AdView;

public class FeedAdController implements AdContentObserver, AbsListView.OnScrollListener {

    private static final String TAG = FeedAdController.class.getName();

    /**
     * storeView checks size <= this value before adding, so the pool can reach eleven views.
     */
    private static final int MAX_STORED_REUSABLE_VIEWS = 10;

    /**
     * Drawable to separate ad items from other list items
     */
    private final Drawable bottomDelimiter;

    private final AdHandler adHandler;
    private final Context context;
    private final ListView listView;
    /**
     * FIFO pool of detached AdViews, filled by storeView and drained by getReusableView.
     */
    private final Queue<AdView> reusableViews = new LinkedList<AdView>();
    private boolean isScrolling;
    /**
     * Refresh that load deferred while scrolling; a later load replaces it, so at most one runs
     * when scrolling stops.
     */
    private Runnable executeOnScrollEnd;

    public FeedAdController(ListView listView, Context context, AdHandler adHandler, Drawable bottomDelimiter) {
        this.adHandler = adHandler;
        this.listView = listView;
        this.isScrolling = false;
        this.context = context;
        this.bottomDelimiter = bottomDelimiter;

        if (context == null) {
            throw new NullPointerException("Parameter \"context\" cannot be null");
        }
        if (listView == null) {
            throw new NullPointerException("Parameter \"listView\" cannot be null");
        }

        // The list keeps a single scroll listener, so this replaces any earlier one, and a
        // listener set later would keep deferred refreshes from running.
        listView.setOnScrollListener(this);
    }

    /**
     * Reapplies ad placement from the handler's current data, for example after the adapter's
     * items change; does nothing unless the handler is Loaded.
     */
    public void updateItems() {
        if (adHandler.getState() == AdHandler.State.Loaded) {
            load(adHandler.getData());
        }
    }

    @Override
    public void load(AdData adData) {
        // With no data or no images the count is 0 and nothing below runs, so items keep whatever
        // ad content they already had.
        int adItemsCount = adData == null ? 0 : adData.images.size();
        final ListAdapter listAdapter = listView.getAdapter();
        BaseAdapter baseAdapter = getAdapter();

        if (listAdapter != null && adItemsCount > 0) {
            adHandler.performBannerShow(null);
            int firstVisibleIndex = listView.getFirstVisiblePosition();
            int lastVisibleIndex = listView.getLastVisiblePosition();
            boolean needRefreshView = false;
            int counter = 0;

            // Positions are raw adapter positions, including items that cannot take ads, so
            // spacing follows the adapter index.
            for (int i = 0; i < listAdapter.getCount(); i++) {
                final AdSupportingItem item = getItem(listAdapter, i);
                if (item == null) {
                    continue;
                }
                // Example with listOffset 2, listRepeatInterval 3 and two images: positions 0 to 2
                // get null, and 3, 6 and 9 get image indices 0, 1 and 0, since counter cycles
                // modulo the image count.
                if ((adData.listRepeatInterval == 0 || i >= adData.listOffset)
                        && (i % adData.listRepeatInterval == 0)) {
                    item.setAdData(new FeedAdContent(adData, counter % adItemsCount));
                    // Only newly placed ads that are on screen force a redraw; off-screen rows
                    // pick up their content when getView next builds them.
                    if (i >= firstVisibleIndex && i <= lastVisibleIndex) {
                        needRefreshView = true;
                    }
                    counter++;
                } else {
                    item.setAdData(null);
                }
            }

            if (needRefreshView) {
                if (isScrolling) {
                    // The adapter is looked up again when this runs, because it may have changed
                    // by the time scrolling stops.
                    executeOnScrollEnd = new Runnable() {
                        @Override
                        public void run() {
                            final BaseAdapter adapter = getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };
                } else if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                } else {
                    // Reached when the adapter is not a BaseAdapter even after one level of
                    // unwrapping, so items are updated but visible rows are not redrawn.
                    Log.w(TAG,
                            "Unable to update AdContent for list items. Unsupported list adapter: " + listAdapter);
                }
            }
        }
    }

    @Override
    public void noData() {
        // Do nothing
    }

    /**
     * Builds a new AdView bound to this controller's handler, adding a bottom delimiter view only
     * when a drawable was given; subclasses can override it to change pooled views.
     */
    protected AdView createAdView(Context context) {
        final AdView view = new AdView(context);
        view.setAdHandler(adHandler);
        view.setFullscreen(false);

        /*
         * Fit content by default.
         */
        view.setContentScale(AdView.ContentScale.Fit);

        if (bottomDelimiter != null) {
            final View delimiter = new View(context);
            AdView.setViewDrawable(delimiter, bottomDelimiter);
            view.addBottomDelimiter(delimiter, -2);
        }

        return view;
    }

    /**
     * Unwraps one WrapperListAdapter layer, such as the one ListView adds for header or footer
     * views; returns null when there is no adapter or neither level is a BaseAdapter.
     */
    protected BaseAdapter getAdapter() {
        final ListAdapter listAdapter = listView.getAdapter();
        BaseAdapter baseAdapter;
        if (listAdapter instanceof BaseAdapter) {
            baseAdapter = (BaseAdapter) listAdapter;
        } else {
            final ListAdapter tmp =
                    listAdapter instanceof WrapperListAdapter ? ((WrapperListAdapter) listAdapter)
                            .getWrappedAdapter() : listAdapter;
            baseAdapter = tmp instanceof BaseAdapter ? (BaseAdapter) tmp : null;
        }
        return baseAdapter;
    }

    /**
     * A null result means the item does not implement AdSupportingItem, and callers treat that row
     * as never showing ads.
     */
    private AdSupportingItem getItem(ListAdapter listAdapter, int position) {
        final Object item = listAdapter.getItem(position);
        return item instanceof AdSupportingItem ? (AdSupportingItem) item : null;
    }

    /**
     * Remember given view. You should not modify view instance after this method.
     * 
     * @param adView Instance to save for reuse.
     * @return true if view was saved successful.
     */
    public boolean storeView(AdView adView) {
        if (reusableViews.size() <= MAX_STORED_REUSABLE_VIEWS) {
            reusableViews.add(adView);
            return true;
        }
        return false;
    }

    /**
     * Treats a row as holding an ad when its LinearLayout has two children, with the AdView at
     * index 0 as placed by attachAdView; a view that is not a LinearLayout, or whose first child
     * is not an AdView, fails the cast.
     */
    public AdView extractAdView(View view) {
        final LinearLayout root = (LinearLayout) view;
        AdView result = null;

        if (root.getChildCount() == 2) {
            result = (AdView) root.getChildAt(0);
            if (result != null) {
                root.removeView(result);
            }
        }
        return result;
    }

    /**
     * Same test as extractAdView, but it leaves the AdView in place.
     */
    public AdView getAdView(View view) {
        final LinearLayout root = (LinearLayout) view;

        AdView result = null;

        if (root.getChildCount() == 2) {
            result = (AdView) root.getChildAt(0);
        }
        return result;
    }

    /**
     * Inserts the AdView at index 0, above the row's own content, full width and as tall as its
     * content; the two-child check in getAdView and extractAdView relies on this position.
     */
    public void attachAdView(View view, AdView adView) {
        final LinearLayout root = (LinearLayout) view;
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(params);
        root.addView(adView, 0);
    }

    public AdView getReusableView(Context context) {
        // Takes the oldest pooled view and creates a new one only when the pool is empty.
        AdView result = reusableViews.poll();
        if (result == null) {
            result = createAdView(context);
        }
        return result;
    }

    /**
     * Call this from getView with the incoming convertView as cv and the row about to be returned
     * as pv; it returns pv. Nothing changes unless the handler is Loaded and the item supports
     * ads, so existing AdViews stay attached while the handler is in any other state.
     */
    public View processGetView(BaseAdapter listAdapter, int position, View cv, View pv) {
        if (adHandler.getState() == AdHandler.State.Loaded) {
            final AdSupportingItem item = getItem(listAdapter, position);
            if (pv != null && item != null) {
                // If convertView was not reused, keep its AdView for reuse
                if (cv != null && cv != pv) {
                    final AdView adView = extractAdView(cv);
                    if (adView != null) {
                        storeView(adView);
                    }
                }
                final FeedAdContent adContentState = item.getAdData();
                if (adContentState != null) {
                    // Reuse the attached AdView or attach a new one
                    AdView adView = getAdView(pv);
                    final boolean adViewNotAttached = adView == null;
                    if (adViewNotAttached) {
                        // New views are built with the controller's context, not the row's.
                        adView = getReusableView(context);
                    }

                    // This runs for both reused and newly taken views, so a recycled row switches
                    // to this position's image.
                    adView.setData(adContentState.adItemIndex, adContentState.adData);
                    if (adViewNotAttached) {
                        attachAdView(pv, adView);
                    }
                } else {
                    // A row without ad content returns its AdView to the pool and keeps only its
                    // own content.
                    final AdView adView = extractAdView(pv);
                    if (adView != null) {
                        storeView(adView);
                    }
                }
            }
        }
        return pv;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every state other than idle, whether touch scrolling or fling, counts as scrolling.
        this.isScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        if (!isScrolling && executeOnScrollEnd != null) {
            try {
                // The finally clears the pending refresh even if it throws, so a failed refresh is
                // not retried on the next stop.
                executeOnScrollEnd.run();
            } finally {
                executeOnScrollEnd = null;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Is not used
    }
}
