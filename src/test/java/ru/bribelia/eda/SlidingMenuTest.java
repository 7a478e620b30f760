/*
 * Drives the sliding menu of the dashboard activities under Robolectric. Each test opens the
 * recipe catalogue, toggles the menu with the home action and back, and taps items, then checks
 * the intent the activity recorded instead of running the next screen. Logged-out, logged-in,
 * debug-build and other-apps cases each get their own test, so login state and the static debug
 * flag are set per test. The other-apps test reads a private controller field by reflection and
 * waits for its feed before it looks at the menu.
 */
package ru.bribelia.eda;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.fragments.DashboardFragment;
import ru.bribelia.eda.app.fragments.FavouriteTabFragment;
import ru.bribelia.eda.app.fragments.PreferencesFragment;
import ru.bribelia.eda.app.fragments.ShoppingTabFragment;
import ru.bribelia.eda.app.fragments.SubscribtionFeedListFragment;
import ru.bribelia.eda.app.fragments.TagFilterFragment;
import ru.bribelia.eda.app.fragments.UserFragment;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.otherapps.MenuController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sliding menu on the DashboardActivity screens and where its items go. */
public class SlidingMenuTest extends AppTest {

    @Test
    public void homeAndBackToggleTheMenuAndItsItemsGoWhereTheCodeSends() throws Exception {
        FilterDashboardActivity catalogue = openCatalogue();
        View menu = catalogue.findViewById(R.id.dashboard_wrapper);
        // The menu starts closed; isShown is false while dashboard_wrapper or any ancestor is
        // hidden.
        assertFalse(menu.isShown());
        shadowOf(catalogue).clickMenuItem(android.R.id.home);
        assertTrue(menu.isShown());
        // With the menu open, back only closes it, and the isFinishing check below confirms the
        // activity stays alive.
        catalogue.onBackPressed();
        assertFalse(menu.isShown());
        assertFalse(catalogue.isFinishing());
        // Two taps open and then close the menu again, so home toggles it rather than only opening
        // it.
        shadowOf(catalogue).clickMenuItem(android.R.id.home);
        shadowOf(catalogue).clickMenuItem(android.R.id.home);
        assertFalse(menu.isShown());

        // logged out: no preferences in a release build, the profile items are disabled
        assertNull(menuItem(catalogue, R.string.caption_dashboard_preferences));
        assertFalse(menuItem(catalogue, R.string.caption_dashboard_recipes_favorite).isEnabled());
        assertFalse(menuItem(catalogue, R.string.caption_dashboard_shopping_list).isEnabled());
        assertFalse(menuItem(catalogue, R.string.caption_dashboard_subscribes).isEnabled());

        // getNextStartedActivity pops the oldest recorded intent, so each check reads the intent
        // of the click just before it.
        menuItem(catalogue, R.string.caption_dashboard_recipes_all).performClick();
        Intent all = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(FilterDashboardActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(TagFilterFragment.Type.RECIPE_LIST, all.getSerializableExtra(FilterDashboardActivity.EXTRA_TYPE));
        // Login is started for a result, so its intent sits in the for-result queue and not in the
        // one getNextStartedActivity reads.
        menuItem(catalogue, R.string.caption_dashboard_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(catalogue).getNextStartedActivityForResult();
        assertEquals(AuthorizationActivity.class.getName(), login.intent.getComponent().getClassName());
        // The policy opens in an outside viewer through ACTION_VIEW with the URL taken from the
        // app's resources.
        menuItem(catalogue, R.string.caption_dashboard_privacy_policy).performClick();
        Intent privacy = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(catalogue.getString(R.string.privacy_policy_url), privacy.getDataString());

        // another screen of the same host: a profile
        DashboardActivity profile = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getUserIntent(catalogue, 2)).setup().get();
        // The same home and back behaviour must hold on a plain DashboardActivity hosting user 2's
        // profile, not only on the catalogue.
        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertTrue(profile.findViewById(R.id.dashboard_wrapper).isShown());
        profile.onBackPressed();
        assertFalse(profile.findViewById(R.id.dashboard_wrapper).isShown());
    }

    @Test
    public void loggedInMenuOpensTheUsersScreens() throws Exception {
        login("anna@example.com", "anna123");
        FilterDashboardActivity catalogue = openCatalogue();
        // Once logged in, the login item is gone and the user's name takes its place.
        assertNull(menuItem(catalogue, R.string.caption_dashboard_login));
        menuItem(catalogue, "Anna Petrova").performClick();
        Intent profile = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(UserFragment.class.getName(), profile.getStringExtra(DashboardActivity.EXTRA_FRAGMENT_CLASS_NAME));
        // User id 1 is the account logged in above, passed to UserFragment inside the fragment
        // arguments bundle.
        assertEquals(1, profile.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS).getLong(UserFragment.EXTRA_USER_ID));
        assertEquals(FavouriteTabFragment.class.getName(), open(catalogue, R.string.caption_dashboard_recipes_favorite));
        assertEquals(ShoppingTabFragment.class.getName(), open(catalogue, R.string.caption_dashboard_shopping_list));
        assertEquals(SubscribtionFeedListFragment.class.getName(), open(catalogue, R.string.caption_dashboard_subscribes));
    }

