/*
 * Robolectric tests of one recipe screen and of the ingredient card, both hosted by
 * DashboardActivity. They cover the header details, tabs, serving picker, steps and their photo
 * pager, share and the login-gated buttons, reading a favourite offline, and the stubs shown when
 * the server is down. Most tests build the screen with open(), which waits until a recipe or
 * ingredient name is shown. They reach a tab through tab() and its rows through rowView(); both
 * idle the main looper so taps and scrolls take effect before views are read. Robolectric only
 * records started activities, so a test that needs to go further reads the next started intent and
 * builds the target activity from it.
 */
package ru.bribelia.eda;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.StepsPhotoPagerActivity;
import ru.bribelia.eda.app.fragments.RecipeIndtructionListFragment;
import ru.bribelia.eda.app.fragments.RecipeIngredientListFragment;
import ru.bribelia.eda.app.fragments.RecipeTabFragment;
import ru.bribelia.eda.app.fragments.TagFilterFragment;
import ru.bribelia.eda.businesslayer.objects.IngredientBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One recipe: its servings, steps, ingredient card and share. */
public class RecipeScreenTest extends AppTest {

    @Test
    public void catalogueRowOpensRecipeWithItsInfoTabsAndBar() throws Exception {
        FilterDashboardActivity catalogue = Robolectric.buildActivity(FilterDashboardActivity.class,
                FilterDashboardActivity.getRecipeListIntent(app(), TagFilterFragment.Type.RECIPE_LIST)).setup().get();
        ListView list = catalogue.findViewById(R.id.global_list);
        // Past 20 rows, the first page is bound.
        waitUntil(() -> list.getCount() > 20);
        assertEquals("Grilled chicken skewers", row(list, 0, R.id.item_recipe_name));
        // The row is clicked with its real view and item id, as a touch would send them.
        list.performItemClick(rowView(list, 0), 0, list.getItemIdAtPosition(0));
        DashboardActivity recipe = open(shadowOf(catalogue).getNextStartedActivity());

        assertEquals("Grilled chicken skewers", text(recipe, R.id.recipe_name));
        // The recipe's tags appear in the header joined by ", ".
        assertEquals("Asian, Main courses, Picnic", text(recipe, R.id.recipe_tags));
        assertEquals("60 минут", text(recipe, R.id.recipe_time_to_cook));
        assertEquals("1", text(recipe, R.id.recipe_photos));
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.recipe_comments_btn_add).getVisibility());
        assertEquals("67", text(recipe, R.id.recipe_rating));
        assertEquals("Boris Ivanov", text(recipe, R.id.recipe_author_name));
        ViewGroup tabs = tabs(recipe);
        // Three tabs; index 2 is the one tab() opens for the step list in later tests.
        assertEquals(3, tabs.getChildCount());
        assertEquals("Приготовление", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.recipe_controller_share).getVisibility());
    }

    @Test
    public void pickerRecalculatesIngredientsForChosenServings() throws Exception {
        DashboardActivity recipe = open(recipeIntent(1));
        RecipeIngredientListFragment ingredients = tab(recipe, 1, RecipeIngredientListFragment.class);
        waitUntil(() -> ingredients.getListView().getCount() > 0);
        // The recipe starts at 4 servings with 800 g of its first ingredient.
        assertEquals("4 порции", text(recipe, R.id.tvPortionsPicker));
        assertEquals("800 g", row(ingredients.getListView(), 0, R.id.item_ingredient_portion));

        // Tapping the list's top holder opens the picker dialog; idle lets the dialog show before
        // getLatestDialog reads it.
        ingredients.getTopHolder().performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One step up, then save: 4 servings become 5.
        dragWheelUp(dialog.findViewById(R.id.numberPicker));
        dialog.findViewById(R.id.tvSave).performClick();

        assertEquals("5 порций", text(recipe, R.id.tvPortionsPicker));
        // Amounts scale by 5/4: 800 g × 5 / 4 = 1000 g, and the second row's 1 pc becomes 1.25 pc.
        waitUntil(() -> "1000 g".equals(row(ingredients.getListView(), 0, R.id.item_ingredient_portion)));
        assertEquals("1.25 pc", row(ingredients.getListView(), 1, R.id.item_ingredient_portion));
    }

    @Test
    public void stepsTabListsStepsAndVideosAndStepPhotoOpensPagerWithRecipeName() throws Exception {
        DashboardActivity recipe = open(recipeIntent(1));
        ListView steps = tab(recipe, 2, RecipeIndtructionListFragment.class).getListView();
        // Five rows: row 1 is step 2, row 3 is the video category header and row 4 is a video.
        assertEquals(5, steps.getCount());
        assertEquals("2. Add the chopped tomatoes and simmer for 20 minutes.", row(steps, 1, R.id.item_step_description));
        assertEquals("Видео", row(steps, 3, R.id.view_category));

        // The photo on step 2 opens the pager at page 1 of 3, and the intent carries the recipe's
        // name.
        rowView(steps, 1).findViewById(R.id.item_step_photo).performClick();
        Intent pager = shadowOf(recipe).getNextStartedActivity();
        assertEquals("Tomato soup", pager.getStringExtra(StepsPhotoPagerActivity.EXTRA_RECIPE_NAME));
        StepsPhotoPagerActivity photos = Robolectric.buildActivity(StepsPhotoPagerActivity.class, pager).setup().get();
        ViewPager pages = photos.findViewById(R.id.photo_pager);
        assertEquals(1, pages.getCurrentItem());
        assertEquals(3, pages.getAdapter().getCount());
        List<String> texts = new ArrayList<>();
        // ViewPager keeps only the pages near the current one as children, so the loop looks for
        // the text among the attached pages. The description appears there without its "2. "
        // number.
        for (int i = 0; i < pages.getChildCount(); i++) {
            texts.add(((TextView) pages.getChildAt(i).findViewById(R.id.photo_description)).getText().toString());
        }
        assertTrue(texts.contains("Add the chopped tomatoes and simmer for 20 minutes."));

        // A video row opens the video through an ACTION_VIEW intent ending in the expected video
        // path.
        steps.performItemClick(rowView(steps, 4), 4, steps.getItemIdAtPosition(4));
        Intent video = shadowOf(recipe).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().endsWith("/video/1-1"));
    }

    @Test
    public void recipeKeepsItsTabsWhenTheScreenIsRecreated() throws Exception {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, recipeIntent(1)).setup();
        waitForTabs(controller.get());
        // After recreate() the tabs are rebuilt, and the step tab still holds all five rows.
        DashboardActivity after = controller.recreate().get();
        waitForTabs(after);
        assertEquals("Tomato soup", text(after, R.id.recipe_name));
        assertEquals(5, tab(after, 2, RecipeIndtructionListFragment.class).getListView().getCount());
    }

    @Test
    public void ingredientRowOpensIngredientCardWithLinkToItsRecipes() throws Exception {
        DashboardActivity recipe = open(recipeIntent(1));
        ListView rows = tab(recipe, 1, RecipeIngredientListFragment.class).getListView();
        waitUntil(() -> rows.getCount() > 0);
        // Row 0's ingredient opens its card.
        rows.performItemClick(rowView(rows, 0), 0, rows.getItemIdAtPosition(0));
        DashboardActivity card = open(shadowOf(recipe).getNextStartedActivity());

        assertEquals("Tomato", text(card, R.id.ingredient_name));
        assertTrue(text(card, R.id.ingredient_description).startsWith("Choose firm, fragrant tomatoes"));
        assertEquals("Показать 6 рецептов", text(card, R.id.ingredient_search));
        // The link starts the catalogue with the whole ingredient passed as a Serializable extra,
        // id 301.
        card.findViewById(R.id.ingredient_search).performClick();
        Intent recipes = shadowOf(card).getNextStartedActivity();
        assertEquals(FilterDashboardActivity.class.getName(), recipes.getComponent().getClassName());
        assertEquals(301, ((IngredientBase) recipes.getSerializableExtra(FilterDashboardActivity.EXTRA_INGREDIENT)).id);
    }

    @Test
    public void shareSendsRecipeNameAndLinkWithoutLogin() throws Exception {
        DashboardActivity recipe = open(recipeIntent(1));
        // No user is logged in here, yet share sends ACTION_SEND with the recipe name in the
        // subject and the recipe's web address in the text.
        recipe.findViewById(R.id.recipe_controller_share).performClick();
        Intent share = shadowOf(recipe).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Рецепт: Tomato soup", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/recipes/1-tomato-soup"));
    }

    @Test
    public void barButtonsButShareSendLoggedOutUserToLogin() throws Exception {
        DashboardActivity recipe = open(recipeIntent(1));
        // Each of the four other bar buttons, clicked while logged out, starts the authorization
        // screen instead of acting.
        for (int id : new int[] {R.id.recipe_controller_photos, R.id.recipe_controller_shopping_list,
                R.id.recipe_controller_favourites, R.id.recipe_controller_comments}) {
            recipe.findViewById(id).performClick();
            assertEquals(AuthorizationActivity.class.getName(),
                    shadowOf(recipe).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void ingredientInOneRecipeHasNoRecipeListLink() throws Exception {
        DashboardActivity card = open(DashboardActivity.getIngredientIntent(app(), 313));
        waitUntil(() -> "Bacon".equals(text(card, R.id.ingredient_name)));
        // Ingredient 313's card hides the link entirely: GONE also takes it out of the layout.
        assertEquals(View.GONE, card.findViewById(R.id.ingredient_search).getVisibility());
    }

    @Test
    public void favouriteRecipeOpensFromStoreWithItsIngredientsWhenServerIsDown() throws Exception {
        login("anna@example.com", "anna123");
        DashboardActivity recipe = open(recipeIntent(2));
        // A logged-in user adds recipe 2 to favourites; the toast confirms the add finished before
        // the server stops.
        recipe.findViewById(R.id.recipe_controller_favourites).performClick();
        String added = recipe.getString(R.string.text_toast_recipe_add_to_favourites);
        waitUntil(() -> added.equals(ShadowToast.getTextOfLatestToast()));
        server.stop();

        // Reopened with the server down, recipe 2 and its ingredient rows must come from what the
        // favourite stored.
        DashboardActivity offline = open(recipeIntent(2));
        assertEquals("Potato soup", text(offline, R.id.recipe_name));
        ListView rows = tab(offline, 1, RecipeIngredientListFragment.class).getListView();
        // getChildCount waits for rows that are actually laid out, not just counted.
        waitUntil(() -> rows.getChildCount() > 0);
        assertEquals("Potato", row(rows, 1, R.id.item_ingredient_name));
        assertEquals("500 g", row(rows, 1, R.id.item_ingredient_portion));
    }

    @Test
    public void recipeAndIngredientShowTheirStubsWhenServerIsDown() throws Exception {
        // With the server down before any load, the recipe shows the no-data message and no tabs.
        server.stop();
        DashboardActivity recipe = Robolectric.buildActivity(DashboardActivity.class, recipeIntent(1)).setup().get();
        String noData = recipe.getString(R.string.global_stub_message_no_data_default);
        waitUntil(() -> noData.equals(text(recipe, R.id.stub_message)));
        assertEquals(0, tabs(recipe).getChildCount());

        // The ingredient card shows the generic error message instead, with a visible retry
        // button.
        DashboardActivity card = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getIngredientIntent(app(), 301)).setup().get();
        String error = card.getString(R.string.global_stub_message_error_default);
        waitUntil(() -> error.equals(text(card, R.id.stub_message)));
        assertEquals(View.VISIBLE, card.findViewById(R.id.stub_submit).getVisibility());
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent recipeIntent(long id) {
        // Builds the recipe screen's intent for an id; every test passes true as the third
        // argument.
        return DashboardActivity.getRecipeIntent(app(), id, true);
    }

    /** Starts the screen and waits until its recipe or ingredient name is shown. */
    private static DashboardActivity open(Intent intent) throws Exception {
        // setup() runs the lifecycle from create through resume. The name arrives asynchronously,
        // so it is polled.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // Either name counts, so the same helper opens recipes and ingredient cards.
        waitUntil(() -> text(activity, R.id.recipe_name).length() > 0 || text(activity, R.id.ingredient_name).length() > 0);
        return activity;
    }

    private static ViewGroup tabs(DashboardActivity activity) {
        // The tab strip is the first child of the pager wrapper's first child; a layout change
        // there breaks every tab lookup.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.global_pager_wrapper)).getChildAt(0)).getChildAt(0);
    }

    /** Taps the tab title and returns the tab's fragment. */
    private static <F extends Fragment> F tab(DashboardActivity activity, int index, Class<F> type) {
        // Clicking the title selects the page, and idling lets the pager attach the tab's fragment
        // before it is looked up.
        tabs(activity).getChildAt(index).performClick();
        idle();
        // Tab fragments are children of RecipeTabFragment, so the helper searches its child
        // fragment manager and returns the first fragment of the requested type.
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag(RecipeTabFragment.TAG);
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // If no such fragment exists, the test fails with the type's name.
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Scrolls the list to the row, as a user would, and returns the row's view. */
    private static View rowView(ListView list, int position) {
        // setSelection brings the row on screen, and idle lets the list lay it out.
        list.setSelection(position);
        idle();
        // ListView has children only for visible rows, so the child index is the position minus
        // the first visible position: position 4 with row 2 first on screen is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) rowView(list, position).findViewById(id)).getText().toString();
    }

    /** Drags the number picker's wheel up by half its height, as a finger would: the next value. */
    private static void dragWheelUp(View picker) {
        // x and y mark the centre; the drag covers half the height, which this helper treats as
        // one wheel row.
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f, row = picker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth each: for a 200 px picker, y goes 90, 80 … 0.
        for (int i = 1; i <= 10; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * row / 10, 0));
        }
        // The up event comes a second after the last move, at the same point, so the drag ends at
        // rest rather than as a fling.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - row, 0));
    }

    private static void idle() {
        // Runs all queued main-thread tasks, so posted clicks and layout passes finish before
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
