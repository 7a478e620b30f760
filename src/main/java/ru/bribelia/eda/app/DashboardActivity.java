/*
 * Hosts one content fragment chosen at launch, plus a dashboard fragment inside a sliding side
 * menu. Static factory methods build Intents that name the content fragment class, its tag, its
 * argument Bundle and an action bar title. onCreate reads those extras back and instantiates the
 * fragment on first creation. The dashboard fragment calls back through IDashboardManager to swap
 * the content or to start authorization. The home button, the back key, pausing and fragment swaps
 * each close or toggle the sliding menu so the content comes to the front.
 */
package ru.bribelia.eda.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ru.bribelia.android.global.fragment.BribeliaFragment;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.fragments.CommentListFragment;
import ru.bribelia.eda.app.fragments.CommentReplyFragment;
import ru.bribelia.eda.app.fragments.DashboardFragment;
import ru.bribelia.eda.app.fragments.FavouriteTabFragment;
import ru.bribelia.eda.app.fragments.FeedListFragment;
import ru.bribelia.eda.app.fragments.IngredientFragment;
import ru.bribelia.eda.app.fragments.PreferencesFragment;
import ru.bribelia.eda.app.fragments.RateFragment;
import ru.bribelia.eda.app.fragments.RecipeTabFragment;
import ru.bribelia.eda.app.fragments.ShoppingIngredientListFragment;
import ru.bribelia.eda.app.fragments.ShoppingTabFragment;
import ru.bribelia.eda.app.fragments.SpecialSectionFragment;
import ru.bribelia.eda.app.fragments.SubscribtionFeedListFragment;
import ru.bribelia.eda.app.fragments.UserFragment;
import ru.bribelia.eda.businesslayer.objects.CommentFlat;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.widget.BribeliaExpandableAdapter;

public class DashboardActivity extends EdaFragmentActivity implements DashboardFragment.IDashboardManager {

    public static final String TAG = "app.DashboardActivity";
    /**
     * These keys are shared by every factory method and by onCreate; a launching Intent must carry
     * at least the class name, because Fragment.instantiate needs it.
     */
    public static final String EXTRA_FRAGMENT_CLASS_NAME = "app.DashboardActivity_fragmentClassName";
    public static final String EXTRA_FRAGMENT_TAG = "app.DashboardActivity_fragmentTag";
    public static final String EXTRA_FRAGMENT_ARGUMENTS = "app.DashboardActivity_fragmentArguments";
    public static final String EXTRA_TITLE = "app.DashboardActivity_title";
    /**
     * This extra is optional; onCreate falls back to -1 when it is absent.
     */
    public static final String EXTRA_SCREEN_ORIENTATION = "app.DashboardActivity_screenOrientation";
    /**
     * A successful result for this request relaunches the screen in onActivityResult; results for
     * REQUEST_CODE_AUTHORIZATION go to the base class.
     */
    private static final int REQUEST_CODE_UNAUTHORIZED = 10001;
    private static final int REQUEST_CODE_AUTHORIZATION = 10002;
    /**
     * Holds the EXTRA_TITLE value, or null when the launching Intent had none, in which case the
     * action bar keeps its default title.
     */
    protected String mTitle;
    private SlidingMenu mSlidingMenu;
    private ViewGroup mBottomHolder;

    /**
     * Convenience overload that opens a recipe not marked as favourite.
     */
    public static Intent getRecipeIntent(Context context,
                                         long recipeId,
                                         boolean isOnline) {
        return getRecipeIntent(context, recipeId, isOnline, false);
    }

