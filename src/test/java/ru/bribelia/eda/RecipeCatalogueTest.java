/*
 * Robolectric tests of the recipe catalogue screen, run against the base class's server: paging to
 * all 25 recipes, the tag filter, search, how both survive recreation, the list of recipes for one
 * ingredient, and the error stubs. Each test builds FilterDashboardActivity from the recipe-list
 * intent. Pages, tags and search results arrive asynchronously, so each test then polls the screen
 * with waitUntil. The helpers read rows through the list's adapter, drive the filter by
 * ExpandableListView flat positions and type queries into the action bar's search field. Two tests
 * stop and restart the server to check how the screen fails and recovers.
 */
package ru.bribelia.eda;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.fragments.RecipeListFragment;
import ru.bribelia.eda.app.fragments.TagFilterFragment;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recipe catalogue, its tag filter and search, and the recipes with an ingredient. */
public class RecipeCatalogueTest extends AppTest {

    /**
     * The three Asian-tagged recipes in list order; both the tag-only filter and the tag plus
     * "chicken" search must produce exactly this list.
     */
    private static final List<String> ASIAN = Arrays.asList("Grilled chicken skewers", "Chicken with rice", "Chicken rice soup");

    /**
     * Builds the catalogue in its plain recipe-list mode but does not run it; each caller picks
     * how far the lifecycle goes, from setup() to the step-by-step start in the failed-page test.
     */
    private static ActivityController<FilterDashboardActivity> catalogue() {
        return Robolectric.buildActivity(FilterDashboardActivity.class,
                FilterDashboardActivity.getRecipeListIntent(RuntimeEnvironment.getApplication(), TagFilterFragment.Type.RECIPE_LIST));
    }

    private static ListView list(FilterDashboardActivity activity) {
        // The catalogue's single recipe list, which every other helper reads through.
        return (ListView) activity.findViewById(R.id.global_list);
    }

