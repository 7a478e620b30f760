/*
 * Drives the recipe page's heart, the recipe book and the background sync against the test server
 * through Robolectric, checking the server's favourite set, the offline recipe store and what each
 * book tab lists. Each test signs in with the inherited login helper, opens DashboardActivity from
 * its static intent factories and polls with waitUntil, because the loaders finish their work off
 * the main thread. The helpers reach views by id and fragments by tag: heart and clickHeart act on
 * the heart, tabs, tab and ids read the book, and assertStartedSync and runSync take the sync
 * intent the app started and run that service.
 */
package ru.bribelia.eda;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.bribelia.android.global.fragment.BribeliaTabFragment;
import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.app.SynchronizeBroadcastReceiver;
import ru.bribelia.eda.app.fragments.FavouriteListFragment;
import ru.bribelia.eda.app.fragments.FavouriteTabFragment;
import ru.bribelia.eda.businesslayer.OfflineRecipeProvider;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.sevices.SynchronizationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recipe's heart, the recipe book and the background sync. */
public class FavouritesTest extends AppTest {

    /**
     * Order in which the favourited tab is expected to list the signed-in user's server
     * favourites; the tests compare it with equals, so the order counts as well as the members.
     */
    private static final List<Long> ANNA_FAVOURITES = Arrays.asList(5L, 14L);

    @Test
    public void heartRemovesAServerFavouriteAndAddsItBackLocally() throws Exception {
        login("anna@example.com", "anna123");
        DashboardActivity recipe = openRecipe(DashboardActivity.getRecipeIntent(app(), 5, true));
        // The heart starts unchecked and is only ticked once the recipe loader has the server's
        // answer, so the test polls here instead of asserting straight away.
        waitUntil(() -> heart(recipe).isChecked()); // isInCookbook from the server

        assertEquals(app().getString(R.string.text_toast_recipe_remove_from_favourites), clickHeart(recipe));
        assertFalse(heart(recipe).isChecked());
        // A removal reaches the server at once: user 1's set drops from {5, 14} to {14}.
        assertEquals(new HashSet<>(Arrays.asList(14L)), server.favourites(1));

        assertEquals(app().getString(R.string.text_toast_recipe_add_to_favourites), clickHeart(recipe));
        assertTrue(heart(recipe).isChecked());
        // The re-add is checked in the offline provider, not on the server; the alarm test shows
        // such a local favourite reaching the server only through a sync.
        assertTrue(OfflineRecipeProvider.getInstance().isInFavourites(5));
    }

    @Test
    public void recipeBookShowsFavouritedAddedAndRecommendedTabs() throws Exception {
        login("anna@example.com", "anna123");
        DashboardActivity book = open(DashboardActivity.getFavouritesIntent(app()));
        BribeliaTabFragment.TabFragmentAdapter tabs = tabs(book).getAdapter();
        // Page titles are compared by position, so the tab order must stay favourited, added,
        // recommended.
        assertEquals(Arrays.asList(app().getString(R.string.title_recipe_tab_favorited), app().getString(R.string.title_recipe_tab_added),
                app().getString(R.string.title_recipe_tab_recommended)),
                Arrays.asList(tabs.getPageTitle(0), tabs.getPageTitle(1), tabs.getPageTitle(2)));

        waitUntil(() -> ids(book, FavouriteListFragment.Type.FAVOURITED).equals(ANNA_FAVOURITES));
        // The added and recommended lists come back in descending id order, e.g. 22, 16, 14, 9, 5,
        // 1.
        waitUntil(() -> ids(book, FavouriteListFragment.Type.ADDED).equals(Arrays.asList(22L, 16L, 14L, 9L, 5L, 1L)));
        // ids returns null until a tab's fragment has a view, so the third tab is paged to before
        // its list is read.
        tabs(book).getTabPager().setCurrentItem(2);
        waitUntil(() -> ids(book, FavouriteListFragment.Type.RECOMMENDED).equals(Arrays.asList(25L, 21L, 18L, 10L, 6L, 3L)));
    }

