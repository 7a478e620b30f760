/*
 * Drives the recipe page's basket button, the shopping screen's by-ingredient and by-recipe tabs
 * and its menu through Robolectric, checking both what the screens draw and what
 * OfflineShoppingListProvider stores. The helpers turn state into strings: ingredientRows gives
 * "group: name quantity" with "~" for struck-through names, recipeRows gives a recipe name or an
 * item's "name quantity", and storedItems gives "recipeId name quantity" with " done" for ticked
 * items. Taps, menu clicks and dialog buttons change that state, and each test idles the main
 * looper or polls with waitUntil before reading it back. Most tests sign in first with the
 * inherited login helper; the last ones cover no user, a stopped server and the icon view on its
 * own.
 */
package ru.bribelia.eda;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.fragments.RecipeTabFragment;
import ru.bribelia.eda.app.fragments.ShoppingIngredientListFragment;
import ru.bribelia.eda.app.fragments.ShoppingRecipeListFragment;
import ru.bribelia.eda.app.fragments.ShoppingTabFragment;
import ru.bribelia.eda.businesslayer.OfflineShoppingListProvider;
import ru.bribelia.eda.businesslayer.objects.IngredientInShoppingList;
import ru.bribelia.eda.utils.ExtendedNumberPicker;
import ru.bribelia.eda.widget.BribeliaExpandableAdapter;
import ru.bribelia.eda.widget.CheckableIconTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping list: the basket, the list by ingredients and by recipes, and its menu. */
public class ShoppingListTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static RecipeTabFragment recipeScreen(FragmentActivity activity) {
        // The recipe page's tab fragment is looked up by its fragment tag, so the tag must match
        // the one DashboardActivity uses.
        return (RecipeTabFragment) activity.getSupportFragmentManager().findFragmentByTag("fragments.RecipeTabFragment");
    }

    /** Opens a recipe page and waits until its tabs are built. */
    private static FragmentActivity openRecipe(long id) throws Exception {
        // Delegates to the inherited openRecipe with the recipe intent; the trailing true is
        // passed as it stands.
        return openRecipe(DashboardActivity.getRecipeIntent(app(), id, true));
    }

    private static void waitForToast(int res) throws Exception {
        final String text = app().getString(res);
        // The wait ends on any toast with the same text, so callers reset the toasts first when
        // the same text may already be showing.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the basket on a recipe page and waits for the given toast. */
    private static void tapBasket(FragmentActivity recipe, int toast) throws Exception {
        // Clearing earlier toasts lets a tap that shows the same text as a former one still be
        // waited for.
        ShadowToast.reset();
        recipe.findViewById(R.id.recipe_controller_shopping_list).performClick();
        waitForToast(toast);
    }

    private static void addToBasket(long id) throws Exception {
        // Each call opens a new recipe activity and leaves it running; only the toast it shows is
        // waited for.
        tapBasket(openRecipe(id), R.string.text_toast_recipe_add_to_shopping_list);
    }

    private static FragmentActivity openShopping() throws Exception {
        final FragmentActivity activity = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getShoppingIntent(app())).setup().get();
        // Waits until the by-ingredient fragment has set its static currentAdapter, which is when
        // the list can be read.
        waitUntil(() -> ShoppingIngredientListFragment.currentAdapter != null);
        return activity;
    }

    /** Each row of the by-ingredient tab as drawn: "group: name quantity", with "~" when struck through. */
    private static List<String> ingredientRows(FragmentActivity activity) {
        ExpandableListView list = activity.findViewById(R.id.expandable_list_view);
        BribeliaExpandableAdapter adapter = (BribeliaExpandableAdapter) list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each row is drawn fresh with no convertView, so children of collapsed groups are
                // read too, not only rows on screen.
                View row = adapter.getChildView(g, c, false, null, list);
                TextView name = row.findViewById(R.id.item_ingredient_name);
                // The strike-through paint flag marks a ticked item, e.g. a ticked Tomato in group
                // G reads "G: ~Tomato 1100 g".
                boolean struck = (name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
                rows.add(adapter.getGroup(g).name + ": " + (struck ? "~" : "") + name.getText() + " "
                        + ((TextView) row.findViewById(R.id.item_ingredient_portion)).getText());
            }
        }
        return rows;
    }

    /** Taps the row of the by-ingredient tab whose name is given, expanding its group first. */
    private static void tapIngredient(FragmentActivity activity, String name) throws Exception {
        ExpandableListView list = activity.findViewById(R.id.expandable_list_view);
        BribeliaExpandableAdapter adapter = (BribeliaExpandableAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name.equals(adapter.getChild(g, c).name)) {
                    // A child of a collapsed group has no flat list position, so the group is
                    // first expanded by clicking its own flat position.
                    if (!list.isGroupExpanded(g)) {
                        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The click carries the child's flat position and id with a freshly drawn row,
                    // which is what the list's child-click handling receives.
                    list.performItemClick(adapter.getChildView(g, c, false, null, list), flat, adapter.getChildId(g, c));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // An unknown name fails the test instead of passing silently.
        throw new AssertionError("no row " + name);
    }

    private static List<String> storedItems() {
        List<String> items = new ArrayList<>();
        // Each stored item prints its quantity as a double for the chosen servings, e.g. "1 Tomato
        // 1000.0".
        for (IngredientInShoppingList i : OfflineShoppingListProvider.getInstance().getIngredientsByGroupingTag(0, 1000)) {
            items.add(i.recipeId + " " + i.ingredient.name + " " + i.quantity + (i.status ? " done" : ""));
        }
        return items;
    }

    private static ShoppingTabFragment shoppingScreen(FragmentActivity activity) {
        return (ShoppingTabFragment) activity.getSupportFragmentManager().findFragmentByTag("fragments.ShoppingTabFragment");
    }

    /** The rows of the by-recipe tab as drawn: a recipe's name, or an item's "name quantity". */
    private static List<String> recipeRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView recipe = row.findViewById(R.id.item_recipe_name);
            // A row that has an item_recipe_name view is a recipe heading; any other row is an
            // item.
            rows.add(recipe != null ? recipe.getText().toString() : ((TextView) row.findViewById(R.id.item_ingredient_name)).getText()
                    + " " + ((TextView) row.findViewById(R.id.item_ingredient_portion)).getText());
        }
        return rows;
    }

    @Test
    public void basketAddsTheChosenServingsAndRemovesThem() throws Exception {
        login("anna@example.com", "anna123");
        FragmentActivity recipe = openRecipe(1);
        // servings 4 -> 5 on the Ingredients tab's picker
        recipeScreen(recipe).getTabPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView picker = recipe.findViewById(R.id.tvPortionsPicker);
        ((View) picker.getParent().getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ExtendedNumberPicker wheel = dialog.findViewById(R.id.numberPicker);
        shadowOf(Looper.getMainLooper()).idle();
        // A DPAD_DOWN key moves the wheel one step, from 4 to 5 servings; idling for a second lets
        // the scroll animation run before Save reads the value.
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        wheel.computeScroll(); // the frame that ends the wheel's scroll
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("5 порций", picker.getText().toString());

        tapBasket(recipe, R.string.text_toast_recipe_add_to_shopping_list);
        assertTrue(((CheckableIconTextView) recipe.findViewById(R.id.recipe_controller_shopping_list)).isChecked());
        // Quantities scale with servings: 5 of the recipe's 4 is a factor of 1.25, so Tomato 800
        // becomes 1000.0, Onion 1 becomes 1.25, Basil 10 becomes 12.5, and Salt stays 0.0.
        assertEquals(new HashSet<>(Arrays.asList("1 Tomato 1000.0", "1 Onion 1.25", "1 Garlic 2.5", "1 Olive oil 2.5", "1 Salt 0.0",
                "1 Basil 12.5")), new HashSet<>(storedItems()));

        tapBasket(recipe, R.string.text_toast_recipe_remove_from_shopping_list);
        assertFalse(((CheckableIconTextView) recipe.findViewById(R.id.recipe_controller_shopping_list)).isChecked());
        // A second tap removes every stored item of recipe 1.
        assertEquals(0, storedItems().size());
    }

    @Test
    public void byIngredientTabSumsItemsAndTicksThemOff() throws Exception {
        login("anna@example.com", "anna123");
        addToBasket(1);
        addToBasket(6);
        // Recipe 1 has Tomato 800 g and recipe 6 Tomato 300 g, so one row reads 1100 g; Garlic
        // 2+2, Olive oil 2+2 and Basil 10+10 add up the same way, while Onion belongs to recipe 1
        // alone.
        FragmentActivity shopping = openShopping();
        // groups in the order of the raw categories file, items of both recipes summed
        assertEquals(Arrays.asList("Овощи и фрукты: Garlic 4 pc", "Овощи и фрукты: Tomato 1100 g", "Овощи и фрукты: Onion 1 pc",
                "Бакалея: Olive oil 4 tbsp", "Бакалея: Spaghetti 200 g", "Специи: Basil 20 g", "Специи: Salt to taste"),
                ingredientRows(shopping));

        // Tapping a summed row ticks every stored item behind it, and no clear-the-list offer
        // appears while other items are still open.
        tapIngredient(shopping, "Tomato");
        assertTrue(ingredientRows(shopping).contains("Овощи и фрукты: ~Tomato 1100 g"));
        assertTrue(storedItems().containsAll(Arrays.asList("1 Tomato 800.0 done", "6 Tomato 300.0 done")));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // A second tap unticks both items and removes the strike-through.
        tapIngredient(shopping, "Tomato");
        assertTrue(ingredientRows(shopping).contains("Овощи и фрукты: Tomato 1100 g"));
        assertTrue(storedItems().containsAll(Arrays.asList("1 Tomato 800.0", "6 Tomato 300.0")));
    }

    @Test
    public void allItemsTickedOffOffersToClearTheList() throws Exception {
        login("anna@example.com", "anna123");
        addToBasket(20);
        FragmentActivity shopping = openShopping();
        // Recipe 20 has four items; ticking three leaves one open, so no dialog appears yet.
        for (String name : new String[] {"Rolled oats", "Milk", "Sugar"}) {
            tapIngredient(shopping, name);
        }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Ticking the last open item completes the list, and the offer to clear it appears.
        tapIngredient(shopping, "Cinnamon");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.text_dialog_shopping_clear_by_complete), shadowOf(offer).getMessage());
        // Accepting removes every item and drops recipe 20 from the list.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, storedItems().size());
        assertFalse(OfflineShoppingListProvider.getInstance().isRecipeInShoppingList(20));
    }

    @Test
    public void byRecipeTabListsEachRecipeWithItsItemsAndRemovesOneAfterConfirm() throws Exception {
        login("anna@example.com", "anna123");
        addToBasket(1);
        addToBasket(6);
        FragmentActivity shopping = openShopping();
        ShoppingTabFragment screen = shoppingScreen(shopping);
        screen.getTabPager().setCurrentItem(1);
        final ListView list = ((ShoppingRecipeListFragment) screen.getAdapter().getItem(1)).getListView();
        // Fourteen rows: each recipe's heading followed by its six items.
        waitUntil(() -> list.getAdapter().getCount() == 14);
        assertEquals(Arrays.asList("Tomato soup", "Tomato 800 g", "Onion 1 pc", "Garlic 2 pc", "Olive oil 2 tbsp", "Salt to taste", "Basil 10 g",
                "Spaghetti with tomatoes and basil", "Tomato 300 g", "Garlic 2 pc", "Spaghetti 200 g", "Olive oil 2 tbsp", "Salt to taste", "Basil 10 g"),
                recipeRows(list));

        // an item ticked here is ticked on the by-ingredient tab too
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storedItems().contains("1 Tomato 800.0 done"));
        waitUntil(() -> ingredientRows(shopping).contains("Овощи и фрукты: ~Tomato 800 g"));
        assertTrue(ingredientRows(shopping).contains("Овощи и фрукты: Tomato 300 g"));

        // a recipe opens its page
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 1);
        // Clicking the heading starts the recipe page with the recipe id in the fragment-arguments
        // bundle.
        Intent page = shadowOf(shopping).getNextStartedActivity();
        assertEquals(1, page.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS).getLong(RecipeTabFragment.EXTRA_RECIPE_ID));

        list.getAdapter().getView(0, null, list).findViewById(R.id.item_recipe_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.text_dialog_shopping_remove_recipe), shadowOf(confirm).getMessage());
        // The negative button keeps the recipe in the list.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(OfflineShoppingListProvider.getInstance().isRecipeInShoppingList(1));

        list.getAdapter().getView(0, null, list).findViewById(R.id.item_recipe_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, seven rows remain, recipe 6's heading and six items, and the
        // by-ingredient tab falls to six rows because Onion came only from recipe 1.
        waitUntil(() -> list.getAdapter().getCount() == 7);
        assertFalse(OfflineShoppingListProvider.getInstance().isRecipeInShoppingList(1));
        assertEquals("Spaghetti with tomatoes and basil", recipeRows(list).get(0));
        waitUntil(() -> ingredientRows(shopping).contains("Овощи и фрукты: Tomato 300 g"));
        assertEquals(6, ingredientRows(shopping).size());
    }

    @Test
    public void menuAddsOwnItemsSharesTheListAndClearsIt() throws Exception {
        login("anna@example.com", "anna123");
        addToBasket(20);
        FragmentActivity shopping = openShopping();

        // an own item: one left empty is refused, blank text disables the button
        shadowOf(shopping).clickMenuItem(R.id.menu_add_ingredient);
        // Pressing Add on the untouched dialog stores no own item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, OfflineShoppingListProvider.getInstance().getUserIngredients().size());

        shadowOf(shopping).clickMenuItem(R.id.menu_add_ingredient);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(add).getView();
        input.setText("  ");
        // Text of only spaces disables the Add button.
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("Bread");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Own items go under the "other" section with an empty quantity, hence the trailing space
        // in the expected row.
        assertTrue(ingredientRows(shopping).contains(app().getString(R.string.title_shopping_section_other) + ": Bread "));
        tapIngredient(shopping, "Bread");
        // Ticking the own item sets its stored status.
        assertTrue(OfflineShoppingListProvider.getInstance().getUserIngredients().get(0).status);

        shadowOf(shopping).clickMenuItem(R.id.menu_share_list);
        Intent share = shadowOf(shopping).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text marks open items "[ ]" and ticked ones "[x]", with the own item last.
        assertTrue(text, text.contains("[ ] Rolled oats 100 g\n") && text.contains("[ ] Cinnamon 1 teaspoon\n") && text.endsWith("[x] Bread\n"));

        shadowOf(shopping).clickMenuItem(R.id.menu_clear_all);
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.text_dialog_shopping_clear_by_user), shadowOf(clear).getMessage());
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, storedItems().size());
        // Clearing removes both the recipe items and the own items.
        assertEquals(0, OfflineShoppingListProvider.getInstance().getUserIngredients().size());
        assertTrue(ingredientRows(shopping).isEmpty());

        shadowOf(shopping).clickMenuItem(R.id.menu_share_list);
        // Sharing an empty list shows a toast and starts no activity.
        assertEquals(app().getString(R.string.text_toast_shopping_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(shopping).getNextStartedActivity());
    }

    @Test
    public void basketAndShoppingListNeedASignedInUser() throws Exception {
        FragmentActivity recipe = openRecipe(1);
        // With no user, the basket starts AuthorizationActivity and stores nothing.
        recipe.findViewById(R.id.recipe_controller_shopping_list).performClick();
        assertEquals(AuthorizationActivity.class.getName(), shadowOf(recipe).getNextStartedActivity().getComponent().getClassName());
        assertFalse(OfflineShoppingListProvider.getInstance().isRecipeInShoppingList(1));

        FragmentActivity shopping = Robolectric.buildActivity(DashboardActivity.class, DashboardActivity.getShoppingIntent(app())).setup().get();
        // The shopping screen finishes during setup when no one is signed in.
        assertTrue(shopping.isFinishing());
    }

    @Test
    public void basketFailsWithoutTheServerAndStaysEmpty() throws Exception {
        login("anna@example.com", "anna123");
        FragmentActivity recipe = openRecipe(1);
        // The server is stopped after the page has loaded, so only the basket request fails.
        server.stop();
        tapBasket(recipe, R.string.text_toast_recipe_add_to_shopping_list_failed);
        // A failed add leaves the basket unchecked and the list empty.
        assertFalse(((CheckableIconTextView) recipe.findViewById(R.id.recipe_controller_shopping_list)).isChecked());
        assertFalse(OfflineShoppingListProvider.getInstance().isRecipeInShoppingList(1));
    }

    /** The basket's checkable icon, built in code with no glyphs, toggles on a tap. */
    @Test
    public void checkableIconBuiltInCodeToggles() {
        CheckableIconTextView icon = new CheckableIconTextView(app());
        // A tap is enough to check the icon built in code, with no layout or glyphs.
        icon.performClick();
        assertTrue(icon.isChecked());
    }
}
