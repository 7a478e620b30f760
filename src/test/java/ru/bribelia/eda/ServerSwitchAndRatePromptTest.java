/*
 * Robolectric tests of the preferences screen that switches server addresses, offered only when
 * the app is debuggable, and of the prompt that asks the user to rate the app. DebugBuild marks
 * the package debuggable before the app starts, and the two server tests select it with @Config;
 * the other tests run the plain application, whose menu lacks the preferences entry. The rate
 * tests read and seed "vote.checkCount" in the default shared preferences. User actions raise that
 * count by different weights, and the tests check when the prompt opens and how its buttons change
 * the count.
 */
package ru.bribelia.eda;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.fragments.TagFilterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server switch of debug builds and the rate-the-app prompt. */
public class ServerSwitchAndRatePromptTest extends AppTest {

    /** The app installed as a debug build: its package is debuggable, as a debug build's manifest makes it. */
    public static class DebugBuild extends EdaApplication {
        @Override
        public void onCreate() {
            // The flag is set on the shadow package manager's own package info before
            // super.onCreate, so the app's startup already sees a debuggable package.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.flags
                    |= ApplicationInfo.FLAG_DEBUGGABLE;
            super.onCreate();
        }
    }

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void app() {
        // Runs before each test, once the application chosen by that test's @Config exists; prefs
        // is the store in which the app keeps the vote count.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    @Config(application = DebugBuild.class)
    public void debugBuildSwitchesTheServerFromTheMenu() throws Exception {
        ActivityController<DashboardActivity> screen = openPreferences();
        // The screen opens showing the address of the server the app currently uses.
        assertEquals(server.apiUrl(), text(screen.get(), R.id.preferences_api_url));

        // The debug preset fills the fields from resource arrays: api address index 2, id address
        // index 1 and plain http.
        screen.get().findViewById(R.id.preferences_debug).performClick();
        String[] apiUrls = app.getResources().getStringArray(R.array.config_api_urls);
        assertEquals(apiUrls[2], text(screen.get(), R.id.preferences_api_url));
        assertEquals(app.getResources().getStringArray(R.array.config_id_urls)[1], text(screen.get(), R.id.preferences_id_url));
        assertEquals("http://", text(screen.get(), R.id.preferences_protocol));
        assertEquals(apiUrls[2], new EdaRegistry(app).preferenceApiUrl); // saved: read back as at the next start

        // the next call, from the catalogue the menu opens, goes to the chosen address (a debug build logs it)
        int logged = ShadowLog.getLogs().size();
        // logged marks how long the log was, so skip(logged) looks only at requests made from here
        // on.
        menuItem(screen.get(), R.string.caption_dashboard_recipes_all).performClick();
        Robolectric.buildActivity(FilterDashboardActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup();
        waitUntil(() -> ShadowLog.getLogs().stream().skip(logged).anyMatch(log -> log.msg.startsWith("Request: ")));
        // The first new request must go to the chosen api address followed by "/".
        assertTrue(ShadowLog.getLogs().stream().skip(logged).filter(log -> log.msg.startsWith("Request: ")).findFirst().get()
                .msg.startsWith("Request: " + apiUrls[2] + "/"));
    }

    @Test
    @Config(application = DebugBuild.class)
    public void releaseAndRcPresetsDifferOnlyInTheApiAddress() throws Exception {
        ActivityController<DashboardActivity> screen = openPreferences();
        String[] apiUrls = app.getResources().getStringArray(R.array.config_api_urls);
        String[] hosts = app.getResources().getStringArray(R.array.config_host_id_urls);

        // Release takes api address index 0 with https.
        screen.get().findViewById(R.id.preferences_release).performClick();
        assertEquals(apiUrls[0], text(screen.get(), R.id.preferences_api_url));
        assertEquals(hosts[0], text(screen.get(), R.id.preferences_host_id));
        assertEquals("https://", text(screen.get(), R.id.preferences_protocol));

        // rc changes only the api address, to index 1; the host and the authorization address keep
        // the release values.
        screen.get().findViewById(R.id.preferences_rc).performClick();
        assertEquals(apiUrls[1], text(screen.get(), R.id.preferences_api_url));
        assertEquals(hosts[0], text(screen.get(), R.id.preferences_host_id));
        assertEquals(app.getString(R.string.config_api_authorization_url), text(screen.get(), R.id.preferences_authorization_url));
    }

    @Test
    public void releaseBuildMenuHasNoPreferences() throws Exception {
        // Without DebugBuild the app is not debuggable: the menu still offers the recipe list but
        // has no preferences entry.
        ActivityController<FilterDashboardActivity> catalogue = Robolectric.buildActivity(FilterDashboardActivity.class,
                FilterDashboardActivity.getRecipeListIntent(app, TagFilterFragment.Type.RECIPE_LIST)).setup();
        assertTrue(menuItem(catalogue.get(), R.string.caption_dashboard_recipes_all) != null);
        assertNull(menuItem(catalogue.get(), R.string.caption_dashboard_preferences));
    }

    @Test
    public void weightedActionsShowTheRatePromptAndLaterSetsTheCountBack() throws Exception {
        login("anna@example.com", "anna123");
        // Logging in brings the count to 5.
        assertEquals(5, count());
        ActivityController<DashboardActivity> recipe = openRecipe();
        // Opening a recipe adds 1, favourites 2, the shopping list 3 and each share 4: 11 + 4 × 4
        // = 27, still with no prompt.
        assertEquals(6, count());
        recipe.get().findViewById(R.id.recipe_controller_favourites).performClick();
        waitUntil(() -> count() == 8);
        recipe.get().findViewById(R.id.recipe_controller_shopping_list).performClick();
        waitUntil(() -> count() == 11);
        for (int i = 0; i < 4; i++) {
            recipe.get().findViewById(R.id.recipe_controller_share).performClick();
        }
        assertEquals(27, count());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        recipe.get().findViewById(R.id.recipe_controller_share).performClick(); // 31: over the threshold of 30
        // The share that would bring the count to 31 opens the prompt instead and leaves the
        // stored count at 27.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.vote_title), shadowOf(prompt).getTitle().toString());
        assertEquals(27, count());
        Button later = prompt.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.caption_dialog_vote_btn_later), later.getText().toString());
        // Later sets the count to -60; idle runs the button's queued work first.
        later.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-60, count());