    @Test
    public void heartFavouriteReachesTheServerByTheAlarmSyncAndShowsInTheRecipeBook() throws Exception {
        login("anna@example.com", "anna123");
        // Each getNextStartedService call consumes one start, so the login's own sync is taken off
        // the queue here; otherwise the later check would see it instead of the alarm's sync.
        assertStartedSync(); // the login's own first sync
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // While an activity is in the foreground the repeating alarm is expected to use
        // DELAY_FOREGROUND.
        assertEquals(SynchronizeBroadcastReceiver.DELAY_FOREGROUND, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        ActivityController<DashboardActivity> recipe = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getRecipeIntent(app(), 1, true)).setup();
        waitForTabs(recipe.get());
        assertEquals(app().getString(R.string.text_toast_recipe_add_to_favourites), clickHeart(recipe.get()));
        recipe.pause(); // the user leaves the app; the alarm fires in the background

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's PendingIntent is sent by hand; after the looper idles, the alarm is expected
        // to be set again with DELAY_BACKGROUND because the recipe was paused.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SynchronizeBroadcastReceiver.DELAY_BACKGROUND, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
        runSync(assertStartedSync());

        // The sync adds recipe 1 to the server and keeps 5 and 14; the local check that follows
        // shows the server's list being written back to the store.
        assertEquals(new HashSet<>(Arrays.asList(5L, 14L, 1L)), server.favourites(1));
        assertTrue(OfflineRecipeProvider.getInstance().isInFavourites(14)); // the server's answer is applied
        DashboardActivity book = open(DashboardActivity.getFavouritesIntent(app()));
        waitUntil(() -> ids(book, FavouriteListFragment.Type.FAVOURITED).equals(Arrays.asList(5L, 14L, 1L)));
    }

    @Test
    public void favouriteRemovedOnARecipeOpenedFromTheBookLeavesBoth() throws Exception {
        login("anna@example.com", "anna123");
        DashboardActivity book = open(DashboardActivity.getFavouritesIntent(app()));
        waitUntil(() -> ids(book, FavouriteListFragment.Type.FAVOURITED).equals(ANNA_FAVOURITES));
        ListView list = tab(book, FavouriteListFragment.Type.FAVOURITED).getListView();
        // The first row of the favourited tab is recipe 5; clicking it opens the recipe for a
        // result under request code 10001.
        list.performItemClick(list.getChildAt(0), 0, 0);

        ShadowActivity.IntentForResult opened = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(10001, opened.requestCode);
        DashboardActivity recipe = openRecipe(opened.intent);
        waitUntil(() -> heart(recipe).isChecked());
        assertEquals(app().getString(R.string.text_toast_recipe_remove_from_favourites), clickHeart(recipe));
        assertEquals(new HashSet<>(Arrays.asList(14L)), server.favourites(1));

        // Handing the recipe's result code back makes the book finish; the intent it starts next
        // is opened as a fresh activity, whose list then holds only 14.
        shadowOf(book).receiveResult(opened.intent, shadowOf(recipe).getResultCode(), null);
        assertTrue(book.isFinishing()); // the book restarts itself
        DashboardActivity restarted = open(shadowOf(book).getNextStartedActivity());
        waitUntil(() -> ids(restarted, FavouriteListFragment.Type.FAVOURITED).equals(Arrays.asList(14L)));
    }

    @Test
    public void localFavouritesRestoredByTheBookSurviveTheNextSync() throws Exception {
        login("anna@example.com", "anna123");
        // The login's sync intent is kept and run only after the book has moved the local
        // favourite, to show that the hand-over does not lose it.
        Intent firstSync = assertStartedSync();
        DashboardActivity recipe = openRecipe(DashboardActivity.getRecipeIntent(app(), 1, true));
        // Recipe 1 is hearted only locally here; the server still holds 5 and 14 until the sync
        // below.
        clickHeart(recipe);

        DashboardActivity book = open(DashboardActivity.getFavouritesIntent(app()));
        waitUntil(() -> ids(book, FavouriteListFragment.Type.FAVOURITED).equals(Arrays.asList(5L, 14L, 1L)));
        assertFalse(OfflineRecipeProvider.getInstance().isInFavourites(1)); // handed over by restoreCookbook

        runSync(firstSync);
        assertEquals(new HashSet<>(Arrays.asList(5L, 14L, 1L)), server.favourites(1));
    }

    @Test
    public void loggedOutUserIsSentAwayFromTheBookAndTheHeart() throws Exception {
        // No one is signed in, so the book finishes during setup.
        DashboardActivity book = open(DashboardActivity.getFavouritesIntent(app()));
        assertTrue(book.isFinishing());

        DashboardActivity recipe = openRecipe(DashboardActivity.getRecipeIntent(app(), 1, true));
        // The heart with no user starts AuthorizationActivity and stores nothing offline.
        recipe.findViewById(R.id.recipe_controller_favourites).performClick();
        assertEquals(AuthorizationActivity.class.getName(), shadowOf(recipe).getNextStartedActivity().getComponent().getClassName());
        assertFalse(OfflineRecipeProvider.getInstance().isInFavourites(1));
    }

