/*
 * Follows a cold start: the splash shows its fragment, finishes once it has started the next
 * screen, and that screen, built from the recorded intent, must fill its list with the stub
 * server's recipes.
 */
package ru.bribelia.eda;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.SplashscreenActivity;
import ru.bribelia.eda.app.fragments.SplashscreenFragment;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTest {

    @Test
    public void splashOpensTheRecipeCatalogue() throws Exception {
        final ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        assertTrue(splash.get().getSupportFragmentManager().findFragmentByTag(SplashscreenFragment.TAG).isVisible());
        waitUntil(() -> splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(FilterDashboardActivity.class.getName(), next.getComponent().getClassName());

        final ListView list = (ListView) Robolectric.buildActivity(FilterDashboardActivity.class, next).setup().get().findViewById(R.id.global_list);
        // A set adapter alone is not enough; the first row must also be a RecipeBase before its
        // name is compared.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItem(0) instanceof RecipeBase);
        assertEquals("Grilled chicken skewers", ((RecipeBase) list.getAdapter().getItem(0)).name);
    }
}
