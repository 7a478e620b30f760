/*
 * Shows a paged recipe feed with ad banners mixed in, loading 20 recipes at a time from
 * OnlineRecipeProvider. The hosting activity must implement IFilterManager, which supplies tags,
 * the search query and the ingredient, and its filter callbacks clear the list and restart paging.
 * checkAndSwitchLoader picks the plain-list, search or by-ingredient loader and cancels the
 * previous one. The append wrapper then runs the current loader whenever more rows are needed,
 * until mData reaches maxCount. Banner rows shift list positions, so clicks map positions back to
 * data indices.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.net.URI;
import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.widget.AppendWrapperAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.IFilterManager;
import ru.bribelia.eda.businesslayer.OnlineRecipeProvider;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.widget.BannerListAdapter;
import ru.bribelia.eda.widget.binders.RecipeViewBinder;
import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.AdView;
import ru.rambler.common.ad.list.FeedAdController;

public class RecipeListFragment extends EdaListFragment<RecipeBase> implements FilterDashboardActivity.IFilterListener {
    public static final String TAG = "fragments.RecipeListFragment";

    /**
     * Each loader is created once and reused; mCurrentLoader points at the one matching the
     * current filters.
     */
    private final RecipeListLoader mLoader = new RecipeListLoader();
    private final RecipeSearchLoader mSearcher = new RecipeSearchLoader();
    private final RecipeWithIngredientLoader mRecipeWithIngredient = new RecipeWithIngredientLoader();
    private IFilterManager mFilterManager;

    private FeedAdController adController;
    private AdHandler adHandler;
    /**
     * Interval between banner rows, read from the banner adapter; item clicks use it to map
     * positions to mData indices.
     */
    private int bannerRate;

    private AppendLoader mCurrentLoader;

    public static RecipeListFragment newInstance(Bundle args) {
        final RecipeListFragment f = new RecipeListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected void initializeFieldsAndData(Bundle args, boolean firstCreating) {
        super.initializeFieldsAndData(args, firstCreating);
        // The fragment instance is kept across activity recreation, so mData, the adapter and the
        // current loader carry over.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement IFilterManager, or this cast throws ClassCastException.
        mFilterManager = (IFilterManager) activity;
        mFilterManager.addFilterListener(this);
    }

    @Override
    public void onDetach() {
        // Unregisters the listener and cancels any running load before the fragment detaches.
        mFilterManager.removeFilterListener(this);
        if (mCurrentLoader != null) {
            mCurrentLoader.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mFilterManager.getIngredient() == null) {
            AnalyticsEdaHelper.sendScreenName("recipes");
        }
        // While more rows may exist, with no maxCount yet or fewer items loaded, a pending stub is
        // shown at the end of the list.
        if ((mData.maxCount == null) || (mData.size() < mData.maxCount)) {
            addListStub();
            setPendingListStub();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter chain is built only when none exists; a retained instance reuses its adapter
        // on later view creations.
        if (getAdapter() == null) {
            final FragmentActivity activity = getActivity();

            // The ad key is the string resource followed by the screen width in pixels.
            adHandler = new AdHandler(getActivity().getApplicationContext(), getString(R.string.adfox_recipe_list) + activity.getResources().getDisplayMetrics().widthPixels, false, true) {
                @Override
                public boolean onBannerClick(AdView adView, AdData adData) {
                    // Opens a special section only when the ad carries a click URI, and returns
                    // true only in that case.
                    boolean result = false;
                    URI clickUri = adData.clickUri;
                    if (clickUri != null) {
                        Intent intent = DashboardActivity.getSpecialSectionIntent(RecipeListFragment.this.getActivity(), adData.specialSectionName, clickUri.toString());
                        RecipeListFragment.this.startActivity(intent);
                        result = true;
                    }
                    return result;
                }
            };
            adController = new FeedAdController(getListView(), activity, adHandler, getResources().getDrawable(R.drawable.bg_divider_list));

            final BannerListAdapter adapter = new BannerListAdapter(this.mData, new RecipeViewBinder(activity, R.layout.item_recipe_with_padding)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each row view built by the banner adapter is passed through adController
                    // before it is returned.
                    return adController.processGetView(this, position, convertView, super.getView(position, convertView, parent));
                }
            };
            adapter.setContext(getActivity());
            bannerRate = adapter.getRate();

            final AppendWrapperAdapter wrapperAdapter = new AppendWrapperAdapter(adapter);
            wrapperAdapter.setAppendListener(new AppendWrapperAdapter.AppendListener() {

                @Override
                public boolean isAppendable() {
                    // Paging continues while maxCount is unknown or not reached; with maxCount 45
                    // appends run at 0, 20 and 40 items, then stop at 45.
                    return (mData.maxCount == null) || (mData.size() < mData.maxCount);
                }

                @Override
                public void append() {
                    // Runs whichever loader checkAndSwitchLoader last chose; onActivityCreated
                    // calls it after setting the adapter.
                    mCurrentLoader.execute();
                }

            });
            setAdapter(wrapperAdapter);
            adHandler.startLoading(adController);
        } else {
            setAdapter(getAdapter());
        }
        checkAndSwitchLoader();
    }

    @Override
    public AppendWrapperAdapter getAdapter() {
        return (AppendWrapperAdapter) super.getAdapter();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // A null maxCount starts a first load; otherwise the loaded rows are redisplayed, or the
        // no-data stub when there are none.
        if (mData.maxCount == null) {
            firstStartLoadBegin();
            getAdapter().appendDataStart();
        } else {
            if (mData.size() == 0) {
                setNoDataStub();
            } else {
                getAdapter().notifyDataSetChanged();
                firstStartLoadComplete();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        super.onItemClick(parent, view, pos, id);

        // Every bannerRate-th position (except the first) is a banner
        if ((pos == 0) || (pos % bannerRate != 0)) {
            // Subtracts the banners above this position: with bannerRate 5, position 7 has one
            // banner above it at 5 and reads mData index 6, while position 3 reads index 3.
            final RecipeBase recipe = mData.get(pos - (pos / bannerRate));
            final Intent intent = DashboardActivity.getRecipeIntent(getActivity(), recipe.id, true);
            startActivity(intent);
        }
    }

    @Override
    public void tagsChanged(String tags) {
        // Tags do not choose the loader, so the current one is kept and paging restarts from an
        // empty list.
        clearData();
        firstStartLoadBegin();
        getAdapter().appendDataStart();
    }

    @Override
    public void queryChanged(String query) {
        // The loader is switched before clearing, so the restarted paging matches the new query.
        checkAndSwitchLoader();
        clearData();
        firstStartLoadBegin();
        getAdapter().appendDataStart();
    }

    @Override
    protected void onErrorClick() {
        getAdapter().appendDataStart();
    }

    @Override
    public void setNoDataStub() {
        // getString throws IllegalStateException while the fragment is not attached, so that case
        // is caught and only printed.
        try {
            setStub(getStub(), R.drawable.stub_no_data, getString(R.string.text_stub_recipe_no_data), null, null, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * An ingredient takes priority: it selects the by-ingredient loader, otherwise a non-empty
     * query selects search and an empty or null one the plain list. The old loader is cancelled
     * only on a real change, and switching to search sends a screen-name event.
     */
    private void checkAndSwitchLoader() {
        if (mFilterManager.getIngredient() == null) {
            if ((mFilterManager.getQuery() == null) || (mFilterManager.getQuery().length() == 0)) {
                if (mCurrentLoader != mLoader) {
                    if (mCurrentLoader != null) {
                        mCurrentLoader.cancel();
                    }
                    mCurrentLoader = this.mLoader;
                }
            } else {
                if (mCurrentLoader != mSearcher) {
                    if (mCurrentLoader != null) {
                        mCurrentLoader.cancel();
                    }
                    mCurrentLoader = this.mSearcher;
                    AnalyticsEdaHelper.sendScreenName("search-results");
                }
            }
        } else {
            if (mCurrentLoader != mRecipeWithIngredient) {
                if (mCurrentLoader != null) {
                    mCurrentLoader.cancel();
                }
                mCurrentLoader = this.mRecipeWithIngredient;
            }
        }
    }

    private void clearData() {
        // Banners are released together with the rows, then the pending stub is shown for the
        // reload.
        destroyBanners();

        mData.clear();
        getAdapter().notifyDataSetChanged();
        addListStub();
        setPendingListStub();
    }

    private void destroyBanners() {
        // Does nothing when no adapter has been set yet.
        if ((getAdapter() != null) && (getAdapter().getWrappedAdapter() != null)) {
            @SuppressWarnings("unchecked") final BannerListAdapter adapter = (BannerListAdapter) getAdapter().getWrappedAdapter();
            adapter.destroyBanners();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyBanners();
    }

    protected abstract class AdSupportingAppendLoader extends AppendLoader {
        /**
         * Page size for every loader; each request uses mData.size() as the offset, so a page
         * continues from the rows already loaded.
         */
        static final int LIMIT = 20;

        @Override
        public void onSuccess(RequestResult<?> result, Object requestData) {
            // After the base handling, adController updates its items and the wrapper is told the
            // append has finished.
            super.onSuccess(result, requestData);

            if (adController != null) {
                adController.updateItems();
            }

            getAdapter().appendDataComplete();
        }
    }

    protected class RecipeListLoader extends AdSupportingAppendLoader {

        @Override
        public Future<?> createAndStartTask() {
            return OnlineRecipeProvider.getInstance().getListAsync(mData.size(), LIMIT, mFilterManager.getTags(), this);
        }

    }

    protected class RecipeSearchLoader extends AdSupportingAppendLoader {

        @Override
        public Future<?> createAndStartTask() {
            return OnlineRecipeProvider.getInstance().searchAsync(mFilterManager.getQuery(), mFilterManager.getTags(), mData.size(), LIMIT, this);
        }

    }

    protected class RecipeWithIngredientLoader extends AdSupportingAppendLoader {

        @Override
        public Future<?> createAndStartTask() {
            // This loader is chosen only while getIngredient returned non-null at the last switch.
            return OnlineRecipeProvider.getInstance().getRecipeListByIngredientAsync(mFilterManager.getIngredient().id, mData.size(), LIMIT, this);
        }

    }

}
