/*
 * Checks the server API behaviour that the online jobs depend on, calling OnlineRecipeProvider and
 * OnlineIngredientInRecipeProvider directly with no UI. The tests cover session renewal through
 * the registry, paging by start and count against `maxCount`, text and tag search, and
 * recalculating ingredient quantities for a serving count. Each test reads `recipes`, which is set
 * in the @Before method, and the two `names` overloads turn name lists and result lists into sets
 * so that order does not matter.
 */
package ru.bribelia.eda;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.bribelia.android.global.GlobalRegistry;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.businesslayer.OnlineIngredientInRecipeProvider;
import ru.bribelia.eda.businesslayer.OnlineRecipeProvider;
import ru.bribelia.eda.businesslayer.filter.RecalculateIngretientsFilter;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The API rules the online jobs rest on, through the app's own providers and accessor against the stub server. */
public class OnlineProvidersTest extends AppTest {

    /**
     * The recipe provider, fetched again before each test.
     */
    private OnlineRecipeProvider recipes;

    /** The provider singleton keeps the accessor of the application it was made under: make it under this test's. */
    @Before
    public void provider() {
        recipes = OnlineRecipeProvider.getInstance();
    }

    @Test
    public void callWithoutSessionGetsOneAndIsRetried() throws Exception {
        GlobalRegistry registry = EdaApplication.getRegistry();
        // The registry holds "-1" before any call; the first request has to replace it.
        assertEquals("-1", registry.getSessionId());

        assertEquals(5, recipes.getList(0, 5).size());
        String session = registry.getSessionId();
        // A session the server issued is 40 lowercase hex characters; the id is passed as the
        // assertion message so a mismatch shows what came back.
        assertTrue(session, session.matches("[0-9a-f]{40}"));
        assertEquals(Long.valueOf(0), server.sessionUser(session)); // issued by the server, anonymous
        // Renewing the session also sets the registry's changed flag.
        assertTrue(registry.isSessionIdChanged());

        // A session the server does not know is renewed the same way.
        registry.setSessionId("0123456789abcdef0123456789abcdef01234567");
        // The well-formed id above is unknown to the server, so the call must still return 5
        // recipes under a new anonymous session.
        assertEquals(5, recipes.getList(0, 5).size());
        assertNotEquals(session, registry.getSessionId());
        assertEquals(Long.valueOf(0), server.sessionUser(registry.getSessionId()));
    }

    @Test
    public void pagesByStartAndCountUpToMaxCount() throws Exception {
        // 25 recipes in pages of 20: the first page holds 0–19 and the second holds the last 5
        // from start 20.
        ObjectList<RecipeBase> first = recipes.getList(0, 20);
        ObjectList<RecipeBase> last = recipes.getList(20, 20);
        assertEquals(Integer.valueOf(25), first.maxCount);
        assertEquals(Integer.valueOf(0), first.start);
        assertEquals(20, first.size());
        assertEquals(Integer.valueOf(20), last.start);
        assertEquals(5, last.size());
        Set<Long> ids = new HashSet<>();
        for (RecipeBase recipe : first) {
            ids.add(recipe.id);
        }
        for (RecipeBase recipe : last) {
            ids.add(recipe.id);
        }
        // 25 distinct ids across both pages mean the pages neither overlap nor skip anything.
        assertEquals(25, ids.size());
        // A start equal to maxCount (25) gives an empty list instead of an error.
        assertTrue(recipes.getList(25, 20).isEmpty());
    }

    @Test
    public void searchesByTextAndTags() throws Exception {
        // The search is case-insensitive, since "Soup" matches the lowercase "soup" in four names;
        // adding the "vegetarian" tag narrows the result to two.
        assertEquals(names("Chicken rice soup", "Mushroom cream soup", "Potato soup", "Tomato soup"),
                names(recipes.search("Soup", null, 0, 20)));
        assertEquals(names("Mushroom cream soup", "Tomato soup"), names(recipes.search("soup", "vegetarian", 0, 20)));
        // A term that matches nothing gives an empty list with maxCount 0, not null.
        ObjectList<RecipeBase> none = recipes.search("борщ", null, 0, 20);
        assertTrue(none.isEmpty());
        assertEquals(Integer.valueOf(0), none.maxCount);
    }

    @Test
    public void recalculatesIngredientsForTheServingsAsked() throws Exception {
        OnlineIngredientInRecipeProvider provider = OnlineIngredientInRecipeProvider.getInstance();
        // For recipe 1 at 2 servings, the first ingredient (301) comes to 400; the recipe's own 4
        // servings give 800, so each serving needs 200.
        IngredientInRecipe tomatoes = provider.recalculatePortions(new RecalculateIngretientsFilter(1, 2)).get(0);
        assertEquals(301, tomatoes.ingredientId);
        assertEquals(2, tomatoes.portionsCount);
        assertEquals(400, tomatoes.quantity, 0.001);
        assertFalse(tomatoes.measure.name.isEmpty());
        // No count sent: the recipe's own servings.
        tomatoes = provider.recalculatePortions(new RecalculateIngretientsFilter(1, 0)).get(0);
        assertEquals(4, tomatoes.portionsCount);
        assertEquals(800, tomatoes.quantity, 0.001);
        // The same ratio holds at 6 servings: 200 × 6 = 1200.
        assertEquals(1200, provider.recalculatePortions(new RecalculateIngretientsFilter(1, 6)).get(0).quantity, 0.001);
    }

    private static Set<String> names(String... names) {
        // Builds a set so that search results can be compared without regard to order.
        return new HashSet<>(Arrays.asList(names));
    }

    private static Set<String> names(ObjectList<RecipeBase> list) {
        // Collects each recipe's name; duplicates collapse into one entry.
        Set<String> names = new HashSet<>();
        for (RecipeBase recipe : list) {
            names.add(recipe.name);
        }
        return names;
    }
}