        // A share adds 4 again, reaching -56, and the prompt stays closed.
        recipe.get().findViewById(R.id.recipe_controller_share).performClick();
        assertEquals(-56, count());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void rateOpensTheStoreAndThePromptNeverComesBack() throws Exception {
        prefs.edit().putInt("vote.checkCount", 26).commit(); // a returning user, 4 points short
        // Opening the recipe adds 1, reaching 27; the share's 4 would make 31 and opens the
        // prompt.
        ActivityController<DashboardActivity> recipe = openRecipe();
        recipe.get().findViewById(R.id.recipe_controller_share).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store;
        // The share started an activity before the store link, so started intents are drained
        // until the ACTION_VIEW one.
        do {
            store = shadowOf(recipe.get()).getNextStartedActivity(); // after the share chooser
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals(app.getString(R.string.url_vote_on_store), store.getDataString());

        // reset clears the recorded dialogs, so a null below means no new prompt opened.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 3; i++) {
            recipe.get().findViewById(R.id.recipe_controller_share).performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After rating, shares no longer change the stored count, which stays at 27.
        assertEquals(27, count());
    }

    // ---- helpers ----

    private int count() {
        // Reads the stored count, or 0 when none is stored yet.
        return prefs.getInt("vote.checkCount", 0);
    }

    private ActivityController<DashboardActivity> openRecipe() throws Exception {
        // Opens recipe 1 and waits until the share button and the photos button exist and the
        // photos button is shown, the sign this helper takes that the recipe has loaded.
        ActivityController<DashboardActivity> recipe = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getRecipeIntent(app, 1, true)).setup();
        waitUntil(() -> recipe.get().findViewById(R.id.recipe_controller_share) != null
                && recipe.get().findViewById(R.id.recipe_photos_btn) != null
                && recipe.get().findViewById(R.id.recipe_photos_btn).isShown());
        return recipe;
    }

    /** From the catalogue the app starts with: the home button shows the menu, "Preferences" opens its screen. */
    private ActivityController<DashboardActivity> openPreferences() throws Exception {
        ActivityController<FilterDashboardActivity> catalogue = Robolectric.buildActivity(FilterDashboardActivity.class,
                FilterDashboardActivity.getRecipeListIntent(app, TagFilterFragment.Type.RECIPE_LIST)).setup();
        // The home button opens the app's menu, and the preferences item then starts the
        // preferences screen, built here from the recorded intent.
        shadowOf(catalogue.get()).clickMenuItem(android.R.id.home);
        menuItem(catalogue.get(), R.string.caption_dashboard_preferences).performClick();
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(catalogue.get()).getNextStartedActivity()).setup();
        // The screen counts as ready once the debug preset button exists.
        waitUntil(() -> screen.get().findViewById(R.id.preferences_debug) != null);
        return screen;
    }
}
