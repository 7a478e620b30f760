/*
 * The static factories build intents that carry the list type and an optional ingredient, and
 * DashboardActivity reads them to host the list fragment. onCreate restores the query and tags
 * before the superclass recreates the fragments. For the catalogue type it then adds the search
 * field and the tag panel. The tag panel reports choices through addTag and removeTag, and the
 * keyboard reports a search through setQuery. Each change updates the stored state first and is
 * then sent to every registered IFilterListener. onSaveInstanceState writes the query, the tags
 * and the panel's visibility back.
 */
package ru.bribelia.eda.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.fragments.RecipeListFragment;
import ru.bribelia.eda.app.fragments.TagFilterFragment;
import ru.bribelia.eda.businesslayer.objects.IngredientBase;
import ru.bribelia.eda.businesslayer.objects.TagBase;
import ru.bribelia.eda.widget.FilterController;

/**
 * Recipe list screen: hosts RecipeListFragment and, for the recipe catalogue, a search field in the
 * action bar and the tag filter panel; changes of the filter are passed on to the listeners.
 */
public class FilterDashboardActivity extends DashboardActivity implements IFilterManager, FilterController.ITagFilterListener {

    /**
     * Implemented by the fragments that reload when the filter changes; tagsChanged receives the
     * same comma-joined string that getTags returns.
     */
    public interface IFilterListener {
        void tagsChanged(String tags);

        void queryChanged(String query);
    }

    /**
     * The type extra is a Serializable TagFilterFragment.Type; the ingredient extra, when present,
     * narrows the list and gives the screen its title.
     */
    public static final String EXTRA_TYPE = "app.FilterDashboardActivity_type";
    public static final String EXTRA_INGREDIENT = "app.FilterDashboardActivity_ingredient";
    private static final String STATE_QUERY = "app.FilterDashboardActivity_query";
    private static final String STATE_TAGS = "app.FilterDashboardActivity_tags";

    // Fragments register while super.onCreate restores them, so the list exists before onCreate runs.
    private final List<IFilterListener> mListeners = new ArrayList<>();
    /**
     * Short names of the chosen tags, in the order they were added and with no duplicates; on
     * recreation the saved list replaces this one.
     */
    private ArrayList<String> mTags = new ArrayList<>();
    /**
     * Null until the user submits a search or a saved query is restored.
     */
    private String mQuery;
    /**
     * Set only for the catalogue type; onCreateOptionsMenu, onBackPressed and onSaveInstanceState
     * check it for null, so the filter menu item exists only when the panel does.
     */
    private View mFilterWrapper;

