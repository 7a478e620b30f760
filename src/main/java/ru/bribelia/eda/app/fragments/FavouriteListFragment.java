/*
 * Shows one paged list of recipes for the current user; which list depends on the Type passed in
 * the arguments bundle. An ObjectListAdapter is wrapped in an AppendWrapperAdapter, which asks the
 * append listener for more rows while mData holds fewer than maxCount items. For FAVOURITED, an
 * append first reads locally stored favourites and uploads their ids through restoreCookbookAsync.
 * It removes them locally on success and then reloads the first page of server favourites. ADDED
 * and RECOMMENDED pages come through RecipeListLoader, twenty at a time from the current size of
 * mData. initializeFieldsAndData sets the type and user id before any load runs.
 */
package ru.bribelia.eda.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.android.global.widget.AppendWrapperAdapter;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.businesslayer.OfflineRecipeProvider;
import ru.bribelia.eda.businesslayer.OnlineRecipeProvider;
import ru.bribelia.eda.businesslayer.RecipeInteractor;
import ru.bribelia.eda.businesslayer.filter.RecipeFilter;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;
import ru.bribelia.eda.businesslayer.objects.RecipeFull;
import ru.bribelia.eda.widget.binders.RecipeViewBinder;

import rx.Subscriber;

public class FavouriteListFragment extends EdaListFragment<RecipeBase> {

    public static final String TAG = "fragments.FavouriteListFragment";

    /**
     * Key for the Type value in both the creation arguments and the saved state;
     * FavouriteTabFragment puts one Type under this key for each tab.
     */
    public static String EXTRA_TYPE = TAG + "_type";

    /**
     * Paging loader used only for the ADDED and RECOMMENDED types; onDetach cancels it.
     */
    private final RecipeListLoader mLoader = new RecipeListLoader();
    private final RecipeInteractor favoriteProvider = RecipeInteractor.getInstance();

    /**
     * Read from the registry on initialization and again on each refreshData, so requests go out
     * with the account that is current at that moment.
     */
    private long mCurrentUserId;
    /**
     * Never null after initializeFieldsAndData, because a missing argument becomes UNDEFINED.
     */
    private Type mType;