    public static Intent getRecipeIntent(Context context,
                                         long recipeId,
                                         boolean isOnline,
                                         boolean isFavourite) {
        Intent intent = new Intent(context, DashboardActivity.class);

        // The tag and argument keys are string literals, so the target fragment must read them
        // with exactly the same spelling.
        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, RecipeTabFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.RecipeTabFragment");
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_recipe));

        Bundle bundle = new Bundle();
        bundle.putLong("fragments.RecipeTabFragment_recipeId", recipeId);
        bundle.putBoolean("fragments.RecipeTabFragment_isOnline", isOnline);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, bundle);
        bundle.putBoolean("fragments.RecipeTabFragment_isfavourite", isFavourite);

        return intent;
    }

    public static Intent getUserIntent(Context context, long userId) {
        Intent intent;
        intent = new Intent(context, DashboardActivity.class);

        // The title depends on the id: passing the signed-in user's own id gives title_user_self,
        // and any other id gives title_user_author.
        intent.putExtra(EXTRA_TITLE, userId == EdaApplication.getRegistry().getCurrentUserId() ? context.getString(R.string.title_user_self) : context.getString(R.string.title_user_author));
        Bundle args = new Bundle();
        args.putLong("fragment.UserFragment_recipeId", userId);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, args);
        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, UserFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragment.UserFragment");

        return intent;
    }

    /**
     * recipeFlat must be non-null because its name is read here; the id is passed separately
     * rather than taken from the object.
     */
    public static Intent getRateIntent(Context context, long recipeId, RecipeBase recipeFlat) {

        Intent intent = new Intent(context, DashboardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("fragments.RateFragment_recipeId", recipeId);
        bundle.putString("fragments.RateFragment_recipeName", recipeFlat.name);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, bundle);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, RateFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.RateFragment");
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_recipe_rate));
        return intent;
    }

    /**
     * classId and objectId are passed to CommentListFragment unchanged, and name is stored under a
     * recipeName key.
     */
    public static Intent getCommentListIntent(Context context, int classId, long objectId, String name) {

        Intent intent = new Intent(context, DashboardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fragments.CommentListFragment_classId", classId);
        bundle.putLong("fragments.CommentListFragment_objectId", objectId);
        bundle.putString("fragments.CommentListFragment_recipeName", name);

        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, bundle);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, CommentListFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.CommentListFragment");
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_comment_list));

        return intent;
    }

    /**
     * The comment travels as a Serializable in the argument Bundle, and the title reuses the
     * comment list string.
     */
    public static Intent getCommentReplyIntent(Context context, long objectId, int classId, CommentFlat comment) {

        Intent intent = new Intent(context, DashboardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fragments.CommentReplyFragment_classId", classId);
        bundle.putLong("fragments.CommentReplyFragment_objectId", objectId);
        bundle.putSerializable("fragments.CommentReplyFragment_comment", comment);

        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, bundle);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, CommentReplyFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.CommentReplyFragment");
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_comment_list));
        return intent;
    }

    public static Intent getIngredientIntent(Context context, long ingredientId) {

        Intent intent = new Intent(context, DashboardActivity.class);
        Bundle bundle = new Bundle();
        // The long id is autoboxed to Long and stored with putSerializable rather than putLong.
        bundle.putSerializable("fragments.IngredientFragment_ingredientId", ingredientId);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, bundle);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, IngredientFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.IngredientFragment");
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_ingredient));
        return intent;
    }


    public static Intent getFavouritesIntent(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, FavouriteTabFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.FavouriteTabFragment");
        // Screens that take no arguments still get an empty Bundle, so the instantiated fragment's
        // arguments are not null.
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, new Bundle());
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_recipe_favorites));
        return intent;
    }

    public static Intent getShoppingIntent(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, ShoppingTabFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.ShoppingTabFragment");
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, new Bundle());
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_shopping));
        return intent;
    }

    public static Intent getPreferencesIntent(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, PreferencesFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragment.PreferencesFragment");
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, new Bundle());
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_preferences));
        return intent;
    }

    public static Intent getSpecialSectionIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, DashboardActivity.class);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, SpecialSectionFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragment.SpecialSectionFragment");
        Bundle arguments = new Bundle();
        arguments.putString("SpecialSectionFragment.EXTRA_URL", url);

        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, arguments);
        // A null title becomes an empty string, so onCreate still sets the action bar title, to
        // blank, instead of leaving the default title.
        intent.putExtra(EXTRA_TITLE, title != null ? title : "");
        // Locks this screen to portrait; this is the only factory here that sets the orientation
        // extra.
        intent.putExtra(EXTRA_SCREEN_ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
        return intent;
    }

    /**
     * With no notificationTypes passed, varargs yields an empty int array, so the flags entry is
     * present but empty. The title follows the same self or author rule as getUserIntent.
     */
    public static Intent getUserFeedIntent(Context context, long userId, int... notificationTypes) {
        Intent intent = new Intent(context, DashboardActivity.class);

        intent.putExtra(EXTRA_TITLE, userId == EdaApplication.getRegistry().getCurrentUserId() ? context.getString(R.string.title_user_self) : context.getString(R.string.title_user_author));
        Bundle args = new Bundle();
        args.putSerializable("fragments.FeedListFragment_userId", userId);
        args.putIntArray("fragments.FeedListFragment_flags", notificationTypes);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, args);
        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, FeedListFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.FeedListFragment");

        return intent;
    }

    public static Intent getUserSubscriptionFeedIntent(Context context, long userId) {
        Intent intent = new Intent(context, DashboardActivity.class);

        // Unlike the user feed, the title here is fixed whatever userId is.
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_subscription));
        Bundle args = new Bundle();
        args.putSerializable("fragments.SubscribtionFeedListFragment_userId", userId);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, args);
        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, SubscribtionFeedListFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, "fragments.SubscribtionFeedListFragment");

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extra is absent, -1 requests the unspecified orientation, which leaves the
        // choice to the system.
        int orientation = getIntent().getIntExtra(EXTRA_SCREEN_ORIENTATION, -1);

        setRequestedOrientation(orientation);

        setContentView(R.layout.content);

        // Subclasses reach this view through getBottomHolder.
        mBottomHolder = (ViewGroup) findViewById(R.id.content_bottom);

        mSlidingMenu = new SlidingMenu(this, 1);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setMenu(R.layout.content_dashboard);
        mSlidingMenu.setFadeEnabled(false);
        mSlidingMenu.setContentFadeEnabled(true);
        mSlidingMenu.setContentFadeDegree(0.66f);
        mSlidingMenu.setOnDispatchDrawErrorListener(onDispatchDrawErrorListener);

        // Read before the fragments are created, so the title is already in place on first draw
        // and again after recreation.
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);

        if (mTitle != null) {
            setActionbarTitle(mTitle);
        }

        // Shows the up affordance on the home icon; onOptionsItemSelected turns a tap on it into a
        // menu toggle rather than up navigation.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Fragments are added only on first creation. After recreation the fragment manager
        // restores both fragments itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            String fragmentClassName = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS_NAME);
            Bundle fragmentArguments = getIntent().getParcelableExtra(EXTRA_FRAGMENT_ARGUMENTS);
            String fragmentTag = getIntent().getStringExtra(EXTRA_FRAGMENT_TAG);
            // The fragment is created by reflection, so its class needs a public no-argument
            // constructor, and a null class name from an Intent not built by the factories fails
            // here.
            Fragment fragment = Fragment.instantiate(this, fragmentClassName, fragmentArguments);
            setFragment(R.id.content_wrapper, fragment, fragmentTag);
            // The dashboard fragment is added with empty arguments under its own fixed tag, next
            // to whichever content fragment the Intent named.
            setFragment(R.id.dashboard_wrapper, DashboardFragment.newInstance(new Bundle()), "fragments.DashboardFragment");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home toggles the sliding menu: it closes the menu if open and opens it if closed.
            // Other items go to the base class.
            case android.R.id.home: {
                if (getSlidingMenu().isMenuShowing()) {
                    getSlidingMenu().showContent(true);
                } else {
                    getSlidingMenu().showMenu(true);
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Closing the menu before pausing means the screen comes back showing content, not the
        // menu.
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent(true);
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On success, this screen restarts with its own launching Intent and the current
            // instance finishes, so both fragments are rebuilt from scratch; RESULT_OK is
            // forwarded to whoever started this activity. Any other result code leaves the screen
            // as it is.
            case REQUEST_CODE_UNAUTHORIZED: {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    Intent intent = getIntent();
                    startActivity(intent);
                    finish();
                }
                break;
            }
            // This branch also receives REQUEST_CODE_AUTHORIZATION results from
            // startAuthorization.
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The first back press only closes an open menu; a further press reaches the default back
        // handling.
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startAuthorization() {

        // Called by the dashboard fragment; the result comes back to onActivityResult under
        // REQUEST_CODE_AUTHORIZATION.
        Intent intent = AuthorizationActivity.getIntent(this);
        startActivityForResult(intent, REQUEST_CODE_AUTHORIZATION);
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {

        // Closing the menu first keeps the newly shown fragment in view; the swap always targets
        // content_wrapper and never the dashboard.
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent(true);
        }
        replaceFragment(R.id.content_wrapper, fragment, tag);
    }

    /**
     * Subclasses can override this to change how the title is shown.
     */
    protected void setActionbarTitle(String title) {
        getActionBar().setTitle(title);
    }

    protected SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    protected ViewGroup getBottomHolder() {
        return mBottomHolder;
    }

    // Refreshes and redraws the visible content when the sliding menu fails to draw
    private final SlidingMenu.OnDispatchDrawErrorListener onDispatchDrawErrorListener = new SlidingMenu.OnDispatchDrawErrorListener() {
        @Override
        public void onError() {
            // Any exception in these steps, including one from a fragment that has no view, is
            // logged by the catch below instead of escaping the draw call.
            try {
                // Reads the statically held current fragment, which the null checks below allow to
                // be absent.
                BribeliaFragment fragment = BribeliaFragment.currentInstance;
                if (fragment != null) {
                    fragment.refreshData();
                }
                // instanceof is false for null, so this branch needs no separate null check.
                if (fragment instanceof ShoppingTabFragment.ShoppingTab) {
                    ((ShoppingTabFragment.ShoppingTab) fragment).invalidateData();
                }
                // The shopping ingredient list adapter is also held statically and is told its
                // data changed so its rows rebind.
                BribeliaExpandableAdapter adapter = ShoppingIngredientListFragment.currentAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (fragment != null) {
                    fragment.getView().invalidate();
                    fragment.getView().requestLayout();
                }
                // Both wrappers are invalidated even when no current fragment was found.
                View view = findViewById(R.id.content_wrapper);
                if (view != null) {
                    view.invalidate();
                }
                view = findViewById(R.id.dashboard_wrapper);
                if (view != null) {
                    view.invalidate();
                }
            } catch (Exception e) {
                ALog.e(TAG, "Error: " + e);
            }
        }
    };
}
