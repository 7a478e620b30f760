/*
 * Shows the shopping list grouped by recipe, each recipe row followed by its ingredient rows,
 * inside a parent shopping tab fragment. Loading waits until the parent reports its data as
 * loaded. DataLoader then merges the offline provider's recipes with the parent's ingredients into
 * one flat list, stores it in mData, and calls refreshData again, which now redraws the list or
 * shows the empty stub. Tapping a recipe opens its screen, and tapping an ingredient asks the
 * parent to switch its status. A recipe's remove button asks for confirmation, then removes the
 * recipe offline and makes the parent reset and refresh its data.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineQueryExecutor;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.businesslayer.OfflineShoppingListProvider;
import ru.bribelia.eda.businesslayer.objects.IngredientInShoppingList;
import ru.bribelia.eda.businesslayer.objects.OtherInShoppingList;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.widget.binders.RecipeViewBinder;
import ru.bribelia.eda.widget.binders.ShoppingIngredientViewBinder;

public class ShoppingRecipeListFragment extends EdaListFragment<ObjectBase> implements ShoppingTabFragment.ShoppingTab
{
    public static final String TAG = "fragments.ShoppingRecipeListFragment";

    /**
     * Set in onAttach from getParentFragment; the cast throws ClassCastException if the parent is
     * not a ShoppingTabFragment. refreshData, onItemClick and the loader all depend on it.
     */
    private ShoppingTabFragment mParent;
    /**
     * One loader per fragment. Its execute override keeps a second load from starting while one is
     * pending or after data is already loaded.
     */
    private final DataLoader    mLoader = new DataLoader();

    public static ShoppingRecipeListFragment newInstance(Bundle arguments)
    {
        ShoppingRecipeListFragment fragment = new ShoppingRecipeListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mParent = (ShoppingTabFragment) getParentFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // When the fragment is re-created with an existing adapter, the binders are not rebuilt;
        // the same adapter is set again so the list is bound to it.
        if (getAdapter() == null)
        {
            RecipeViewBinder recipeBinder = new RecipeViewBinder(getActivity(), R.layout.item_recipe_in_shopping_list);
            ShoppingIngredientViewBinder shoppingBinder = new ShoppingIngredientViewBinder(getActivity());
            RecipeShoppingListAdapter adapter = new RecipeShoppingListAdapter(recipeBinder, shoppingBinder);
            setAdapter(adapter);
        }
        else
        {
            setAdapter(getAdapter());
        }
    }

    @Override
    public void refreshData()
    {
        super.refreshData();
        try
        {
            // Three cases once the parent has loaded. maxCount null means nothing was loaded yet,
            // so a load starts. maxCount set with an empty list means the loaded list is empty, so
            // the stub shows. Otherwise the rows are redrawn. Trace: first call, maxCount null,
            // load starts; onSuccess sets maxCount to 4 and calls back here; the third branch
            // redraws.
            if (mParent.isDataLoaded())
            {
                if (mData.maxCount == null)
                {
                    firstStartLoadBegin();
                    mLoader.execute();
                }
                else if (mData.size() == 0)
                {
                    setNoDataStub();
                }
                else
                {
                    getAdapter().notifyDataSetChanged();
                    firstStartLoadComplete();
                }
            }
            else
            {
                // Only the loading state is shown; the load starts later, when
                // parentLoadingComplete calls refreshData again.
                firstStartLoadBegin();
            }
        }
        catch (Exception e)
        {
            // Any failure here, including one from mParent, is logged and not rethrown.
            ALog.e(TAG, "Error: " + e);
        }
    }

    @Override
    public void onDetach()
    {
        // Cancels any pending load before detaching, because loader callbacks call refreshData,
        // which uses the activity and mParent.
        mLoader.cancel();
        super.onDetach();
    }

    @Override
    public RecipeShoppingListAdapter getAdapter()
    {
        return (RecipeShoppingListAdapter) super.getAdapter();
    }

    @Override
    public void setNoDataStub()
    {
        // getString throws IllegalStateException when the fragment is not attached to an activity,
        // so a late call only prints the trace.
        try
        {
            setStub(getStub(), R.drawable.stub_no_data, getString(R.string.text_stub_shopping_no_data), null, null, false);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setErrorStub()
    {
        try
        {
            // Unlike the no-data stub, this stub has a retry button that runs mRefreshAction.
            setStub(getStub(), R.drawable.stub_common_error, getString(R.string.text_stub_shopping_error),
                    getString(R.string.global_stub_submit_error_default),
                    mRefreshAction, false);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int pos, long id)
    {
        // pos indexes mData directly, the same list the adapter reads, so rows and items line up
        // one to one.
        Object item = mData.get(pos);

        if (item instanceof RecipeFlat)
        {
            RecipeFlat recipe = (RecipeFlat) item;

            Intent intent = DashboardActivity.getRecipeIntent(getActivity(), recipe.id, true);
            // Started from the activity, not the fragment, so the activity receives the result
            // under REQUEST_CODE_CHANGED.
            getActivity().startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
        }
        else if (item instanceof IngredientInShoppingList)
        {
            IngredientInShoppingList ingredient = (IngredientInShoppingList) item;
            // The parent owns the status change and gets this tab as the caller. Items of any
            // other type are ignored.
            mParent.switchIngredientStatus(this, ingredient);
        }
    }

    @Override
    public void clearData()
    {
        mLoader.clear();
        // Emptying the list also resets maxCount (ObjectList.clear), so this refresh loads again.
        refreshData();
    }

    @Override
    public void invalidateData()
    {
        // Redraws rows from the current mData without reloading.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void resetData()
    {
        // Empties the list without refreshing, so the next refreshData starts a new load.
        mLoader.clear();
    }

    @Override
    public void parentLoadingComplete()
    {
        // Called by the parent when its loading finishes, so a refresh that waited on isDataLoaded
        // can now start the load.
        refreshData();
    }

    @Override
    public void changedData(ObjectBase ingredient)
    {
    }

    @Override
    public void addUserIngredient(OtherInShoppingList ingredient)
    {
    }

    //---------------------------------------------- Adapter classes --------------------------------------------------

    private class RecipeShoppingListAdapter extends BaseAdapter
    {
        /**
         * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1.
         */
        private static final int                   VIEW_TYPE_RECIPE     = 0;
        private static final int                   VIEW_TYPE_INGREDIENT = 1;
        private final RecipeViewBinder             mRecipeBinder;
        private final ShoppingIngredientViewBinder mIngredientBinder;
        /**
         * Maps each recipe row view to the click listener attached when it was created. A recycled
         * row then gets its existing listener rebound, not a second listener.
         */
        private final Map<View, RemoveListener>    mRemoveListeners     = new HashMap<View, RemoveListener> ();

        public RecipeShoppingListAdapter (RecipeViewBinder recipeBinder, ShoppingIngredientViewBinder shoppingBinder)
        {
            mRecipeBinder = recipeBinder;
            mIngredientBinder = shoppingBinder;
        }

        public int getCount()
        {
            return mData.size();
        }

        public Object getItem(int position)
        {
            return mData.get(position);
        }

        public long getItemId(int position)
        {
            return ((ObjectBase) getItem(position)).id;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;

            Object item = getItem(position);
            if (item instanceof RecipeFlat)
            {
                RecipeFlat recipe = (RecipeFlat) item;
                RemoveListener listener;

                // Because getItemViewType separates the two kinds, a recycled convertView here is
                // always a recipe row created below, so the map lookup finds its listener.
                if (convertView == null)
                {
                    convertView = mRecipeBinder.createView(parent);
                    listener = new RemoveListener();
                    convertView.findViewById(R.id.item_recipe_remove).setOnClickListener(listener);
                    mRemoveListeners.put(convertView, listener);
                }
                else
                {
                    listener = mRemoveListeners.get(convertView);
                }

                // Rebinds on every call, so the remove button acts on the recipe now shown in a
                // recycled row.
                listener.setData(recipe);

                mRecipeBinder.fillView(parent, convertView, recipe);
                view = convertView;
            }
            else if (item instanceof IngredientInShoppingList)
            {
                if (convertView == null)
                    convertView = mIngredientBinder.createView(parent);

                // Ingredient rows need no per-row listener; taps reach onItemClick.
                mIngredientBinder.fillView(parent, convertView, (IngredientInShoppingList) item);
                view = convertView;
            }

            return view;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            Object item = getItem(position);
            if (item instanceof RecipeFlat)
                return VIEW_TYPE_RECIPE;
            else if (item instanceof IngredientInShoppingList)
                return VIEW_TYPE_INGREDIENT;
            else
                throw new IllegalStateException("Can not handle item of type " + item.getClass().getCanonicalName() + " at position " + position);
        }
    }

    //---------------------------------------------- Listener classes -------------------------------------------------

    private class RemoveListener implements View.OnClickListener
    {
        /**
         * The recipe currently shown in the row this listener is attached to; replaced on each
         * getView.
         */
        private RecipeFlat mRecipe;

        @Override
        public void onClick(View v)
        {
            showRemoveDialog(mRecipe);
        }

        public void setData(RecipeFlat recipe)
        {
            mRecipe = recipe;
        }
    }

    private void showRemoveDialog(final RecipeFlat recipe)
    {
        // Sends three analytics events: start on open, then confirm or cancel by button.
        // Dismissing the dialog without a button sends no second event.
        AnalyticsEdaHelper.sendUGCEvent("Clear shopping list", "StartByRecipeView");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:

                    AnalyticsEdaHelper.sendUGCEvent("Clear shopping list", "ConfirmByRecipeView");

                    // The adapter is not changed directly. On success the parent resets and
                    // refreshes, and that flows back into this tab's data. On failure only a toast
                    // is shown.
                    if (OfflineShoppingListProvider.getInstance().removeRecipe(recipe.id))
                    {
                        mParent.resetData();
                        mParent.refreshData();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.text_toast_shopping_remove_recipe_fail, Toast.LENGTH_LONG)
                             .show();
                    }

                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    AnalyticsEdaHelper.sendUGCEvent("Clear shopping list", "CancelByRecipeView");

                    break;
                }
            }
        };

        new AlertDialog.Builder(getActivity()).setTitle(null)
                                              .setMessage(R.string.text_dialog_shopping_remove_recipe)
                                              .setPositiveButton(R.string.caption_dialog_shopping_remove, listener)
                                              .setNegativeButton(R.string.caption_dialog_shopping_cancel, listener)
                                              .create()
                                              .show();
    }

    //---------------------------------------------- Loader classes --------------------------------------------------

    private class DataLoader extends EdaListFragment<ObjectBase>.AppendLoader
    {
        @Override
        public void onSuccess(RequestResult<?> requestResult, Object result)
        {
            super.onSuccess(requestResult, result);
            // Replaces the whole list rather than appending to it.
            mData.clear();
            mData.addAll((Collection<? extends ObjectBase>) result);
            // Marks the data as loaded, so the following refreshData redraws instead of loading
            // again. Example: 2 recipes with 3 matching ingredients give maxCount 5; no recipes
            // give 0, and refreshData shows the no-data stub.
            mData.maxCount = mData.size();
            refreshData();
        }

        @Override
        public Future<?> createAndStartTask()
        {
            OnlineQueryExecutor.QueryRunnable<ObjectList<ObjectBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<ObjectBase>>(this)
            {
                @Override
                protected ObjectList<ObjectBase> execute() throws Exception
                {
                    // Reads every recipe, from index 0 with Integer.MAX_VALUE as the count.
                    // Ingredients come from the parent, which must already have loaded them.
                    ObjectList<RecipeFlat> recipes = OfflineShoppingListProvider.getInstance()
                            .getRecipes(0, Integer.MAX_VALUE);
                    ObjectList<IngredientInShoppingList> ingredients = mParent.getIngredients();

                    ObjectList<ObjectBase> data = new ObjectList<ObjectBase>();
                    // Builds the grouped order by checking all ingredients for each recipe.
                    // Example: recipes A (id 1) and B (id 2) with ingredients x (recipeId 2), y
                    // (1) and z (1) give [A, y, z, B, x]. Ingredients whose recipeId matches no
                    // recipe are left out.
                    for (RecipeFlat recipe : recipes)
                    {
                        data.add(recipe);
                        for (IngredientInShoppingList iisl : ingredients)
                        {
                            if (iisl.recipeId == recipe.id)
                                data.add(iisl);
                        }
                    }

                    return data;
                }
            };

            // Runs the query on the offline executor's queue; the returned Future is the loader's
            // task.
            return OfflineQueryExecutor.getInstance().executeQueryInQueue(runnable);
        }

        @Override
        public void execute()
        {
            // Starts only when nothing is loaded and no earlier task is still running, so repeated
            // refreshData calls start at most one load.
            if (mData.maxCount == null && (task == null || task.isDone()))
                super.execute();
        }

        /**
         * Empties the list; ObjectList.clear resets maxCount with it.
         */
        public void clear()
        {
            mData.clear();
        }
    }
}
