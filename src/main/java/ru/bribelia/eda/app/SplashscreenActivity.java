/*
 * The splash fragment is added only on a fresh start, since after recreation the fragment manager
 * restores it. When the fragment reports completion through ILauncher, the catalogue opens and
 * this activity finishes, so Back does not return to the splash.
 */
package ru.bribelia.eda.app;

import android.os.Bundle;

import ru.bribelia.eda.app.fragments.SplashscreenFragment;
import ru.bribelia.eda.app.fragments.TagFilterFragment;

/**
 * Launcher: shows the splash screen, then opens the recipe catalogue.
 */
public class SplashscreenActivity extends EdaFragmentActivity implements SplashscreenFragment.ILauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            setFragment(android.R.id.content, SplashscreenFragment.newInstance(new Bundle()), SplashscreenFragment.TAG);
        }
    }

    @Override
    public void splashscreenIsCompleted() {
        startActivity(FilterDashboardActivity.getRecipeListIntent(this, TagFilterFragment.Type.RECIPE_LIST));
        finish();
    }
}
