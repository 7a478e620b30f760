package ru.bribelia.eda;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.SplashscreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTest {

    @Test
    public void splashOpensTheRecipeCatalogue() throws Exception {
        final ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        waitUntil(() -> splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(FilterDashboardActivity.class.getName(), next.getComponent().getClassName());
    }
}
