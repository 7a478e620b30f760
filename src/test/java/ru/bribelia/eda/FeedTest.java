/*
 * Tests the feed screens that a user's profile and the dashboard menu open, each shown as a
 * DashboardActivity built from an intent. The tests drive the UI through AppTest's helpers against
 * its `server`, then read FeedItem rows straight from the list adapter. openFeed is the shared
 * entry point: it builds the activity, waits for the first bound item row and returns the
 * ListView. recipeId reads the recipe id that a tapped row passes on in the started intent.
 */
package ru.bribelia.eda;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.businesslayer.objects.FeedItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's activity feed and the subscription feed. */
@Config(qualifiers = "h2000dp")
public class FeedTest extends AppTest {

    @Test
    public void profileLinksOpenTheUsersFeedsAndAnItemOpensItsRecipe() throws Exception {
        // User 1's profile supplies both feed buttons; each press queues an intent on the profile
        // activity, and openFeed consumes it.
        DashboardActivity profile = openProfile(1);

        click(profile.findViewById(R.id.user_button_recipes));
        ListView recipes = openFeed(shadowOf(profile).getNextStartedActivity());
        // User 1's recipe feed has 12 rows in the data set, and every row must be by user 1 with
        // type 1 or 2.
        assertEquals(12, recipes.getAdapter().getCount());
        for (int i = 0; i < 12; i++) {
            FeedItem item = (FeedItem) recipes.getAdapter().getItem(i);
            assertTrue(item.author.id == 1 && (item.type == 1 || item.type == 2));
        }
        // Tapping the first row must start an activity whose fragment arguments carry that row's
        // recipe id; the list's context is the feed activity, which is why it is cast to Activity.
        recipes.performItemClick(recipes.getChildAt(0), 0, 0);
        assertEquals(((FeedItem) recipes.getAdapter().getItem(0)).recipe.id, recipeId(shadowOf((Activity) recipes.getContext()).getNextStartedActivity()));

        click(profile.findViewById(R.id.user_button_photos));
        ListView photos = openFeed(shadowOf(profile).getNextStartedActivity());
        // The photo feed has 2 rows and the first is of type 4; tapping it opens recipe 21.
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(4, ((FeedItem) photos.getAdapter().getItem(0)).type);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        assertEquals(21, recipeId(shadowOf((Activity) photos.getContext()).getNextStartedActivity()));
    }

    @Test
    public void subscriptionFeedShowsTheActivityOfUsersFollowedInTheApp() throws Exception {
        // Subscribing needs a logged-in user, so Olga logs in before following user 2.
        login("olga@example.com", "olga123");
        DashboardActivity profile = openProfile(2);
        click(profile.findViewById(R.id.user_button_subscribe));
        // The unsubscribe button appearing is the sign that the server accepted the subscription.
        waitUntil(() -> profile.findViewById(R.id.user_button_unsubscribe).isShown());

        click(menuItem(profile, R.string.caption_dashboard_subscribes));
        ListView feed = openFeed(shadowOf(profile).getNextStartedActivity());
        // Olga follows only user 2, so all 14 rows of her subscription feed must be by that
        // author.
        assertEquals(14, feed.getAdapter().getCount());
        for (int i = 0; i < 14; i++) {
            assertEquals(2, ((FeedItem) feed.getAdapter().getItem(i)).author.id);
        }
    }

    @Test
    @Config(qualifiers = "h480dp")
    public void subscriptionFeedLoadsItsNextPageOnScroll() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger leaves it: no selected row
        login("anna@example.com", "anna123");
        ListView feed = openFeed(DashboardActivity.getUserSubscriptionFeedIntent(RuntimeEnvironment.getApplication(), 1));
        // getCount includes the footer row shown while more pages remain, so subtracting it leaves
        // the 20 items of the first page.
        assertEquals(20, feed.getCount() - feed.getFooterViewsCount());
        // Selecting the last item, index 19, is what should trigger loading the next page.
        feed.setSelection(19);
        // 27 rows with no footer means the second page added 7 items and the list knows that
        // nothing more remains.
        waitUntil(() -> feed.getCount() == 27 && feed.getFooterViewsCount() == 0);
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 27; i++) {
            FeedItem item = (FeedItem) feed.getAdapter().getItem(i);
            assertTrue(item.author.id == 2 || item.author.id == 3);
            ids.add(item.id);
        }
        // 27 distinct ids show the second page did not repeat any item of the first.
        assertEquals(27, ids.size());
    }

    @Test
    public void loggedOutUserIsKeptOutOfTheSubscriptionFeed() throws Exception {
        DashboardActivity profile = openProfile(2);
        // A logged-out user finds the subscriptions menu entry disabled.
        assertFalse(menuItem(profile, R.string.caption_dashboard_subscribes).isEnabled());
        // Opening the subscription feed directly for user 0 makes the activity finish during setup
        // instead of loading.
        Intent intent = DashboardActivity.getUserSubscriptionFeedIntent(RuntimeEnvironment.getApplication(), 0);
        DashboardActivity feed = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        assertTrue(feed.isFinishing());
    }

    @Test
    public void emptyAndFailedFeedsShowTheirStubs() throws Exception {
        login("olga@example.com", "olga123");
        Intent intent = DashboardActivity.getUserSubscriptionFeedIntent(RuntimeEnvironment.getApplication(), 3);
        DashboardActivity empty = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // User 3's subscription feed has no items, so the stub shows the no-data message.
        waitUntil(() -> empty.getString(R.string.text_stub_feed_no_data).equals(text(empty, R.id.stub_message)));

        // With the server stopped the load fails, and the stub shows the default error text along
        // with the retry button.
        server.stop();
        intent = DashboardActivity.getUserFeedIntent(RuntimeEnvironment.getApplication(), 1, 4);
        DashboardActivity failed = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        waitUntil(() -> failed.findViewById(R.id.stub_submit).isShown());
        assertEquals(failed.getString(R.string.global_stub_message_error_default), text(failed, R.id.stub_message));
    }

    private static long recipeId(Intent recipe) {
        // The key string must match the one the feed puts into the fragment arguments; getLong
        // gives 0 if the key is absent.
        return recipe.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS).getLong("fragments.RecipeTabFragment_recipeId");
    }

    private static ListView openFeed(Intent intent) throws Exception {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.global_list);
        // The first child holding feed_author_name means a real item row is bound, not just an
        // empty or loading view.
        waitUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.feed_author_name) != null);
        return list;
    }

    private static void click(View view) {
        // Checking isEnabled first makes a click on a disabled control fail the test instead of
        // going through silently.
        assertTrue(view.isEnabled());
        view.performClick();
    }
}