    /**
     * The fragment gets an empty argument bundle and the screen gets the catalogue title; the type
     * decides later whether search and filter appear.
     */
    public static Intent getRecipeListIntent(Context context, TagFilterFragment.Type type) {
        Intent intent = new Intent(context, FilterDashboardActivity.class);

        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, RecipeListFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_TAG, RecipeListFragment.TAG);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, new Bundle());
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.caption_dashboard_recipes_all));
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    /**
     * Same intent as getRecipeListIntent, but the title is replaced by the ingredient's name and
     * the ingredient is attached for getIngredient to return.
     */
    public static Intent getRecipeListWithIngredientIntent(Context context, TagFilterFragment.Type type, IngredientBase ingredient) {
        Intent intent = getRecipeListIntent(context, type);

        intent.putExtra(EXTRA_TITLE, ingredient.name);
        intent.putExtra(EXTRA_INGREDIENT, ingredient);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so fragments restored there that call getQuery or getTags
        // see the saved values rather than null and an empty list.
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(STATE_QUERY);
            mTags = savedInstanceState.getStringArrayList(STATE_TAGS);
        }
        super.onCreate(savedInstanceState);

        // The ingredient list has no groups to filter by, so only the catalogue gets search and filter.
        if (getType() == TagFilterFragment.Type.RECIPE_LIST) {
            getActionBar().setCustomView(R.layout.view_search);
            getActionBar().setDisplayShowCustomEnabled(true);
            TextView query = (TextView) getActionBar().getCustomView().findViewById(R.id.filter_query);
            query.setText(mQuery);
            query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Each keyboard submit trims the text and passes it on, even when it has not
                    // changed; returning true marks the action as handled.
                    setQuery(view.getText().toString().trim());
                    return true;
                }
            });

            // The content layout is passed as parent only for layout parameters; the panel is then
            // attached by hand after the existing content.
            mFilterWrapper = getLayoutInflater().inflate(R.layout.view_filter, (ViewGroup) findViewById(R.id.content_layout), false);
            ((ViewGroup) findViewById(R.id.content_layout)).addView(mFilterWrapper);
            // Only a fresh start adds the tag fragment, with the current tags preselected; after
            // recreation the fragment manager brings it back, and only the panel's saved
            // visibility is reapplied.
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle();
                arguments.putSerializable(TagFilterFragment.EXTRA_TYPE, getType());
                arguments.putStringArrayList(TagFilterFragment.EXTRA_SELECTED_TAGS, mTags);
                setFragment(R.id.filter_wrapper, TagFilterFragment.newInstance(arguments), TagFilterFragment.TAG);
            } else {
                mFilterWrapper.setVisibility(savedInstanceState.getInt(TagFilterFragment.TAG));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY, mQuery);
        outState.putStringArrayList(STATE_TAGS, mTags);
        if (mFilterWrapper != null) {
            // Stored under the fragment's tag string, which onCreate reads back as the visibility
            // value.
            outState.putInt(TagFilterFragment.TAG, mFilterWrapper.getVisibility());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mFilterWrapper != null) {
            getMenuInflater().inflate(R.menu.filter, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            // Switches between VISIBLE and GONE; a panel that is INVISIBLE would become VISIBLE.
            mFilterWrapper.setVisibility(mFilterWrapper.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel and leaves the screen only on a second press.
        if (mFilterWrapper != null && mFilterWrapper.getVisibility() == View.VISIBLE) {
            mFilterWrapper.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void addFilterListener(IFilterListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeFilterListener(IFilterListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public IngredientBase getIngredient() {
        // Read from the intent each time, since fragments ask for it before onCreate has finished.
        return (IngredientBase) getIntent().getSerializableExtra(EXTRA_INGREDIENT);
    }

    @Override
    public String getQuery() {
        return mQuery;
    }

    @Override
    public String getTags() {
        // Joins short names with commas: ["soup", "vegan"] gives "soup,vegan", and no tags gives
        // an empty string.
        return TextUtils.join(",", mTags);
    }

    @Override
    public void addTag(ObjectBase tag, int color) {
        // The tag must be a TagBase and only its short name is kept; choosing a tag that is
        // already chosen adds no duplicate, but listeners are still notified.
        String shortName = ((TagBase) tag).shortName;
        if (!mTags.contains(shortName)) {
            mTags.add(shortName);
        }
        tagsChanged();
    }

    @Override
    public void removeTag(ObjectBase tag) {
        // Removes one entry by short name; listeners are notified even when the tag was not
        // chosen.
        mTags.remove(((TagBase) tag).shortName);
        tagsChanged();
    }

    private void tagsChanged() {
        for (IFilterListener listener : mListeners) {
            listener.tagsChanged(getTags());
        }
    }

    /**
     * The query is stored before listeners are notified, so a listener that calls getQuery sees
     * the new value.
     */
    private void setQuery(String query) {
        mQuery = query;
        for (IFilterListener listener : mListeners) {
            listener.queryChanged(query);
        }
    }

    /**
     * Null when the intent lacks the extra, and then onCreate sets up neither search nor filter.
     */
    private TagFilterFragment.Type getType() {
        return (TagFilterFragment.Type) getIntent().getSerializableExtra(EXTRA_TYPE);
    }
}