    public static FavouriteListFragment newInstance(Bundle arguments) {
        final FavouriteListFragment fragment = new FavouriteListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initializeFieldsAndData(Bundle arguments, boolean isFromSavedState) {
        super.initializeFieldsAndData(arguments, isFromSavedState);
        mCurrentUserId = ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUserId();

        final Bundle bundle = arguments;
        // A bundle without this key yields null, which the check below replaces with UNDEFINED.
        mType = (Type) bundle.getSerializable(EXTRA_TYPE);
        if (mType == null) {
            mType = Type.UNDEFINED;
        }

        // Not retained, so after a configuration change the type comes back from the bundle
        // written in saveFieldsAndData.
        setRetainInstance(false);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        outState.putSerializable(EXTRA_TYPE, mType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pending footer is shown only while more items can still arrive. A null maxCount
        // means the total is not known yet; with maxCount 40 and 20 items loaded, the stub is
        // added.
        if (mData.maxCount == null || mData.size() < mData.maxCount) {
            addListStub();
            setPendingListStub();
        }
        getListView().setDivider(getResources().getDrawable(R.drawable.bg_divider_list));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter chain is built only the first time; an existing adapter is set again so the
        // list view is bound to it.
        if (getAdapter() == null) {
            final ObjectListAdapter innerAdapter = new ObjectListAdapter(mData, new RecipeViewBinder(getActivity(), R.layout.item_recipe));
            final AppendWrapperAdapter listAdapter = new AppendWrapperAdapter(innerAdapter);
            listAdapter.setAppendListener(new AppendWrapperAdapter.AppendListener() {
                @Override
                public boolean isAppendable() {
                    return mData.maxCount == null || mData.size() < mData.maxCount;
                }

                @Override
                public void append() {
                    // Favourites take their own path: the local favourites page is read starting
                    // at the current size with 20 items, and it is pushed to the server before the
                    // list is shown.
                    if (getType() == Type.FAVOURITED) {
                        favoriteProvider.getOldFavouritedList(new RecipeFilter(mData.size(), 20))
                                .subscribe(new Subscriber<ObjectList<RecipeFlat>>() {

                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A database failure is handled like an empty local list,
                                        // so the server list still loads.
                                        if (e instanceof SQLiteException) {
                                            syncCookbookWithServer(new ObjectList<RecipeFlat>());
                                        }
                                    }

                                    @Override
                                    public void onNext(ObjectList<RecipeFlat> recipeBase) {
                                        syncCookbookWithServer(recipeBase);
                                    }
                                });
                        // Returning here keeps mLoader from starting for the FAVOURITED type.
                        return;
                    }

                    mLoader.execute();
                }
            });

            setAdapter(listAdapter);
        } else {
            setAdapter(getAdapter());
        }

    }

    /**
     * For an empty local list, transformIdList returns null and the list loads at once: FAVOURITED
     * from the server favourites, other types through mLoader. Otherwise the local ids are
     * uploaded. On success they are deleted locally before the reload. On failure the list still
     * reloads but the local copies are kept.
     */
    private void syncCookbookWithServer(ObjectList<RecipeFlat> recipeBase) {
        if (recipeBase instanceof ObjectList) {
            final List<Long> recipeList = transformIdList(recipeBase);
            if (recipeList == null)
                if (getType() == Type.FAVOURITED) {
                    loadFavoriteRecipe();
                } else {
                    mLoader.execute();
                }
            else {
                //Add saved favorite recipes to server
                OnlineRecipeProvider.getInstance().restoreCookbookAsync(recipeList, new IQueryCallback() {
                    @Override
                    public void onSuccess(RequestResult<?> requestResult, Object result) {
                        //clear Cookbook from database after successfully sent to server
                        OfflineRecipeProvider.getInstance().removeAllRecipeFromFavorite(recipeList);
                        loadFavoriteRecipe();
                    }

                    @Override
                    public void onFail(RequestResult<?> requestResult, Exception e) {
                        Log.d("TAG", "");
                        loadFavoriteRecipe();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void unhandleStatus(RequestResult<?> requestResult, int status) {
                    }

                    @Override
                    public Looper getLooper() {
                        return null;
                    }
                });
            }
        }
    }

    @Override
    public void refreshData() {
        // With maxCount still null nothing has been received yet, so the first load starts through
        // the adapter's append. Otherwise the existing data is redrawn and the empty stub is shown
        // when zero items came back.
        super.refreshData();
        mCurrentUserId = ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUserId();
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
        // Stops an in-flight page request before the fragment loses its activity, since the
        // loader's callbacks go through getAdapter.
        if (mLoader != null) {
            mLoader.cancel();
        }
        super.onDetach();
    }

    @Override
    public AppendWrapperAdapter getAdapter() {
        return (AppendWrapperAdapter) super.getAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        final RecipeBase recipe = mData.get(position);
        final Intent intent = DashboardActivity.getRecipeIntent(getActivity(), recipe.id, true, true);
        // Started from the activity rather than the fragment, so the result for request code REQUEST_CODE_CHANGED
        // goes to the activity's onActivityResult.
        getActivity().startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
    }

    @Override
    protected void onErrorClick() {
        // Retries after an error by starting another append of the next page.
        getAdapter().appendDataStart();
    }

    @Override
    public void setNoDataStub() {
        try {
            // getString throws IllegalStateException when the fragment is not attached to an
            // activity, so that case is caught here.
            setStub(getStub(), getType().noDataIcon, getString(getType().noDataMessage), null, null, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public Type getType() {
        return mType;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Returns null rather than an empty list for empty input, and syncCookbookWithServer treats
     * that null as "nothing to upload". For example, items with ids 5 and 9 give [5, 9].
     */
    private List<Long> transformIdList(ObjectList<RecipeFlat> object) {
        List<Long> list;
        if (object.size() == 0) {
            return null;
        } else {
            list = new ArrayList<>();
            for (RecipeFlat item : object) {
                list.add(item.id);
            }
        }
        return list;
    }

    private void loadFavoriteRecipe() {
        // Asks for the first 20 favourites of the current user from offset 0 and replaces mData
        // with the result, so the list is rebuilt rather than appended to.
        favoriteProvider.getFavoriteList(new RecipeFilter(mCurrentUserId, 0, 20), 2).subscribe(new Subscriber<ObjectList<RecipeFull>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // With nothing loaded, the full-screen error stub is shown; otherwise the error
                // goes to the list footer and the loaded rows stay visible.
                if (mData.size() == 0) {
                    setErrorStub();
                } else {
                    setErrorListStub();
                }
            }

            @Override
            public void onNext(ObjectList<RecipeFull> objects) {
                mData.clear();
                mData.addAll(objects);
                // The footer is dropped once maxCount is known and reached, for example 20 items
                // of 20.
                if (mData.maxCount != null && mData.size() >= mData.maxCount) {
                    removeListStub();
                }
                if (mData.size() == 0) {
                    setNoDataStub();
                } else {
                    hideStubView();
                }
                getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Each list kind carries the string and drawable resource ids for its empty-list stub;
     * UNDEFINED has 0 for both.
     */
    public enum Type {
        UNDEFINED(0, 0),
        FAVOURITED(R.string.text_stub_favourites_no_data_favourited, R.drawable.stub_heart),
        ADDED(R.string.text_stub_favourites_no_data_added, R.drawable.stub_no_data),
        RECOMMENDED(R.string.text_stub_favourites_no_data_recommended, R.drawable.stub_no_data);

        public final int noDataMessage;
        public final int noDataIcon;

        Type(int noDataMessage, int noDataIcon) {
            this.noDataMessage = noDataMessage;
            this.noDataIcon = noDataIcon;
        }
    }

    /**
     * Fetches the next 20 created or recommended recipes from offset mData.size(), and passes the
     * loader itself as the request callback.
     */
    protected class RecipeListLoader extends AppendLoader {

        @Override
        public Future<?> createAndStartTask() {
            Future<?> result;
            switch (getType()) {
                case ADDED:
                    result = OnlineRecipeProvider.getInstance().getRecipesCreatedByUserAsync(mCurrentUserId, mData.size(), 20, this);
                    break;
                case RECOMMENDED:
                    result = OnlineRecipeProvider.getInstance().getRecipesRecommendedByUserAsync(mCurrentUserId, mData.size(), 20, this);
                    break;
                // FAVOURITED and UNDEFINED start no task here, and a null future is returned.
                default:
                    ALog.d(TAG, "Invalid value of mType: " + mType.toString());
                    result = null;
                    break;
            }
            return result;
        }

        @Override
        public void onSuccess(RequestResult<?> requestResult, Object result) {
            // The base handler runs first; then the adapter is told that the append has finished.
            super.onSuccess(requestResult, result);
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
