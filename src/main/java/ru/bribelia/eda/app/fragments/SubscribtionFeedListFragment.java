/*
 * Shows a paged feed of recipe and photo items from the subscriptions of the user whose id arrives
 * in the arguments. onActivityCreated wraps a FeedAdapter in an AppendWrapperAdapter, and that
 * wrapper's listener starts DataLoader whenever it wants more rows. Each request asks the provider
 * for 20 items, starting after those already in mData. refreshData either starts the first append,
 * when mData.maxCount is still null, or redraws data already held. A recipe opened from the list
 * that returns OK clears the list and passes OK to the host activity.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.widget.AppendWrapperAdapter;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.businesslayer.OnlineFeedProvider;
import ru.bribelia.eda.businesslayer.objects.FeedItem;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.widget.FeedAdapter;
import ru.bribelia.eda.widget.binders.FeedViewBinder;
import ru.bribelia.eda.widget.binders.PhotoFeedViewBinder;
import ru.bribelia.eda.widget.binders.RecipeFeedViewBinder;

public class SubscribtionFeedListFragment extends EdaListFragment<FeedItem> {


    public static final String TAG = "fragments.SubscribtionFeedListFragment";
    public static final String EXTRA_USER_ID = "fragments.SubscribtionFeedListFragment_userId";
    /**
     * Created once with the fragment, so with setRetainInstance the same loader and its in-flight
     * request survive activity recreation.
     */
    private final DataLoader mLoader = new DataLoader();

    private long mUserId;
    private int mFlags;
    private Activity mAdapterActivity;

    public static SubscribtionFeedListFragment newInstance(Bundle arguments) {
        SubscribtionFeedListFragment fragment = new SubscribtionFeedListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initializeFieldsAndData(Bundle arguments, boolean savedState) {
        super.initializeFieldsAndData(arguments, savedState);
        mUserId = arguments.getLong(EXTRA_USER_ID, 0);
        // Passed unchanged to the provider with every page request.
        mFlags = 7;
        // Fields and mData outlive the activity, which is why onActivityCreated compares
        // mAdapterActivity with the current activity.
        this.setRetainInstance(true);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        outState.putLong(EXTRA_USER_ID, mUserId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The screen name is sent only when the viewed subscriptions belong to the logged-in user.
        if(mUserId == EdaApplication.getRegistry().getCurrentUserId()) {
            AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.ScreenNames.SELF_SUBSCRIBES);
        }

        // More data may still be loaded
        if((mData.maxCount == null) || (mData.size() < mData.maxCount)) {
            this.addListStub();
            this.setPendingListStub();
        }

        this.getListView().setDivider(getResources().getDrawable(R.drawable.bg_divider_list));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained fragment can be re-attached to a new activity, and the binders hold the
        // activity they were built with, so the whole adapter chain is rebuilt then; otherwise the
        // existing adapter is set again on the new list view.
        if(this.getAdapter() == null || mAdapterActivity != getActivity()) {
            mAdapterActivity = getActivity();
            FeedViewBinder[] binders = new FeedViewBinder[]{
                    new RecipeFeedViewBinder(getActivity()),
                    new PhotoFeedViewBinder(getActivity())
            };
            ObjectListAdapter adapter = new FeedAdapter(mData, binders);
            AppendWrapperAdapter wrapperAdapter = new AppendWrapperAdapter(adapter);
            wrapperAdapter.setAppendListener(new AppendWrapperAdapter.AppendListener() {
                @Override
                public boolean isAppendable() {
                    // Same test as the pending stub: with maxCount 40 and 40 items loaded this
                    // returns false and appending stops.
                    return (mData.maxCount == null) || (mData.size() < mData.maxCount);
                }

                @Override
                public void append() {
                    mLoader.execute();
                }
            });
            this.setAdapter(wrapperAdapter);
        } else {
            this.setAdapter(this.getAdapter());
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();

        // A current user id of 0 closes the host with RESULT_OK.
        if(EdaApplication.getRegistry().getCurrentUserId() == 0l) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }


        // A null maxCount means no page has arrived yet, so the first load starts; otherwise the
        // held data is redrawn and the empty stub is shown when the list is empty.
        if(mData.maxCount == null) {
            this.firstStartLoadBegin();
            getAdapter().appendDataStart();
        } else {
            this.getAdapter().notifyDataSetChanged();
            this.firstStartLoadComplete();
            if(mData.size() == 0) this.setNoDataStub();
        }
    }

    @Override
    public void onDetach() {
        if(mLoader != null) {
            // Cancels any pending request before the fragment leaves its activity.
            mLoader.cancel();
        }
        mAdapterActivity = null;
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code REQUEST_CODE_CHANGED matches the recipe screen started from onItemClick; an OK result
            // empties the list and passes OK on to the host.
            case BribeliaFragmentActivity.REQUEST_CODE_CHANGED:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(Activity.RESULT_OK);
                    mLoader.clear();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public AppendWrapperAdapter getAdapter() {
        // The cast holds once onActivityCreated has run, because it only ever installs an
        // AppendWrapperAdapter.
        return (AppendWrapperAdapter)super.getAdapter();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mData directly; the recipe is cast to RecipeFlat only to read its name
        // for analytics.
        final FeedItem item = mData.get(position);
        AnalyticsEdaHelper.sendUIEvent("OpenRecipeSubscriptions",
                AnalyticsEdaHelper.getFormedRecipePath(item.recipe.id, ((RecipeFlat) item.recipe).name));
        final Intent intent = DashboardActivity.getRecipeIntent(getActivity(), item.recipe.id, true);
        // The result comes back to onActivityResult under REQUEST_CODE_CHANGED.
        this.startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
    }

    @Override
    protected void onErrorClick() {
        // Retrying after an error restarts the append through the wrapper, which calls the loader
        // again.
        getAdapter().appendDataStart();
    }




    //region loader
    //=---------------------------------------------------------------------------------------------

    protected class DataLoader extends EdaListFragment<FeedItem>.AppendLoader {

        @Override
        public Future<?> createAndStartTask() {
            // The offset is the current item count with a page size of 20, so after 40 items the
            // request covers items 40 to 59.
            return OnlineFeedProvider.getInstance().getSubscriptionFeedsAsync(mUserId, mFlags, mData.size(), 20, this);
        }

        @Override
        public void onSuccess(RequestResult<?> requestResult, Object object) {
            super.onSuccess(requestResult, object);
            // Runs after the base class has taken in the result, so the wrapper ends its pending
            // state only once the new items are in place.
            SubscribtionFeedListFragment.this.getAdapter().appendDataComplete();
        }

        public void clear() {
            mData.clear();
            // Empties the list in place and redraws it.
            SubscribtionFeedListFragment.this.getAdapter().notifyDataSetChanged();
        }

    }


    @Override
    public void setNoDataStub() {
        try {
            // The IllegalStateException is caught because reading resources throws it when the
            // fragment is no longer attached.
            this.setStub(
                    getStub(),
                    R.drawable.stub_empty_feed,
                    getString(R.string.text_stub_feed_no_data),
                    null, null, false);
        } catch (IllegalStateException exc) {
            exc.printStackTrace();
        }
    }



    //=---------------------------------------------------------------------------------------------
    //endregion
}