    /** The recipes the list holds, in order (a banner row stands on its neighbour's item). */
    private static List<String> names(FilterDashboardActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        // A LinkedHashSet keeps first-seen order and drops the duplicate that a banner row yields,
        // so 25 recipes and two banners give 25 names.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // A null adapter, before anything is bound, gives an empty list instead of an exception,
        // so polling can start at once.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows whose item is not a RecipeBase add no name.
            if (adapter.getItem(i) instanceof RecipeBase) {
                names.add(((RecipeBase) adapter.getItem(i)).name);
            }
        }
        return new ArrayList<>(names);
    }

    /** Scrolls the list to its last row, as a user does to see more. */
    private static void scrollToEnd(FilterDashboardActivity activity) {
        // ListView.getCount also counts footer rows, so the selection lands on the very last row.
        list(activity).setSelection(list(activity).getCount() - 1);
    }

    /** Scrolls on until the list holds all 25 recipes. */
    private static void waitForAll(FilterDashboardActivity activity) throws Exception {
        // The scroll sits inside the polled condition, so it repeats on every poll and moves past
        // each newly arrived page until the last one is in; 25 is the full catalogue, whose last
        // name the first test finds at index 24.
        waitUntil(() -> {
            scrollToEnd(activity);
            return names(activity).size() == 25;
        });
    }

    private static void search(FilterDashboardActivity activity, String text) {
        // The search field lives in the action bar's custom view, not in the activity layout.
        TextView query = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.filter_query);
        query.setText(text);
        // The query is sent through the editor's search action, the path the keyboard's search key
        // takes.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static ExpandableListView openFilter(FilterDashboardActivity activity) throws Exception {
        // The filter panel opens through the menu item, and its groups load after that, so at
        // first the list has no adapter and takes no clicks.
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        final ExpandableListView groups = (ExpandableListView) activity.findViewById(R.id.expandable_list_view);
        waitUntil(() -> groups.getExpandableListAdapter() != null);
        return groups;
    }

    private static String groupTitle(ExpandableListView groups, int group) {
        // Builds a fresh, collapsed group view from the adapter instead of reading an on-screen
        // child, so the title can be read whether or not the group is laid out.
        View view = groups.getExpandableListAdapter().getGroupView(group, false, null, groups);
        return ((TextView) view.findViewById(R.id.item_tag_text)).getText().toString();
    }

    @Test
    public void catalogueListsAllPagesAndARowOpensItsRecipe() throws Exception {
        final FilterDashboardActivity activity = catalogue().setup().get();
        // The first page holds at least 20 recipes; only after it arrives does scrolling to the
        // end bring in the rest.
        waitUntil(() -> names(activity).size() >= 20);
        waitForAll(activity);
        ListView list = list(activity);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Grilled chicken skewers", ((TextView) row.findViewById(R.id.item_recipe_name)).getText().toString());
        // Index 24 is the 25th and last name.
        assertEquals("Tomato soup", names(activity).get(24));
        // 25 recipes and a banner on rows 10 and 20; with the total reached the footer is gone.
        assertEquals(27, list.getAdapter().getCount());
        assertEquals(0, list.getFooterViewsCount());

        // Row 10 is a banner and starts nothing. Row 11, the first recipe after it, opens the
        // recipe screen, which receives the recipe id in its fragment arguments bundle.
        list.performItemClick(null, 10, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, 11, 0);
        Intent recipe = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), recipe.getComponent().getClassName());
        assertEquals(15, recipe.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS).getLong("fragments.RecipeTabFragment_recipeId"));
    }

    @Test
    public void aTagNarrowsTheCatalogueAndClearingItRestoresIt() throws Exception {
        final FilterDashboardActivity activity = catalogue().setup().get();
        waitForAll(activity);
        ExpandableListView groups = openFilter(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_wrapper).getVisibility());
        // The filter offers four groups, and group 0 shows its group name while nothing is chosen.
        assertEquals(4, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("Кухня", groupTitle(groups, 0));

        // Flat position 0 is group 0's header, and clicking it opens the group; position 1 is then
        // the group's first child, the tag being chosen.
        groups.performItemClick(null, 0, 0);
        groups.performItemClick(null, 1, 0);
        // The narrowed list arrives asynchronously. getTags then holds the chosen tag's key, and
        // the group header shows the tag's name in place of the group name.
        waitUntil(() -> names(activity).equals(ASIAN));
        assertEquals("asian", activity.getTags());
        assertEquals("Asian", groupTitle(groups, 0));

        // Clicking the header of a group that has a chosen tag clears the choice at once, as the
        // empty tags string shows; the full list then comes back by paging.
        groups.performItemClick(null, 0, 0);
        assertEquals("", activity.getTags());
        waitForAll(activity);
    }

    @Test
    public void everyGroupShowsItsChosenTagReadablyInItsOwnColour() throws Exception {
        final FilterDashboardActivity activity = catalogue().setup().get();
        ExpandableListView groups = openFilter(activity);
        Set<Integer> colours = new HashSet<>();
        // Flat positions g and g+1 are group g's header and first child only while every earlier
        // group has closed again after its pick; the loop relies on that.
        for (int group = 0; group < 4; group++) {
            groups.performItemClick(null, group, 0);
            groups.performItemClick(null, group + 1, 0);
            View header = groups.getExpandableListAdapter().getGroupView(group, false, null, groups);
            // The header background must be a ColorDrawable. Its colour and the text colour must
            // reach a contrast of at least 4.5:1, the WCAG AA level for normal text.
            int colour = ((ColorDrawable) header.getBackground()).getColor();
            int text = ((TextView) header.findViewById(R.id.item_tag_text)).getCurrentTextColor();
            assertTrue(ColorUtils.calculateContrast(text, colour) >= 4.5);
            colours.add(colour);
        }
        // Four groups must give four distinct colours; any two groups sharing a colour shrink the
        // set.
        assertEquals(4, colours.size());
    }

    @Test
    public void searchShowsTheAnswerAndAnEmptyQueryThePlainList() throws Exception {
        final FilterDashboardActivity activity = catalogue().setup().get();
        waitForAll(activity);
        // Four names contain "soup", and the result replaces the full list.
        search(activity, "soup");
        waitUntil(() -> names(activity).equals(Arrays.asList("Chicken rice soup", "Mushroom cream soup", "Potato soup", "Tomato soup")));

        search(activity, "zzz");
        // The stub lives in the list fragment's view, found by the fragment's tag, not in the
        // activity layout.
        final View stub = activity.getSupportFragmentManager().findFragmentByTag(RecipeListFragment.TAG).getView();
        final TextView message = (TextView) stub.findViewById(R.id.stub_message);
        // A query with no match shows the no-data stub message.
        waitUntil(() -> message.isShown() && message.getText().toString().equals(activity.getString(R.string.text_stub_recipe_no_data)));

        // An empty query drops the search: all 25 recipes come back and the stub hides again.
        search(activity, "");
        waitForAll(activity);
        assertFalse(message.isShown());
    }

    @Test
    public void searchKeepsTheTagAndBothSurviveRecreation() throws Exception {
        ActivityController<FilterDashboardActivity> controller = catalogue().setup();
        final FilterDashboardActivity before = controller.get();
        waitForAll(before);
        ExpandableListView groups = openFilter(before);
        groups.performItemClick(null, 0, 0);
        groups.performItemClick(null, 1, 0);
        // The search runs inside the chosen tag. All three Asian recipes contain "chicken", so the
        // list stays ASIAN.
        search(before, "chicken");
        waitUntil(() -> names(before).equals(ASIAN));

        // recreate() destroys the activity and rebuilds it from saved state; the query text, the
        // open filter panel and the narrowed list must all come back.
        final FilterDashboardActivity after = controller.recreate().get();
        assertEquals("chicken", ((TextView) after.getActionBar().getCustomView().findViewById(R.id.filter_query)).getText().toString());
        assertEquals(View.VISIBLE, after.findViewById(R.id.filter_wrapper).getVisibility());
        waitUntil(() -> names(after).equals(ASIAN));
        // The new screen's filter loads its groups anew; until then it takes no click.
        final ExpandableListView restored = (ExpandableListView) after.findViewById(R.id.expandable_list_view);
        waitUntil(() -> restored.getExpandableListAdapter() != null && groupTitle(restored, 0).equals("Asian"));
        // Clearing the tag leaves only the search: four chicken recipes, one of which, Chicken
        // salad, is outside the Asian tag.
        restored.performItemClick(null, 0, 0);
        waitUntil(() -> names(after).equals(Arrays.asList("Grilled chicken skewers", "Chicken salad", "Chicken with rice", "Chicken rice soup")));
    }

    @Test
    public void anIngredientCardListsTheRecipesWithIt() throws Exception {
        // Ingredient 301's card is built, and its recipe link is polled until it shows the count
        // 6.
        DashboardActivity card = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getIngredientIntent(RuntimeEnvironment.getApplication(), 301)).setup().get();
        final TextView link = (TextView) card.findViewById(R.id.ingredient_search);
        waitUntil(() -> link.isShown() && link.getText().toString().startsWith("Показать 6 "));
        // The link starts the catalogue. Robolectric only records the started intent, so a new
        // activity is built from it.
        link.performClick();

        final FilterDashboardActivity activity = Robolectric.buildActivity(FilterDashboardActivity.class,
                shadowOf(card).getNextStartedActivity()).setup().get();
        // Six recipes with the ingredient, matching the count on the link.
        waitUntil(() -> names(activity).equals(Arrays.asList("Tomato salad with parmesan and basil", "Cucumber and tomato salad",
                "Stuffed peppers", "Meatballs in tomato sauce", "Spaghetti with tomatoes and basil", "Tomato soup")));
        // In ingredient mode the title is the ingredient's name, and there is neither a search
        // field nor a filter menu item.
        assertEquals("Tomato", activity.getActionBar().getTitle().toString());
        assertNull(activity.getActionBar().getCustomView());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_filter));
    }

    @Test
    public void aFailedFirstLoadShowsTheErrorStubAndRetryLoadsWhileTheTagsComeFromTheCache() throws Exception {
        // A first catalogue, built while the server is up, loads the tags, so the query cache
        // holds them before the server stops.
        openFilter(catalogue().setup().get());
        server.stop();
        // The second catalogue fails its first page and shows the error stub with a retry button.
        final FilterDashboardActivity activity = catalogue().setup().get();
        final View stub = activity.getSupportFragmentManager().findFragmentByTag(RecipeListFragment.TAG).getView();
        final View retry = stub.findViewById(R.id.stub_submit);
        final TextView message = (TextView) stub.findViewById(R.id.stub_message);
        waitUntil(() -> retry.isShown() && message.getText().toString().equals(activity.getString(R.string.global_stub_message_error_default)));
        // getTagList is kept a day in the query cache, so the filter still offers the tags.
        assertEquals(4, openFilter(activity).getExpandableListAdapter().getChildrenCount(0));

        startServer();
        // With the server back, retry loads all pages and the retry button hides.
        retry.performClick();
        waitForAll(activity);
        assertFalse(retry.isShown());
    }

    @Test
    public void aFailedNextPageMarksTheFooterAndATapThereLoadsIt() throws Exception {
        // Not yet on screen, the list binds no rows, so only the first page is asked for.
        ActivityController<FilterDashboardActivity> controller = catalogue().create().start().postCreate(null).resume();
        final FilterDashboardActivity activity = controller.get();
        // Only the first page of 20 arrives before the server stops.
        waitUntil(() -> names(activity).size() == 20);
        server.stop();
        // Once visible, the list binds rows, and scrolling to its end asks for page two, which
        // fails.
        controller.visible();
        final View error = activity.findViewById(R.id.stub_item_error);
        scrollToEnd(activity);
        // The failure shows as a footer item with its own message, and no recipe is added.
        waitUntil(() -> error.isShown());
        assertEquals(activity.getString(R.string.caption_stub_item_error_unhandled),
                ((TextView) activity.findViewById(R.id.stub_item_error_text)).getText().toString());
        assertEquals(20, names(activity).size());

        startServer();
        // A tap on that footer retries the page: 25 recipes plus two banners make 27 rows, and the
        // error footer is gone.
        error.performClick();
        waitForAll(activity);
        assertEquals(27, list(activity).getAdapter().getCount());
        assertFalse(error.isShown());
    }
}