    @Test
    public void failedRemovalKeepsTheFavourite() throws Exception {
        login("anna@example.com", "anna123");
        DashboardActivity recipe = openRecipe(DashboardActivity.getRecipeIntent(app(), 1, true));
        clickHeart(recipe);
        // With the server stopped, the removal request made by the next tap fails.
        server.stop();

        // The failed removal shows its own toast and leaves the heart checked.
        assertEquals(app().getString(R.string.text_toast_recipe_remove_from_favourites_failed), clickHeart(recipe));
        assertTrue(heart(recipe).isChecked());
        assertTrue(OfflineRecipeProvider.getInstance().isInFavourites(1)); // the server is asked first
    }

    @Test
    public void favouritesThatFailToLoadShowTheErrorStub() throws Exception {
        login("anna@example.com", "anna123");
        // Stopping the server before the book opens makes the favourites load fail.
        server.stop();
        DashboardActivity book = open(DashboardActivity.getFavouritesIntent(app()));
        String error = book.getString(R.string.global_stub_message_error_default);
        // ids turns non-null once the tab has a view, even with nothing loaded; the stub's message
        // and retry button are then polled until both appear.
        waitUntil(() -> ids(book, FavouriteListFragment.Type.FAVOURITED) != null);
        View stub = tab(book, FavouriteListFragment.Type.FAVOURITED).getView();
        waitUntil(() -> error.equals(((TextView) stub.findViewById(R.id.stub_message)).getText().toString())
                && stub.findViewById(R.id.stub_submit).isShown());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DashboardActivity open(Intent intent) {
        // setup runs the activity through create, start, resume and visible; it does not wait for
        // any loader.
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    private static Checkable heart(DashboardActivity recipe) {
        return (Checkable) recipe.findViewById(R.id.recipe_controller_favourites);
    }

    /** Taps the heart and returns the toast the loader shows when it is done. */
    private static String clickHeart(DashboardActivity recipe) throws Exception {
        // Clearing earlier toasts keeps a toast from the login or a former tap from ending the
        // wait below before this tap's loader has finished.
        ShadowToast.reset();
        recipe.findViewById(R.id.recipe_controller_favourites).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static FavouriteTabFragment tabs(DashboardActivity book) {
        // The book's tab fragment is found by its fragment tag; a different tag would make this
        // return null and the helpers fail.
        return (FavouriteTabFragment) book.getSupportFragmentManager().findFragmentByTag("fragments.FavouriteTabFragment");
    }

    private static FavouriteListFragment tab(DashboardActivity book, FavouriteListFragment.Type type) {
        // Tabs whose fragment has not been created yet are skipped; null comes back when no tab
        // has the given type.
        for (int i = 0; i < tabs(book).getAdapter().getCount(); i++) {
            FavouriteListFragment tab = (FavouriteListFragment) tabs(book).getAdapter().getTab(i).fragment;
            if (tab != null && tab.getType() == type) {
                return tab;
            }
        }
        return null;
    }

    /** The recipe ids the tab's list shows, or null while the tab has no view. */
    private static List<Long> ids(DashboardActivity book, FavouriteListFragment.Type type) {
        FavouriteListFragment tab = tab(book, type);
        if (tab == null || tab.getView() == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        // Ids are collected in adapter order, which the tests compare with ordered lists.
        for (int i = 0; i < tab.getAdapter().getCount(); i++) {
            ids.add(((RecipeBase) tab.getAdapter().getItem(i)).id);
        }
        return ids;
    }

    private static Intent assertStartedSync() {
        Intent started = shadowOf(app()).getNextStartedService();
        // Checks that the next start is SynchronizationService and returns its intent so runSync
        // can run it.
        assertEquals(SynchronizationService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Runs the started sync service as the system would and waits until the sync is committed. */
    private static void runSync(Intent started) throws Exception {
        // startCommand with flags 0 and start id 1 calls onStartCommand as the system would; the
        // wait ends once the registry's last sync date is past the epoch, so it also ends at once
        // if a sync was already recorded.
        Robolectric.buildService(SynchronizationService.class, started).create().startCommand(0, 1);
        waitUntil(() -> ((EdaRegistry) EdaApplication.getRegistry()).getLastSyncDate().getTime() > 0);
    }
}
