/*
 * Shows a paged feed of one user's items and mixes recipe and photo rows through a FeedAdapter
 * with one binder for each kind. The user id and an array of feed flags come from the arguments.
 * The flags are summed into a single mask that is sent with every page request, and they also
 * choose the analytics names used. DataLoader fetches pages of 20 from offset mData.size()
 * whenever the AppendWrapperAdapter asks for more. A recipe opened from the list that returns
 * RESULT_OK clears the loaded items and passes the result up to the activity.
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
import ru.bribelia.eda.businesslayer.OnlineFeedProvider;
import ru.bribelia.eda.businesslayer.objects.FeedItem;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.widget.FeedAdapter;
import ru.bribelia.eda.widget.binders.FeedViewBinder;
import ru.bribelia.eda.widget.binders.PhotoFeedViewBinder;
import ru.bribelia.eda.widget.binders.RecipeFeedViewBinder;

public class FeedListFragment extends EdaListFragment<FeedItem> {

    public static final String TAG = "fragments.FeedListFragment";
    public static final String EXTRA_FLAGS = TAG + "_flags";
    public static final String EXTRA_USER_ID = TAG + "_userId";
    private final DataLoader mLoader = new DataLoader();
    /**
     * Sum of mFlags, sent as the feed mask with each request.
     */
    private int mBuildedFlags;
    private int[] mFlags;
    private long mUserId;
    private boolean mUserPhotoFeed = false;
    private boolean mUserRecipeFeed = false;
    /**
     * Activity the current adapter was built for. onActivityCreated compares it because the
     * retained instance outlives its activity, and onDetach clears it.
     */
    private Activity mAdapterActivity;

    public static FeedListFragment newInstance(Bundle arguments) {
        final FeedListFragment fragment = new FeedListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initializeFieldsAndData(Bundle arguments, boolean isFromSavedState) {
        super.initializeFieldsAndData(arguments, isFromSavedState);

        final Bundle bundle = arguments;

        mUserId = bundle.getLong(EXTRA_USER_ID);
        mFlags = bundle.getIntArray(EXTRA_FLAGS);
        if (mFlags == null) {
            mFlags = new int[0];
        }

        // combine the feed flags into a single mask for the request
        mBuildedFlags = 0;
        for (int flag : mFlags) {
            // Adding works like a bitwise OR only while each flag is a distinct power of two and
            // none repeats; flags {1, 4} give 5.
            mBuildedFlags += flag;
        }
        // Retained, so mData survives a configuration change, while onActivityCreated rebuilds the
        // adapter for the new activity.
        setRetainInstance(true);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        outState.putLong(EXTRA_USER_ID, mUserId);
        outState.putIntArray(EXTRA_FLAGS, mFlags);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Flags 1 and 2 mark a recipe feed and 4 and 8 a photo feed; any other value sets neither.
        for (int flag : mFlags) {
            switch (flag) {
                case 1:
                case 2:
                    mUserRecipeFeed = true;
                    break;
                case 4:
                case 8:
                    mUserPhotoFeed = true;
                    break;
            }
        }
        // When both kinds are present, only the recipe screen name is sent.
        if (mUserRecipeFeed) {
            AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedUserPath(mUserId, "feed/recipe"));
        } else if (mUserPhotoFeed) {
            AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedUserPath(mUserId, "feed/photos"));
        }
        if (mData.maxCount == null || mData.size() < mData.maxCount) {
            addListStub();
            setPendingListStub();
        }
        getListView().setDivider(getResources().getDrawable(R.drawable.bg_divider_list));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is rebuilt when none exists or the activity has changed, since the binders
        // are created with the activity.
        if (getAdapter() == null || mAdapterActivity != getActivity()) {
            mAdapterActivity = getActivity();
            FeedViewBinder[] feedBinders = {new RecipeFeedViewBinder(getActivity()), new PhotoFeedViewBinder(getActivity())};
            final ObjectListAdapter innerAdapter = new FeedAdapter(mData, feedBinders);
            final AppendWrapperAdapter listAdapter = new AppendWrapperAdapter(innerAdapter);
            listAdapter.setAppendListener(new AppendWrapperAdapter.AppendListener() {
                @Override
                public boolean isAppendable() {
                    return mData.maxCount == null || mData.size() < mData.maxCount;
                }

                @Override
                public void append() {
                    mLoader.execute();
                }
            });

            setAdapter(listAdapter);
        } else {
            setAdapter(getAdapter());
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // With maxCount still null nothing has been received, so the first page is started;
        // otherwise the current items are redrawn and the empty stub is shown for zero items.
        if (mData.maxCount == null) {
            firstStartLoadBegin();
            getAdapter().appendDataStart();
        } else {
            getAdapter().notifyDataSetChanged();
            firstStartLoadComplete();
            if (mData.size() == 0) {
                setNoDataStub();
            }
        }
    }

    @Override
    public void onDetach() {
        if (mLoader != null) {
            mLoader.cancel();
        }
        mAdapterActivity = null;
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code REQUEST_CODE_CHANGED matches the one used in onItemClick. On RESULT_OK the result is
            // passed up to the activity and the loaded items are cleared.
            case BribeliaFragmentActivity.REQUEST_CODE_CHANGED:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(Activity.RESULT_OK);
                    // Clearing empties mData, so the next page request starts again at offset 0.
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
        return (AppendWrapperAdapter) super.getAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        final FeedItem item = mData.get(position);

        // Here the photo feed is checked first, the reverse of the screen-name choice in
        // onViewCreated; the cast expects the item's recipe to be a RecipeFlat.
        if (mUserPhotoFeed) {
            AnalyticsEdaHelper.sendUIEvent("OpenRecipePhotoFeed", AnalyticsEdaHelper.getFormedRecipePath(item.recipe.id, ((RecipeFlat) item.recipe).name));
        } else if (mUserRecipeFeed) {
            AnalyticsEdaHelper.sendUIEvent("OpenRecipeRecipesFeed", AnalyticsEdaHelper.getFormedRecipePath(item.recipe.id, ((RecipeFlat) item.recipe).name));
        }

        final Intent intent = DashboardActivity.getRecipeIntent(getActivity(), item.recipe.id, true);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
    }

    @Override
    protected void onErrorClick() {
        getAdapter().appendDataStart();
    }

    protected class DataLoader extends AppendLoader {

        @Override
        public Future<?> createAndStartTask() {
            // The offset is the current item count, so each call asks for the next 20: with 40
            // loaded it requests items 40 to 59.
            Future<?> result = OnlineFeedProvider.getInstance().getUserFeedAsync(mUserId, mBuildedFlags, mData.size(), 20, this);
            return result;
        }

        @Override
        public void onSuccess(RequestResult<?> requestResult, Object result) {
            super.onSuccess(requestResult, result);
            // The base handler runs first, then the adapter is told the append has finished.
            getAdapter().appendDataComplete();
        }

        /**
         * Empties the loaded items and redraws the list.
         */
        public void clear() {
            mData.clear();
            getAdapter().notifyDataSetChanged();
        }
    }

}
