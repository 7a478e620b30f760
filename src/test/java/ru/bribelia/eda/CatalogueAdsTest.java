/*
 * Tests the ad rows of the recipe catalogue list. openCatalogue builds a FilterDashboardActivity
 * and waits for more than 20 rows, so the positions the tests use (3, 10, 11 and 20) exist, and
 * fragment() finds the RecipeListFragment by its tag. Two adapters are in play: the fragment's own
 * adapter, and the BannerListAdapter it wraps, which gives each row's type and item. The server
 * field comes from AppTest, and stopping it makes later network requests fail. waitUntil, also
 * from AppTest, is used wherever loading runs asynchronously.
 */
package ru.bribelia.eda;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.fragments.RecipeListFragment;
import ru.bribelia.eda.app.fragments.SpecialSectionFragment;
import ru.bribelia.eda.app.fragments.TagFilterFragment;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.widget.BannerListAdapter;
import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.AdView;
import ru.rambler.common.ad.list.FeedAdController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad rows of the catalogue. */
public class CatalogueAdsTest extends AppTest {

    /** Every 10th row is a MoPub banner; the stand-in loads no ad, so it stays hidden, and a tap on it opens nothing. */
    @Test
    public void moPubRowsStayHiddenAndOpenNothing() throws Exception {
        FilterDashboardActivity catalogue = openCatalogue();
        RecipeListFragment fragment = fragment(catalogue);
        BannerListAdapter rows = (BannerListAdapter) fragment.getAdapter().getWrappedAdapter();
        ListView list = fragment.getListView();
        // The adapter gives position 10 view type 1 and position 20 view type 2. The lines below
        // treat position 10 as the MoPub banner row.
        assertEquals(1, rows.getItemViewType(10));
        assertEquals(2, rows.getItemViewType(20));
        View banner = rows.getView(10, null, list);
        // Running the main looper's queued tasks lets whatever getView posted for the banner
        // finish before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.findViewById(R.id.banner).getVisibility());
        assertTrue(banner.findViewById(R.id.banner) instanceof MoPubView);
        // A click on the banner row starts no activity. The click on position 11, an ordinary
        // recipe row, opens a DashboardActivity whose fragment arguments carry that recipe's id.
        list.performItemClick(banner, 10, 0);
        assertNull(shadowOf(catalogue).getNextStartedActivity());
        list.performItemClick(list, 11, 0);
        Intent recipe = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(((RecipeBase) rows.getItem(11)).id,
                recipe.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS).getLong("fragments.RecipeTabFragment_recipeId"));
    }

    /**
     * The catalogue's AdHandler, AdFoxDataLoader and AdFoxXmlParser load the banner from the stub feed,
     * FeedAdController puts it into the rows, and a tap on it opens the special section.
     */
    @Test
    public void adFoxBannerFromTheStubFeedFillsRowsAndOpensTheSpecialSection() throws Exception {
        FilterDashboardActivity catalogue = openCatalogue();
        RecipeListFragment fragment = fragment(catalogue);
        BannerListAdapter rows = (BannerListAdapter) fragment.getAdapter().getWrappedAdapter();
        // adHandler is private in RecipeListFragment and is read by reflection. Renaming the field
        // breaks this test only at run time.
        Field field = RecipeListFragment.class.getDeclaredField("adHandler");
        field.setAccessible(true);
        final AdHandler handler = (AdHandler) field.get(fragment);
        // The ad loads asynchronously, so its data is read only after the handler reports Loaded.
        waitUntil(() -> handler.getState() == AdHandler.State.Loaded);
        AdData banner = handler.getData();
        assertEquals("Spring menu", banner.specialSectionName);
        assertEquals(1, banner.images.size());

        // from list offset 3 on, every 10th list position gets the banner
        assertNull(((RecipeBase) rows.getItem(3)).getAdData());
        // Position 3 carries no ad data, while position 20 carries the handler's banner.
        // assertEquals checks equality, not identity.
        assertEquals(banner, ((RecipeBase) rows.getItem(20)).getAdData().adData);
        // The row is taken from the fragment's outer adapter, not the wrapped one. That row has
        // two children, the first an AdView.
        ViewGroup row = (ViewGroup) fragment.getAdapter().getView(20, null, fragment.getListView());
        assertEquals(2, row.getChildCount());
        AdView adView = (AdView) row.getChildAt(0);
        ((ViewGroup) adView.getChildAt(0)).getChildAt(1).performClick();

        // Tapping the banner opens a dashboard holding SpecialSectionFragment, titled with the
        // banner's special section name.
        Intent section = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(SpecialSectionFragment.class.getName(), section.getStringExtra(DashboardActivity.EXTRA_FRAGMENT_CLASS_NAME));
        assertEquals("Spring menu", section.getStringExtra(DashboardActivity.EXTRA_TITLE));
        // Building that screen from the intent checks that it locks to portrait and loads the
        // banner's click URI into its WebView.
        DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class, section).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        WebView web = screen.findViewById(R.id.web_view);
        assertEquals(banner.clickUri.toString(), shadowOf(web).getLastLoadedUrl());
        // The click URI points at the test server: its API base with "/api" replaced by
        // "/ads/click".
        assertTrue(banner.clickUri.toString().startsWith(server.apiUrl().replace("/api", "/ads/click")));
    }

    /** With the feed unreachable a handler ends in NoData, and its controller attaches no ad, even to a row whose item has one. */
    @Test
    public void unreachableAdFeedLeavesTheRowsPlain() throws Exception {
        FilterDashboardActivity catalogue = openCatalogue();
        RecipeListFragment fragment = fragment(catalogue);
        BannerListAdapter rows = (BannerListAdapter) fragment.getAdapter().getWrappedAdapter();
        // A separate handler is built here, with the ad unit string from resources plus "320"
        // appended. The two flags are passed as they stand.
        final AdHandler handler = new AdHandler(catalogue.getApplicationContext(), catalogue.getString(R.string.adfox_recipe_list) + 320, false, true);
        FeedAdController ads = new FeedAdController(fragment.getListView(), catalogue, handler, null);
        // The server stops before startLoading, so this handler's request fails.
        server.stop();
        handler.startLoading(ads);
        // The test waits until the state leaves Loading, then checks that it ended in NoData
        // rather than Loaded.
        waitUntil(() -> handler.getState() != AdHandler.State.Loading);
        assertEquals(AdHandler.State.NoData, handler.getState());
        // Item 20 still holds the ad data loaded by the fragment's own handler, yet this
        // controller's handler has none to show.
        assertNotNull(((RecipeBase) rows.getItem(20)).getAdData());
        ViewGroup row = new FrameLayout(catalogue);
        // processGetView hands back the very view it was given and adds no children to it.
        assertSame(row, ads.processGetView(rows, 20, null, row));
        assertEquals(0, row.getChildCount());
    }

    private static FilterDashboardActivity openCatalogue() throws Exception {
        final FilterDashboardActivity activity = Robolectric.buildActivity(FilterDashboardActivity.class,
                FilterDashboardActivity.getRecipeListIntent(RuntimeEnvironment.getApplication(),
                        TagFilterFragment.Type.RECIPE_LIST)).setup().get();
        // More than 20 rows are needed, because the tests address positions up to 20.
        waitUntil(() -> fragment(activity).getAdapter().getWrappedAdapter().getCount() > 20);
        return activity;
    }

    /**
     * The cast assumes the fragment stored under RecipeListFragment.TAG is a RecipeListFragment.
     */
    private static RecipeListFragment fragment(FilterDashboardActivity activity) {
        return (RecipeListFragment) activity.getSupportFragmentManager().findFragmentByTag(RecipeListFragment.TAG);
    }
}
