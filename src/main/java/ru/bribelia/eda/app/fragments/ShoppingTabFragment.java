/*
 * Hosts a two-tab shopping list (by ingredients and by recipes) and owns the data both tabs show.
 * A retained DataLoader fills two in-memory lists from OfflineShoppingListProvider on a background
 * task, and the child tabs read those same lists through getIngredients and getUserIngredients.
 * refreshData starts the load while the loader is not loaded; on success completeDataLoading
 * notifies each tab and calls refreshData again, which then only completes the first-start state.
 * Toggling, adding and clearing write through to the provider and the in-memory lists, and then
 * each child tab is notified through the ShoppingTab interface. The options menu drives clearing,
 * sharing and adding a custom item, and the selected tab index is kept in mPosition and in the
 * arguments.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.viewpagerindicator.PageIndicator;

import java.util.List;
import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.SimpleQueryLoader;
import ru.bribelia.android.global.fragment.BribeliaTabFragment;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.businesslayer.OfflineShoppingListProvider;
import ru.bribelia.eda.businesslayer.objects.IngredientInShoppingList;
import ru.bribelia.eda.businesslayer.objects.OtherInShoppingList;
import ru.bribelia.eda.businesslayer.objects.UserFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.helper.ShareHelper;

public class ShoppingTabFragment extends EdaTabFragment<UserFlat> {
    public final static String TAG = "fragments.ShoppingTabFragment";

    /**
     * номер страницы для отображения
     */
    public final static String EXTRA_CURRENT_PAGE_POSITION = TAG + "_pagePosition";

    /**
     * args may carry EXTRA_CURRENT_PAGE_POSITION to choose the starting tab; without it the first
     * tab opens.
     */
    public final static ShoppingTabFragment newInstance(Bundle args) {
        final ShoppingTabFragment fragment = new ShoppingTabFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Index of the selected tab: read in initializeFieldsAndData, written to the saved state, and
     * updated on every page change.
     */
    private int mPosition;

    protected final DataLoader mLoader = new DataLoader();

    @Override
    protected void initializeFieldsAndData(Bundle extras, boolean isSavedState) {
        super.initializeFieldsAndData(extras, isSavedState);

        // A missing key gives 0, the ingredients tab, which is the first tab added to the adapter.
        mPosition = extras.getInt(EXTRA_CURRENT_PAGE_POSITION, 0);

        setHasOptionsMenu(true);
        // The instance, with mLoader and its lists, is kept across activity recreation, so
        // refreshData can find the data already loaded and skip a new query.
        setRetainInstance(true);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);

        outState.putInt(EXTRA_CURRENT_PAGE_POSITION, mPosition);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.shopping, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the default branch hands the item to the superclass; the three shopping items are
        // consumed here, while the analytics event below is sent for every item, those included.
        boolean result = true;

        AnalyticsEdaHelper.sendUIEvent("OpenShopListOptions");

        switch (item.getItemId()) {
            case R.id.menu_clear_all: {
                AnalyticsEdaHelper.sendUGCEvent("Clear shopping list");
                // true picks the wording for a clear the user asked for; checkAndClear passes
                // false to get the completion wording.
                showClearDialog(true);
                break;
            }
            case R.id.menu_share_list: {
                AnalyticsEdaHelper.sendUGCEvent("SendShopList");
                share();
                break;
            }
            case R.id.menu_add_ingredient: {
                AnalyticsEdaHelper.sendUGCEvent("OpenAddIngredient");
                showAddDialog();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setIndicator((PageIndicator) View.inflate(getActivity(), R.layout.view_indicator, null));

        // BribeliaTabFragment drops the adapter of an earlier view, so each view builds a new one
        // with its two tabs.
        BribeliaTabFragment.TabFragmentAdapter adapter = new BribeliaTabFragment.TabFragmentAdapter(getActivity(), getChildFragmentManager());
        // Tab order matters: index 0 holds the ingredient tab and index 1 the recipe tab, matching
        // mPosition. Both classes must implement ShoppingTab, since every loop over the adapter
        // casts its items to it.
        adapter.addTab(getString(R.string.title_shopping_tab_ingredients), 0, ShoppingIngredientListFragment.class, new Bundle());
        adapter.addTab(getString(R.string.title_shopping_tab_recipes), 0, ShoppingRecipeListFragment.class, new Bundle());

        setAdapter(adapter);

        // переключение позиции
        getTabPager().setCurrentItem(mPosition);
        getIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                //не используется
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                //не используется
            }

            @Override
            public void onPageSelected(int pos) {
                // The position is kept both in the field and in the arguments, so a fragment
                // rebuilt from its arguments opens on the same tab.
                mPosition = pos;

                // The fragment is used only to pick the analytics screen name; any other fragment
                // type sends nothing.
                final Fragment fragment = getAdapter().getItem(pos);
                if (fragment instanceof ShoppingIngredientListFragment) {
                    AnalyticsEdaHelper.sendScreenName("shopping_list/by_ingredients");
                } else if (fragment instanceof ShoppingRecipeListFragment) {
                    AnalyticsEdaHelper.sendScreenName("shopping_list/by_recipes");
                }

                getArguments().putInt(EXTRA_CURRENT_PAGE_POSITION, mPosition);
            }
        });
    }

    @Override
    public void refreshData() {
        super.refreshData();

        if (EdaApplication.getRegistry().getCurrentUserId() == 0) {
            // вызвалось получение данных, а пользователь отсутствует - закрываем активити
            getActivity().finish();
        } else {
            // Second pass of the load cycle: onSuccess, then completeDataLoading, then refreshData
            // arrives here once isLoaded reports true.
            if (mLoader.isLoaded()) {
                firstStartLoadComplete();
            } else {
                firstStartLoadBegin();
                // Starts the task built in DataLoader.createAndStartTask; the result comes back
                // through DataLoader.onSuccess.
                mLoader.execute();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BribeliaFragmentActivity.REQUEST_CODE_CHANGED: {
                if (resultCode == Activity.RESULT_OK) {
                    // Passes RESULT_OK on to whatever started the host activity, then drops the
                    // cached lists and the data of every tab.
                    getActivity().setResult(Activity.RESULT_OK);

                    resetData();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    public boolean isDataLoaded() {
        return mLoader.isLoaded();
    }

    /**
     * Returns the loader's own list object, so the tabs, this fragment and the loader all work on
     * the same instance.
     */
    public ObjectList<IngredientInShoppingList> getIngredients() {
        return mLoader.ingredients;
    }

    public ObjectList<OtherInShoppingList> getUserIngredients() {
        return mLoader.userIngredients;
    }

    /**
     * Batch toggle: each item is flipped and stored in turn, then every tab is invalidated once;
     * unlike the single-item form, no tab receives changedData. The completion check in
     * switchHandle runs after each successful item, so the clear dialog can appear before the
     * batch ends.
     */
    public void switchIngredientStatus(final ShoppingTab tab, final List<ObjectBase> items) {
        for (final ObjectBase item : items) {
            switchHandle(tab, item);
        }

        for (int i = 0; i < getAdapter().getCount(); i++) {
            // getItem may return null, which is skipped; the cast assumes every tab implements
            // ShoppingTab.
            ShoppingTab tmp = (ShoppingTab) getAdapter().getItem(i);
            if (tmp != null) tmp.invalidateData();
        }
    }

    /**
     * tab is the one that started the toggle; every other tab gets changedData(item) to sync its
     * own copy, and all tabs, including the source, are invalidated.
     */
    public void switchIngredientStatus(final ShoppingTab tab, final ObjectBase item) {
        switchHandle(tab, item);

        for (int i = 0; i < getAdapter().getCount(); i++) {
            ShoppingTab tmp = (ShoppingTab) getAdapter().getItem(i);
            if (tmp != null) {
                if (tab != tmp) tmp.changedData(item);
                tmp.invalidateData();
            }
        }
    }

    /**
     * Flips status in memory first, then stores it; if the provider reports failure the flip is
     * undone, so memory matches storage. Example: an item with status false becomes true, update
     * returns false, it is set back to false and no completion check runs. An item of neither type
     * changes nothing.
     */
    private void switchHandle(final ShoppingTab tab, final ObjectBase item) {
        boolean isUpdated = false;

        if (item instanceof IngredientInShoppingList) {
            final IngredientInShoppingList ingredient = (IngredientInShoppingList) item;
            ingredient.status = !ingredient.status;

            isUpdated = OfflineShoppingListProvider.getInstance().update(ingredient);
            if (!isUpdated) ingredient.status = !ingredient.status;
        }

        if (item instanceof OtherInShoppingList) {
            final OtherInShoppingList ingredient = (OtherInShoppingList) item;
            ingredient.status = !ingredient.status;

            isUpdated = OfflineShoppingListProvider.getInstance().updateUserIngredient(ingredient);
            if (!isUpdated) ingredient.status = !ingredient.status;
        }

        if (isUpdated) checkAndClear();
    }

    /**
     * Empties both loader lists and tells each tab to drop its data; no new load is started here.
     */
    public void resetData() {
        mLoader.clear();

        for (int i = 0; i < getAdapter().getCount(); i++) {
            final ShoppingTab tab = (ShoppingTab) getAdapter().getItem(i);
            if (tab != null) tab.clearData();
        }
    }

    /**
     * Offers to clear the list when every item in both lists has status true. The second loop is
     * skipped once an ingredient with false status is found. Example: three ingredients set to
     * true and one custom item set to false leave flag false, so no dialog; with both lists empty,
     * neither loop runs and the dialog still shows.
     */
    private void checkAndClear() {
        boolean flag = true;

        for (final IngredientInShoppingList tmp : getIngredients()) {
            if (!tmp.status) {
                flag = false;
                break;
            }
        }

        if (flag) {
            for (final OtherInShoppingList tmp : getUserIngredients()) {
                if (!tmp.status) {
                    flag = false;
                    break;
                }
            }
        }

        if (flag) showClearDialog(false);
    }

    private void showClearDialog(final boolean manual) {
        // One listener serves both buttons; only the positive one acts, wiping storage, lists and
        // tabs through clear().
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        clear();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //отмена
                        break;

                    default:
                        //DO NOTHING
                        break;
                }
            }
        };

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(null).setMessage(manual ? R.string.text_dialog_shopping_clear_by_user : R.string.text_dialog_shopping_clear_by_complete)
                .setPositiveButton(R.string.caption_dialog_shopping_clear, clickListener).setNegativeButton(R.string.caption_dialog_shopping_cancel, clickListener).create();
        dialog.show();
    }

    private void showAddDialog() {
        // The input is created in code and set as the dialog view; the listeners below capture it
        // and the dialog as finals.
        final EditText ingredientInput = new EditText(getActivity());
        ingredientInput.setInputType(InputType.TYPE_CLASS_TEXT);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final String ingredient = ingredientInput.getText().toString();
                        // The Add button is only enabled or disabled from the listeners below, so
                        // this check covers a submit made before either has fired. Text of spaces
                        // only still passes here, because the length is not trimmed.
                        if (ingredient.length() > 0) {
                            AnalyticsEdaHelper.sendUGCEvent("AddIngred", ingredient);
                            addIngredient(ingredient);
                        }

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        //отмена
                        AnalyticsEdaHelper.sendUGCEvent("CancelAddIngred");

                        break;
                    }

                    default: {
                        //DO NOTHING
                        break;
                    }
                }
            }
        };

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(null).setMessage(R.string.text_dialog_shopping_add_ingredient).setView(ingredientInput)
                .setPositiveButton(R.string.caption_dialog_shopping_add, clickListener).setNegativeButton(R.string.caption_dialog_shopping_cancel, clickListener).create();
        // Re-evaluates the Add button after every edit through checkSubmitEnabled.
        ingredientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Событие не используется
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Событие не используется
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkSubmitEnabled(dialog.getButton(DialogInterface.BUTTON_POSITIVE), ingredientInput.getText().toString());
            }
        });

        // Also re-checks when focus enters or leaves the field, so the button state can update
        // without an edit.
        ingredientInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                checkSubmitEnabled(dialog.getButton(DialogInterface.BUTTON_POSITIVE), ingredientInput.getText().toString());
            }
        });

        dialog.show();
    }

    /**
     * Takes a fresh local id from the provider, stores the new item, appends it to the in-memory
     * list and hands it to each tab, so the tabs show it without a reload.
     */
    private void addIngredient(final String name) {
        long ingredientId = OfflineShoppingListProvider.getInstance().getUserIngredientNewLocalId();
        OtherInShoppingList ingredient = new OtherInShoppingList(ingredientId, name);
        OfflineShoppingListProvider.getInstance().addUserIngredient(ingredient);
        getUserIngredients().add(ingredient);

        for (int i = 0; i < getAdapter().getCount(); i++) {
            final ShoppingTab tab = (ShoppingTab) getAdapter().getItem(i);
            if (tab != null) tab.addUserIngredient(ingredient);
        }
    }

    /**
     * Clears storage first, then both lists, then each tab. maxCount is set to a non-null 0, so
     * isLoaded, which compares maxCount with null, stays true and refreshData completes with the
     * empty list instead of starting a new load.
     */
    private void clear() {
        OfflineShoppingListProvider.getInstance().clearAll();
        getIngredients().clear();
        getIngredients().maxCount = 0;
        getUserIngredients().clear();
        getUserIngredients().maxCount = 0;

        for (int i = 0; i < getAdapter().getCount(); i++) {
            final ShoppingTab tab = (ShoppingTab) getAdapter().getItem(i);
            if (tab != null) tab.clearData();
        }
    }

    /**
     * Shares only when the data is loaded and at least one list has items; otherwise a toast names
     * the case, with separate texts for not loaded and empty.
     */
    private void share() {
        if (mLoader.isLoaded()) {
            if (getIngredients().size() == 0 && getUserIngredients().size() == 0) {
                Toast.makeText(getActivity(), R.string.text_toast_shopping_empty, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = ShareHelper.createShareShoppingIntent(getActivity(), getIngredients(), getUserIngredients());
                startActivity(intent);
            }
        } else {
            Toast.makeText(getActivity(), R.string.text_toast_shopping_not_loaded, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on loader success: tells each tab the parent data is ready, then calls refreshData,
     * which finds the loader loaded and completes the first-start state. The per-tab try/catch
     * logs a failing tab so the other tabs and the refresh still run.
     */
    private void completeDataLoading() {
        for (int i = 0; i < getAdapter().getCount(); i++) {
            try {
                final ShoppingTab tab = (ShoppingTab) getAdapter().getItem(i);
                if (tab != null) tab.parentLoadingComplete();
            } catch (Exception e) {
                ALog.e(TAG, "Error: " + e);
            }
        }

        refreshData();
    }

    private void checkSubmitEnabled(final View button, final String text) {
        // Enabled state follows the trimmed text: "  " trims to length 0 and disables the button,
        // " eggs" enables it.
        ViewHelper.setBlockEnabled(button, text.trim().length() > 0);
    }

    /**
     * Loads both lists on the provider's executor and reports back through the SimpleQueryLoader
     * callbacks; its two lists are the ones the fragment exposes to the tabs.
     */
    private class DataLoader extends SimpleQueryLoader {
        /**
         * Filled on a background task and read from the UI thread.
         */
        public volatile ObjectList<IngredientInShoppingList> ingredients = new ObjectList<IngredientInShoppingList>();
        public volatile ObjectList<OtherInShoppingList> userIngredients = new ObjectList<OtherInShoppingList>();

        @Override
        public void onSuccess(RequestResult<?> result, Object data) {
            super.onSuccess(result, data);

            completeDataLoading();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Future<?> createAndStartTask() {
            OnlineQueryExecutor.QueryRunnable<Void> runnable = new OnlineQueryExecutor.QueryRunnable<Void>(this) {
                @Override
                protected Void execute() throws Exception {
                    // Each list is cleared and refilled under its own lock, so a reload replaces
                    // earlier contents instead of appending to them.
                    synchronized (ingredients) {
                        ingredients.clear();
                        ingredients.addAll(OfflineShoppingListProvider.getInstance().getIngredientsByGroupingTag(0, Integer.MAX_VALUE));
                    }

                    synchronized (userIngredients) {
                        userIngredients.clear();
                        userIngredients.addAll(OfflineShoppingListProvider.getInstance().getUserIngredients());
                    }

                    return null;
                }
            };

            // The task runs on the provider's executor, and the Future returned to the loader
            // comes from there.
            return OfflineShoppingListProvider.getInstance().executeQuery(runnable);
        }

        /**
         * Reads only the ingredient list's maxCount: loaded means that value is non-null. The
         * fragment's clear() sets it to 0, which still counts as loaded.
         */
        public boolean isLoaded() {
            return ingredients.maxCount != null && ingredients.maxCount != null;
        }

        /**
         * Clears both lists; ObjectList.clear resets their maxCount too.
         */
        public void clear() {
            if (ingredients != null) ingredients.clear();
            if (userIngredients != null) userIngredients.clear();
        }
    }

    /**
     * Callbacks every child tab must implement; the fragment calls them after a load, an addition,
     * a toggle or a clear, and changedData goes only to tabs other than the one that made the
     * change.
     */
    public interface ShoppingTab {
        public void parentLoadingComplete();

        public void addUserIngredient(OtherInShoppingList ingredient);

        public void invalidateData();

        public void changedData(ObjectBase item);

        public void clearData();

        public void resetData();
    }
}
