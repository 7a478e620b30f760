/*
 * Shows one recipe as a three-tab pager (intro, ingredients, steps) with a bottom bar for photos,
 * the shopping list, favourites, comments and sharing. refreshData drives loading: with no recipe
 * it fetches one through RecipeInteractor, whose onNext stores it in mObject and calls refreshData
 * again, which then runs the flags loader and builds the tabs once. Favourite and shopping-list
 * state lives in two volatile flags that background queries write and success callbacks copy into
 * the checkable buttons. Each add or remove loader queues its work on the offline executor and
 * sets the button back on failure, while successes mark the host activity with RESULT_OK.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.viewpagerindicator.PageIndicator;

import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineQueryExecutor;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.SimpleQueryLoader;
import ru.bribelia.android.global.fragment.BribeliaTabFragment;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.PhotoAddActivity;
import ru.bribelia.eda.businesslayer.OfflineRecipeProvider;
import ru.bribelia.eda.businesslayer.OfflineShoppingListProvider;
import ru.bribelia.eda.businesslayer.OnlineIngredientInRecipeProvider;
import ru.bribelia.eda.businesslayer.OnlineRecipeProvider;
import ru.bribelia.eda.businesslayer.RecipeInteractor;
import ru.bribelia.eda.businesslayer.filter.RecalculateIngretientsFilter;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.objects.RecipeFull;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.helper.ShareHelper;
import ru.bribelia.eda.widget.CheckableIconTextView;

import rx.Subscriber;

public class RecipeTabFragment extends EdaTabFragment<RecipeFull> implements View.OnClickListener, RecipeIngredientListFragment.IRecipeFragmentEventListener {

    /**
     * Put only into the steps tab's arguments in this class, together with EXTRA_RECIPE_ID.
     */
    public static final String EXTRA_RECIPE_NAME = "fragments.RecipeTabFragment_recipeName";
    public static final String EXTRA_RECIPE_ID = "fragments.RecipeTabFragment_recipeId";
    /**
     * Read with a default of true, so arguments without this key load the recipe online.
     */
    public static final String EXTRA_IS_ONLINE = "fragments.RecipeTabFragment_isOnline";
    public static final String EXTRA_IS_FAVOURITE = "fragments.RecipeTabFragment_isfavourite";
    public static final String TAG = "fragments.RecipeTabFragment";

    /**
     * Picks the online or offline provider in RecipeLoader and is handed to the ingredients tab.
     */
    private boolean mIsOnline;

    private long mRecipeId;
    /**
     * Stays 0 until the ingredients tab reports a count; AddToShoppingListLoader then falls back
     * to the recipe's own portionsCount.
     */
    private int mSelectedPortionsCount;

    private View mAddPhotosButton;
    private CheckableIconTextView mAddToShopingButtonCheck;
    private View mAddCommentButton;
    private CheckableIconTextView mFavouriteCheck;
    private View mShareButton;

    /**
     * Source of the recipe for loadRecipe.
     */
    private final RecipeInteractor recipeInteractor = RecipeInteractor.getInstance();

    /**
     * One instance of each loader per fragment; every click or refresh calls execute() on the same
     * object.
     */
    private final RecipeFlagsLoader mRecipeFlagsLoader = new RecipeFlagsLoader();
    private final AddToFavouriteLoader mAddToFavouriteLoader = new AddToFavouriteLoader();
    private final RemoveFromFavouriteLoader mRemoveFromFavouriteLoader = new RemoveFromFavouriteLoader();
    private final AddToShoppingListLoader mAddToShoppingListLoader = new AddToShoppingListLoader();
    private final RemoveFromShoppingListLoader mRemoveFromShoppingListLoader = new RemoveFromShoppingListLoader();

    /**
     * Volatile because the query runnables write these flags off the calling thread and the
     * success callbacks read them afterwards.
     */
    private volatile boolean mRecipeIsInFavourites = false;
    private volatile boolean mRecipeIsInShoppingList = false;

    public static final RecipeTabFragment newInstance(Bundle args) {
        RecipeTabFragment fragment = new RecipeTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each attach feeds the vote utility a weight of 1; favourites, shopping list and share
        // pass 2, 3 and 4.
        EdaApplication.getVoteUtil().incrementAndCheck(activity, 1);
    }

    @Override
    protected void initializeFieldsAndData(Bundle arguments, boolean savedInstanceStateNull) {
        super.initializeFieldsAndData(arguments, savedInstanceStateNull);

        mIsOnline = arguments.getBoolean(EXTRA_IS_ONLINE, true);
        mRecipeId = arguments.getLong(EXTRA_RECIPE_ID);
        // Seeds the favourite state from the caller; RecipeFlagsLoader only replaces it while it
        // is still false.
        mRecipeIsInFavourites = arguments.getBoolean(EXTRA_IS_FAVOURITE, false);
        // A retained instance keeps mObject and the loaders across activity re-creation, so
        // refreshData can rebuild the view without fetching the recipe again.
        setRetainInstance(true);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        // Only the mode and recipe id are written; the favourite flag and the selected portion
        // count are not.
        super.saveFieldsAndData(outState);
        outState.putBoolean(EXTRA_IS_ONLINE, mIsOnline);
        outState.putLong(EXTRA_RECIPE_ID, mRecipeId);
    }

    @Override
    protected void onAttachStub(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stub is attached to the container's parent rather than the container itself.
        super.onAttachStub(inflater, (ViewGroup)container.getParent(), savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflated without a parent; setIndicator decides where it goes.
        setIndicator((PageIndicator) View.inflate(getActivity(), R.layout.view_indicator, null));


        // The controller bar is inflated into the bottom holder, so every lookup below searches
        // getBottomHolder and not the fragment view.
        View.inflate(getActivity(), R.layout.layout_recipe_controller, getBottomHolder());

        mAddPhotosButton = getBottomHolder().findViewById(R.id.recipe_controller_photos);
        mAddPhotosButton.setOnClickListener(this);

        mAddToShopingButtonCheck = (CheckableIconTextView) getBottomHolder().findViewById(R.id.recipe_controller_shopping_list);
        mAddToShopingButtonCheck.setOnClickListener(this);

        mFavouriteCheck = (CheckableIconTextView) getBottomHolder().findViewById(R.id.recipe_controller_favourites);
        mFavouriteCheck.setOnClickListener(this);

        mAddCommentButton = getBottomHolder().findViewById(R.id.recipe_controller_comments);
        mAddCommentButton.setOnClickListener(this);

        mShareButton = getBottomHolder().findViewById(R.id.recipe_controller_share);
        mShareButton.setOnClickListener(this);
        
        // BribeliaTabFragment drops the adapter of an earlier view, so each view gets a new one;
        // refreshData adds its tabs again.
        setAdapter(new BribeliaTabFragment.TabFragmentAdapter(getActivity(), getChildFragmentManager()));
        
        // Reports a screen name per tab, built from the recipe id, name and a section label.
        getIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// Matches the exact tab class, so the three branches line up with the three
				// classes initTabs adds. Tabs exist only after initTabs, which runs once mObject
				// is set, so the casts of mObject below see a loaded recipe.
				Class<?> fragmentClass = getAdapter().getItem(pos).getClass();
		        if(fragmentClass == RecipeFragment.class){
		        	AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedRecipePath(mRecipeId,
		        			((RecipeFull)mObject).name,  "intro"));
		        } else if(fragmentClass == RecipeIngredientListFragment.class){
		        	AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedRecipePath(mRecipeId,
		        			((RecipeFull)mObject).name,  "ingredients"));
		        }else if(fragmentClass == RecipeIndtructionListFragment.class){
		        	AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedRecipePath(mRecipeId,
		        			((RecipeFull)mObject).name,  "instructions"));
		        }
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
    }

    @Override
    public void refreshData() {
        // First call: mObject is null, the loading state starts and loadRecipe fetches; its onNext
        // sets mObject and re-enters here to take the else branch.
        super.refreshData();
        if (mObject == null) {
            firstStartLoadBegin();
            loadRecipe(mRecipeId);
        } else {
            // Flags are reloaded on every refresh with a recipe, so the buttons follow favourite
            // and shopping-list changes made elsewhere.
            mRecipeFlagsLoader.execute();
            // The count check keeps repeated refreshes (for example the one from onNext) from
            // adding the three tabs twice.
            if (getAdapter().getCount() == 0) {
                initTabs();
            }
            firstStartLoadComplete();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // REQUEST_CODE_CHANGED is the request code used for both the photo screen and the comments screen. A
        // successful result from either is passed up as this activity's own RESULT_OK.
        case BribeliaFragmentActivity.REQUEST_CODE_CHANGED:
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Photos, comments and share send their analytics event before any sign-in check, so the
        // event fires even when the user is sent to authorize; share has no sign-in check at all.
        switch (v.getId()) {
        case R.id.recipe_controller_photos:

        	AnalyticsEdaHelper.sendUGCEvent(AnalyticsEdaHelper.Actions.RecipeScreen.PHOTO_ADD,
					AnalyticsEdaHelper.getFormedRecipePath(((RecipeFull)mObject).id, ((RecipeFull)mObject).name));
            
        	if (checkAuthorization()) {
                Intent i = PhotoAddActivity.getPhotoAddIntent(getActivity(), mRecipeId, ((RecipeFull)mObject).name);
                startActivityForResult(i, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
            }
            break;
        case R.id.recipe_controller_shopping_list:
            if (checkAuthorization()) {
                // The branch follows the button's checked state as read here; the loaders set it
                // back if the operation fails.
                if (mAddToShopingButtonCheck.isChecked()) {
                	AnalyticsEdaHelper.sendUGCEvent(AnalyticsEdaHelper.Actions.RecipeScreen.RECIPE_ADDED_TO_LIST,
        					AnalyticsEdaHelper.getFormedRecipePath(((RecipeFull)mObject).id, ((RecipeFull)mObject).name));
                	
                    // Adds use the portion count last reported by the ingredients tab.
                    mAddToShoppingListLoader.execute();
                } else {
                	
                	AnalyticsEdaHelper.sendUGCEvent(AnalyticsEdaHelper.Actions.RecipeScreen.RECIPE_REMOVED_FROM_LIST, 
                			AnalyticsEdaHelper.getFormedRecipePath(((RecipeFull)mObject).id, ((RecipeFull)mObject).name));
                	
                    mRemoveFromShoppingListLoader.execute();
                }
            }
            break;
        case R.id.recipe_controller_favourites:
            if (checkAuthorization()) {
                // Same pattern as the shopping list: checked means add, unchecked means remove,
                // and onFail restores the previous state.
                if (mFavouriteCheck.isChecked()) {
                	AnalyticsEdaHelper.sendUGCEvent(AnalyticsEdaHelper.Actions.RecipeScreen.RECIPE_ADDED_TO_FAVORITES,
        					AnalyticsEdaHelper.getFormedRecipePath(((RecipeFull)mObject).id, ((RecipeFull)mObject).name));
                	
                    mAddToFavouriteLoader.execute();
                } else {
                	
                	AnalyticsEdaHelper.sendUGCEvent(AnalyticsEdaHelper.Actions.RecipeScreen.RECIPE_REMOVED_FROM_LIST, 
                			AnalyticsEdaHelper.getFormedRecipePath(((RecipeFull)mObject).id, ((RecipeFull)mObject).name));
                	
                    mRemoveFromFavouriteLoader.execute();
                }
            }
            break;
        case R.id.recipe_controller_comments:

        	AnalyticsEdaHelper.sendUGCEvent(AnalyticsEdaHelper.Actions.RecipeScreen.WRITE_COMMENT_DOWN,
        			AnalyticsEdaHelper.getFormedRecipePath(((RecipeFull)mObject).id, ((RecipeFull)mObject).name));
        	
            if (checkAuthorization()) {
                // Opens the comment list for this recipe; its result returns through
                // onActivityResult with the shared request code.
                Intent i = DashboardActivity.getCommentListIntent(getActivity(), 1, mRecipeId, ((RecipeFull)mObject).name);
                startActivityForResult(i, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
            }
            break;
        case R.id.recipe_controller_share:
        	
        	AnalyticsEdaHelper.sendSharingEvent("Recipe",
        			AnalyticsEdaHelper.getFormedRecipePath(((RecipeFull)mObject).id, ((RecipeFull)mObject).name));
        	
            // Weight 4 is passed before the share chooser opens, whether or not the user completes
            // the share.
            EdaApplication.getVoteUtil().incrementAndCheck(getActivity(), 4);
            Intent i = ShareHelper.createShareIntent(getActivity(), (RecipeFull)mObject);
            startActivity(i);
            break;
        }
    }

    @Override
    public void onPortionCountChanged(int portionsCount) {
        // Kept for the next add-to-shopping-list, where the background task reads it.
        mSelectedPortionsCount = portionsCount;
    }

    /**
     * Tab order fixes positions: tab 0 must be RecipeFragment, because loadRecipe and RecipeLoader
     * cast getTab(0).fragment to that class. The argument keys must match the ones each tab
     * fragment reads.
     */
    private void initTabs() {
        Bundle args;

        args = new Bundle();
        args.putSerializable("fragments.RecipeFragment_recipe", mObject);
        getAdapter().addTab(getString(R.string.title_recipe_tab_info), 0, RecipeFragment.class, args);

        args = new Bundle();
        args.putLong("fragments.RecipeIngredientListFragment_recipeId", mObject.id);
        // The ingredients tab gets the portion options and default count, and reports changes back
        // through onPortionCountChanged.
        args.putIntArray("fragments.RecipeIngredientListFragment_portions", mObject.portions);
        args.putInt("fragments.RecipeIngredientListFragment_portionsCount", mObject.portionsCount);
        args.putSerializable("fragments.RecipeIngredientListFragment_ingredients", mObject.ingredients);
        args.putSerializable("fragments.RecipeIngredientListFragment_isOnline", mIsOnline);
        args.putString("fragments.RecipeIngredientListFragment_recipeName", mObject.name);
        getAdapter().addTab(getString(R.string.title_recipe_tab_ingredients), 0, RecipeIngredientListFragment.class, args);

        args = new Bundle();

        args.putSerializable("fragments.RecipeIndtructionListFragment_steps", mObject.steps);
        args.putSerializable("fragments.RecipeIndtructionListFragment_videos", mObject.videos);
        args.putLong("fragments.RecipeIndtructionListFragment_recipeId", mObject.id);
        // The steps tab receives the name and id under this class's own extra keys, besides its
        // own recipe id key.
        args.putString(EXTRA_RECIPE_NAME, mObject.name);
        args.putLong(EXTRA_RECIPE_ID, mRecipeId);
        getAdapter().addTab(getString(R.string.title_recipe_tab_steps), 0, RecipeIndtructionListFragment.class, args);
        // Called once after all three tabs are added, so the pager and indicator see the full set.
        updateTabs();
    }

    /**
     * A current user id of 0 means nobody is signed in; the host activity must implement
     * IDashboardManager or this cast throws. A false result makes the caller skip its action.
     */
    private boolean checkAuthorization() {
        if (EdaApplication.getRegistry().getCurrentUserId() == 0) {
            ((DashboardFragment.IDashboardManager)getActivity()).startAuthorization();
            return false;
        }
        return true;
    }

    /**
     * Loader callbacks can arrive after the fragment is detached, when getActivity returns null,
     * so the result is set only while attached.
     */
    private void setActivityChanged() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
        }
    }
    
    private void loadRecipe(long id) {
        rx.Observable<RecipeFull> observable = recipeInteractor.getRecipeById(id, 2);
        // Only onNext and onError do work; completion needs no handling because onNext already
        // re-enters refreshData.
        observable.subscribe(new Subscriber<RecipeFull>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                // The no-data stub replaces the screen only when no recipe was loaded earlier, so
                // a failed reload keeps the recipe already shown.
                if(RecipeTabFragment.this.isObjectNull(mObject))
                    RecipeTabFragment.this.setNoDataStub();
            }

            @Override
            public void onNext(RecipeFull recipeFull) {
                // Null and the RECIPE_FULL_EMPTY sentinel are ignored, leaving mObject and the
                // screen unchanged.
                if(recipeFull != null && recipeFull != RecipeFull.RECIPE_FULL_EMPTY) {
                    mObject = recipeFull;

                    if (RecipeTabFragment.this.isObjectNull(recipeFull))
                        setNoDataStub();
                    else
                        RecipeTabFragment.this.firstStartLoadComplete();
                    // When tabs already exist only the intro tab is updated in place; the
                    // ingredients and steps tabs keep the arguments they were built with.
                    if (getAdapter().getCount() > 0) {
                        RecipeFragment rf = (RecipeFragment) getAdapter().getTab(0).fragment;
                        if (rf != null) {
                            rf.updateRecipe(mObject);
                        }
                    }
                    // Re-entering with mObject set runs the flags loader and builds the tabs if
                    // none exist.
                    RecipeTabFragment.this.refreshData();
                }
            }
        });
    }

    /**
     * Tests the field for null but the argument for the empty sentinel; loadRecipe passes mObject
     * and its incoming recipe.
     */
    private boolean isObjectNull(RecipeFull recipe){
        return mObject == null || recipe == RecipeFull.RECIPE_FULL_EMPTY;
    }

    /**
     * Provider-based recipe load: fetches by mRecipeId from the online or offline provider, then
     * updates the intro tab, reloads the flags and refreshes.
     */
    protected class RecipeLoader extends EdaTabFragment<RecipeFull>.AppendLoader {

        @Override
        public void onSuccess(RequestResult<?> result, Object response) {
            super.onSuccess(result, response);

            if (getAdapter().getCount() > 0) {
                RecipeFragment rf = (RecipeFragment) getAdapter().getTab(0).fragment;
                if (rf != null) {
                    rf.updateRecipe(mObject);
                }
            }
            mRecipeFlagsLoader.execute();
            refreshData();
        }

        @Override
        public Future<?> createAndStartTask() {
            if (mIsOnline) {
                return OnlineRecipeProvider.getInstance().getAsync(mRecipeId, this);
            } else {
                return OfflineRecipeProvider.getInstance().getAsync(mRecipeId, this);
            }
        }

        /**
         * Clearing mObject makes the next refreshData fetch the recipe again.
         */
        public void clear() {
            mObject = null;
        }
    }

    protected class AddToShoppingListLoader extends SimpleQueryLoader {
    	
    	/**
    	 * Both providers are singletons captured once when the loader is built with the fragment.
    	 */
    	final OnlineIngredientInRecipeProvider mIngredientInRecipeProvider;
    	final OfflineRecipeProvider mRecipeProvider;
    	
    	AddToShoppingListLoader() {
    	    mIngredientInRecipeProvider = OnlineIngredientInRecipeProvider.getInstance();
    	    mRecipeProvider = OfflineRecipeProvider.getInstance();
    	}

        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            super.onFail(result, exception);
            ALog.d(TAG, "Add to shopping list failed");
            Toast.makeText(getActivity(), R.string.text_toast_recipe_add_to_shopping_list_failed, Toast.LENGTH_LONG).show();
            // Sets the button back to unchecked, undoing the state the click relied on.
            mAddToShopingButtonCheck.setChecked(false);
        }

        @Override
        public void onSuccess(RequestResult<?> result, Object response) {
            super.onSuccess(result, response);
            ALog.d(TAG, "Add to shopping list succeeded");
            setActivityChanged();
            Toast.makeText(getActivity(), R.string.text_toast_recipe_add_to_shopping_list, Toast.LENGTH_LONG).show();
            mAddToShopingButtonCheck.setChecked(true);
            Activity activity = getActivity();
            if (activity != null) {
            	// Weight 3 is passed only while an activity is attached.
            	EdaApplication.getVoteUtil().incrementAndCheck(activity, 3);
            	activity.setResult(Activity.RESULT_OK);
            }
        }

        @Override
        public Future<?> createAndStartTask() {
            // Captures the recipe at start, so the background task uses this object even if
            // mObject is replaced while it runs.
            final RecipeFull recipe = mObject;
            OnlineQueryExecutor.QueryRunnable<Void> q = new OnlineQueryExecutor.QueryRunnable<Void>(this) {

                @Override
                protected Void execute() throws Exception {
                    ALog.d(TAG, "Getting ingredients for selected portions count...");
                    
                    // Writes the fallback back into the field: with no reported count and a recipe
                    // default of 4, the field becomes 4 and later adds reuse 4 until the tab
                    // reports another value.
                    mSelectedPortionsCount = (mSelectedPortionsCount == 0 ? recipe.portionsCount : mSelectedPortionsCount);
                    
                    // Quantities are recalculated online for the chosen count, then the recipe and
                    // that list are stored offline; an exception from the online call skips the
                    // offline write.
                    ObjectList<IngredientInRecipe> list = mIngredientInRecipeProvider.recalculatePortions(
                            new RecalculateIngretientsFilter(mRecipeId, mSelectedPortionsCount));
                    mRecipeProvider.addToShoppingList(recipe, mSelectedPortionsCount, list);
                    return null;
                }
            };
            // Runs on the offline executor's queue, so it is ordered with the other queued recipe
            // queries.
            return OfflineQueryExecutor.getInstance().executeQueryInQueue(q);
        }

    }

    protected class RemoveFromShoppingListLoader extends SimpleQueryLoader {
    	
    	final OfflineShoppingListProvider mShoppingListProvider;
    	
    	RemoveFromShoppingListLoader() {
    	    mShoppingListProvider = OfflineShoppingListProvider.getInstance();
    	}
    	
        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            super.onFail(result, exception);
            ALog.d(TAG, "Remove from shopping list failed");
            Toast.makeText(getActivity(), R.string.text_toast_recipe_remove_from_shopping_list_failed, Toast.LENGTH_LONG).show();
            // Puts the button back to checked because the recipe is still in the list.
            mAddToShopingButtonCheck.setChecked(true);
        }

        @Override
        public void onSuccess(RequestResult<?> result, Object response) {
            super.onSuccess(result, response);
            ALog.d(TAG, "Remove from shopping list succeeded");
            setActivityChanged();
            Toast.makeText(getActivity(), R.string.text_toast_recipe_remove_from_shopping_list, Toast.LENGTH_LONG).show();
            mAddToShopingButtonCheck.setChecked(false);
        }

        @Override
        public Future<?> createAndStartTask() {
            OnlineQueryExecutor.QueryRunnable<Void> q = new OnlineQueryExecutor.QueryRunnable<Void>(this) {

                @Override
                protected Void execute() throws Exception {
                    // Removes the recipe by id from the offline shopping list only.
                    mShoppingListProvider.removeRecipe(mRecipeId);
                    return null;
                }
            };
            return OfflineQueryExecutor.getInstance().executeQueryInQueue(q);
        }
    }

    protected class AddToFavouriteLoader extends SimpleQueryLoader {

        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            super.onFail(result, exception);
            ALog.d(TAG, "Add to favourite failed");
            Toast.makeText(getActivity(), R.string.text_toast_recipe_add_to_favourites_failed, Toast.LENGTH_LONG).show();
            mFavouriteCheck.setChecked(false);
        }

        @Override
        public void onSuccess(RequestResult<?> result, Object response) {
            super.onSuccess(result, response);
            
            
            // Weight 2 is passed only while attached; the toast and the button updates below run
            // either way.
            if(getActivity() != null) {
                EdaApplication.getVoteUtil().incrementAndCheck(getActivity(), 2);
            }
            setActivityChanged();
            ALog.d(TAG, "Add to favourite succeeded");
            Toast.makeText(getActivity(), R.string.text_toast_recipe_add_to_favourites, Toast.LENGTH_LONG).show();
            // Updating the recipe's own flag keeps later RecipeFlagsLoader runs from seeing a
            // stale value.
            mObject.isInCookbook = true;
            mRecipeIsInFavourites = true;
            mFavouriteCheck.setChecked(true);
        }
        
        @Override
        public Future<?> createAndStartTask() {
            // Captured at start for the same reason as in AddToShoppingListLoader.
            final RecipeFull recipe = mObject;
            OnlineQueryExecutor.QueryRunnable<Boolean> q = new OnlineQueryExecutor.QueryRunnable<Boolean>(this) {

                @Override
                protected Boolean execute() throws Exception {
                    ALog.d(TAG, "Getting ingredients for default portions count...");
                    // Favourites are stored with ingredients for the recipe's default portions,
                    // not the count selected in the ingredients tab.
                    ObjectList<IngredientInRecipe> list = OnlineIngredientInRecipeProvider.getInstance().recalculatePortions(
                            new RecalculateIngretientsFilter(mRecipeId, recipe.portionsCount));
                    // The Boolean returned by the provider becomes the task result; onSuccess does
                    // not inspect it.
                    return OfflineRecipeProvider.getInstance().addToFavourites(recipe, list);
                }

            };
            return OfflineQueryExecutor.getInstance().executeQueryInQueue(q);
        }

    }

    protected class RemoveFromFavouriteLoader extends SimpleQueryLoader {
    	
    	final RecipeFull recipe = mObject;
    	final OfflineRecipeProvider mRecipeProvider;
    	
    	RemoveFromFavouriteLoader() {
    	    mRecipeProvider = OfflineRecipeProvider.getInstance();
    	}

        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            super.onFail(result, exception);
            ALog.d(TAG, "Remove from favourites failed");
            Toast.makeText(getActivity(), R.string.text_toast_recipe_remove_from_favourites_failed, Toast.LENGTH_LONG).show();
            // Puts the button back to checked because the recipe is still a favourite.
            mFavouriteCheck.setChecked(true);
        }

        @Override
        public void onSuccess(RequestResult<?> result, Object response) {
            super.onSuccess(result, response);
            setActivityChanged();
            Toast.makeText(getActivity(), R.string.text_toast_recipe_remove_from_favourites, Toast.LENGTH_LONG).show();
            // Clearing the recipe flag too matters because RecipeFlagsLoader only raises the
            // favourite flag from it and never lowers it.
            mObject.isInCookbook = false;
            mRecipeIsInFavourites = false;
            mFavouriteCheck.setChecked(false);
        }

        @Override
        public Future<?> createAndStartTask() {
            OnlineQueryExecutor.QueryRunnable<Void> q = new OnlineQueryExecutor.QueryRunnable<Void>(this) {

                @Override
                protected Void execute() throws Exception {
                    // The online removal runs first; if it throws, the offline removal is skipped
                    // and the local favourite stays.
                    OnlineRecipeProvider.getInstance().addToFavourites(mRecipeId, false);
                    mRecipeProvider.removeFromFavourites(mRecipeId);
                    return null;
                }

            };
            return OfflineQueryExecutor.getInstance().executeQueryInQueue(q);
        }
    }

    protected class RecipeFlagsLoader extends SimpleQueryLoader {

        @Override
        public void onSuccess(RequestResult<?> result, Object response) {
            super.onSuccess(result, response);
            ALog.d(TAG, "Recipe flags loading task succseeded");
            
            // Copies the flags that the background query just set into both buttons.
            mFavouriteCheck.setChecked(mRecipeIsInFavourites);
            mAddToShopingButtonCheck.setChecked(mRecipeIsInShoppingList);
        }

        @Override
        public Future<?> createAndStartTask() {
        	final OfflineRecipeProvider offlineRecipeProvider = OfflineRecipeProvider.getInstance();
        	final OfflineShoppingListProvider offlineShoppingListProvider = OfflineShoppingListProvider.getInstance();
            OnlineQueryExecutor.QueryRunnable<Boolean> task = new OnlineQueryExecutor.QueryRunnable<Boolean>(this) {

                @Override
                protected Boolean execute() throws Exception {
                	ALog.d(TAG, "Recipe flags loading task has started...");
                	// The flag is only raised from the recipe, never lowered here, so a true from
                	// the arguments or an earlier add survives this run.
                	if (!mRecipeIsInFavourites) {
                		mRecipeIsInFavourites = mObject.isInCookbook;
                	}
                	// The shopping-list flag is read fresh from the offline store on every run.
                	mRecipeIsInShoppingList = offlineShoppingListProvider.isRecipeInShoppingList(mRecipeId);
                	return true;
                }
            };
            // Queued through the offline recipe provider rather than OfflineQueryExecutor
            // directly.
            return offlineRecipeProvider.executeQueryInQueue(task);
        }
    }

}