    @Test
    public void debugBuildOffersPreferences() throws Exception {
        // The static flag is set before the activity is built so the menu is assembled with the
        // preferences item; the finally block resets it even when the assertion fails, so later
        // tests in the same JVM see a release build.
        EdaApplication.isDebugable = true;
        try {
            FilterDashboardActivity catalogue = openCatalogue();
            assertEquals(PreferencesFragment.class.getName(), open(catalogue, R.string.caption_dashboard_preferences));
        } finally {
            EdaApplication.isDebugable = false;
        }
    }

    @Test
    public void otherAppsBlockShowsTheFeedAndOpensAnApp() throws Exception {
        final FilterDashboardActivity catalogue = openCatalogue();
        DashboardFragment dashboard = (DashboardFragment) catalogue.getSupportFragmentManager()
                .findFragmentByTag("fragments.DashboardFragment");
        // The controller is private, so it is read by reflection; renaming mOtherAppsController
        // breaks this test at run time, not at compile time.
        Field field = DashboardFragment.class.getDeclaredField("mOtherAppsController");
        field.setAccessible(true);
        final MenuController controller = (MenuController) field.get(dashboard);
        // Without waiting for the Loaded state the menu would not yet hold the app rows checked
        // below.
        waitUntil(() -> controller.getState() == AdHandler.State.Loaded);

        // the header, then the apps other than this one behind the expand item
        shadowOf(catalogue).clickMenuItem(android.R.id.home);
        assertTrue(menuItem(catalogue, R.string.caption_dashboard_other_apps).isShown());
        List<String> apps = new ArrayList<>();
        // Each name found must still be collapsed (GONE); the expected list leaves out "Recipes",
        // so that entry must not appear in the menu at all.
        for (String name : new String[]{"Our other apps", "Recipes", "Weather", "News", "Cinema"}) {
            if (menuItem(catalogue, name) != null) {
                apps.add(name);
                assertEquals(View.GONE, menuItem(catalogue, name).getVisibility());
            }
        }
        assertEquals(List.of("Our other apps", "Weather", "News", "Cinema"), apps);
        menuItem(catalogue, R.string.label_dashboard_expand).performClick();
        // Advancing the main looper clock by three seconds lets work the expand click posted with
        // a delay run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, menuItem(catalogue, "Weather").getVisibility());

        menuItem(catalogue, "Weather").performClick();
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        // The expected link is the stub server's API URL with "/api" replaced by
        // "/apps/com.example.weather"; replace swaps every occurrence, not just the last.
        assertEquals(server.apiUrl().replace("/api", "/apps/com.example.weather"), app.getDataString());
    }

    /**
     * setup runs the activity through create, start and resume, and the idle afterwards runs work
     * posted to the main looper, so callers can look up views and fragments straight away.
     */
    private static FilterDashboardActivity openCatalogue() {
        FilterDashboardActivity activity = Robolectric.buildActivity(FilterDashboardActivity.class,
                FilterDashboardActivity.getRecipeListIntent(RuntimeEnvironment.getApplication(),
                        TagFilterFragment.Type.RECIPE_LIST)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps a menu item and returns the fragment the started screen hosts. */
    private static String open(DashboardActivity activity, int caption) {
        menuItem(activity, caption).performClick();
        // Throws NullPointerException if the click started no activity, and returns null if the
        // started intent has no fragment class extra.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(DashboardActivity.EXTRA_FRAGMENT_CLASS_NAME);
    }
}
