/*
 * Shows a recipe's ingredient list with a portion picker row above it. The arguments supply the
 * recipe id, the allowed portion counts, the current count and the ingredient data, and the same
 * keys are written back when state is saved. Tapping the picker opens a dialog over the portion
 * labels. Its Save button goes through the shared click listener to reloadData, which stores the
 * chosen count, notifies the parent fragment and calls loadPortions. loadPortions fetches
 * recalculated ingredients from RecipeInteractor through an Rx subscriber, replaces mData with
 * them and fills in names by matching ids.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.businesslayer.RecipeInteractor;
import ru.bribelia.eda.businesslayer.domain.IngredientVO;
import ru.bribelia.eda.businesslayer.filter.RecalculateIngretientsFilter;
import ru.bribelia.eda.businesslayer.objects.IngredientFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.utils.ExtendedNumberPicker;
import ru.bribelia.eda.utils.FontsHolder;
import ru.bribelia.eda.widget.binders.RecipeIngredientViewBinder;

import rx.Subscriber;

public class RecipeIngredientListFragment extends EdaListFragment<IngredientVO> {
    public static final String TAG = "fragments.RecipeIngredientListFragment";

    /**
     * Argument and saved-state keys, each prefixed with TAG; saveFieldsAndData writes the keys
     * that initializeFieldsAndData reads, so a restored instance is rebuilt the same way as a new
     * one.
     */
    public static final String EXTRA_IS_ONLINE = TAG + "_isOnline";
    public static final String EXTRA_RECIPE_ID = TAG + "_recipeId";
    public static final String EXTRA_PORTIONS = TAG + "_portions";
    public static final String EXTRA_PORTIONS_COUNT = TAG + "_portionsCount";
    public static final String EXTRA_INGREDIENTS = TAG + "_ingredients";
    public static final String EXTRA_RECIPE_NAME = TAG + "_recipeName";

    private TextView tvPortionsPicker;

    private boolean mIsOnline;
    private long mRecipeId;
    /**
     * Allowed portion counts; mPortionsList holds one label per entry at the same index, so one
     * picker position indexes both.
     */
    private int[] mPortions;
    private List<String> mPortionsList;
    /**
     * Current portion count; loadPortions sends no request while it is 0.
     */
    private int mPortionsCount;
    private String mRecipeName;
    /**
     * Ingredient data from the arguments, used only to copy names and description flags into
     * recalculated items with a matching id.
     */
    private final ArrayList<IngredientFlat> mIngredients = new ArrayList<IngredientFlat>();
    /**
     * Picker index chosen in the open dialog, or -1 while the picker has not been moved since the
     * dialog opened.
     */
    private int mPortionsSelectedPosition;

    /**
     * One listener shared by the top picker row and the dialog's Save button, which it tells apart
     * by their view tags.
     */
    private ItemClickListener mItemClickListener = new ItemClickListener();
    private RecipeInteractor recipeInteractor;

    /**
     * Returns a new RecipeIngredientListFragment with args attached.
     */
    public static RecipeIngredientListFragment newInstance(Bundle args) {
        final RecipeIngredientListFragment f = new RecipeIngredientListFragment();
        f.setArguments(args);
        return f;
    }

    public static interface IRecipeFragmentEventListener {
        void onPortionCountChanged(int portions);
    }

    /**
     * Parent fragment told about portion changes; stays null when there is no parent fragment.
     */
    private IRecipeFragmentEventListener mRecipeEventListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        recipeInteractor = RecipeInteractor.getInstance();
        try {
            // A failed cast is only logged, leaving the listener null so portion changes go
            // unreported.
            mRecipeEventListener = (IRecipeFragmentEventListener) getParentFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initializeFieldsAndData(Bundle args, boolean firstCreating) {
        super.initializeFieldsAndData(args, firstCreating);

        // Online defaults to true when absent; a missing id or count reads as 0, which makes
        // loadPortions skip its request.
        mIsOnline = args.getBoolean(EXTRA_IS_ONLINE, true);
        mRecipeId = args.getLong(EXTRA_RECIPE_ID);
        mPortions = args.getIntArray(EXTRA_PORTIONS);
        mPortionsCount = args.getInt(EXTRA_PORTIONS_COUNT);
        mRecipeName = args.getString(EXTRA_RECIPE_NAME);
        // The arguments must carry this collection, since addAll throws NullPointerException on
        // null; it is appended to the final list rather than replacing it.
        Collection<IngredientFlat> x = (Collection<IngredientFlat>) args.getSerializable(EXTRA_INGREDIENTS);
        mIngredients.addAll(x);

    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        outState.putBoolean(EXTRA_IS_ONLINE, mIsOnline);
        outState.putLong(EXTRA_RECIPE_ID, mRecipeId);
        outState.putIntArray(EXTRA_PORTIONS, mPortions);
        outState.putInt(EXTRA_PORTIONS_COUNT, mPortionsCount);
        outState.putSerializable(EXTRA_INGREDIENTS, mIngredients);
        outState.putString(EXTRA_RECIPE_NAME, mRecipeName);
    }

    @Override
    protected void onAttachStub(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        inflater.inflate(R.layout.layout_stub_small, parent, true);
    }

    /**
     * Runs on Save and applies the choice only if the picker was moved and now differs from the
     * current count. With mPortions {2,4,6}, count 4 and position 2, the count becomes 6, label 2
     * is shown, the parent is told and ingredients reload.
     */
    private void reloadData(Object obj) {
        if ((mPortionsSelectedPosition != -1) && (mPortions[mPortionsSelectedPosition] != mPortionsCount)) {
            mPortionsCount = mPortions[mPortionsSelectedPosition];
            tvPortionsPicker.setText(mPortionsList.get(getCurrentItem(mPortionsCount)));
            if (mRecipeEventListener != null) {
                mRecipeEventListener.onPortionCountChanged(mPortionsCount);
            }
            loadPortions();
        }
        if ((obj != null) && (obj instanceof WeakReference)) {
            @SuppressWarnings("unchecked") WeakReference<AlertDialog> dlg = (WeakReference<AlertDialog>) obj;
            dlg.get().dismiss();
        }
    }

    /**
     * Builds the picker dialog from mPortionsList, preselects the current count and puts the
     * dialog reference on the Save button so reloadData can dismiss it.
     */
    private void showPortionsPickerDialog() {
        // Reset so that pressing Save without moving the picker changes nothing.
        mPortionsSelectedPosition = -1;
        final View contentView = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_item_picker, null);
        ((TextView) contentView.findViewById(R.id.tvTitle)).setTypeface(FontsHolder.get(5));
        ((TextView) contentView.findViewById(R.id.tvSave)).setTypeface(FontsHolder.get(4));
        ExtendedNumberPicker np = ((ExtendedNumberPicker) contentView.findViewById(R.id.numberPicker));
        // Picker values are indices 0 to size-1 into mPortionsList, displayed as the label strings
        // instead of numbers.
        np.setMaxValue(mPortionsList.size() - 1);
        np.setMinValue(0);
        np.setDisplayedValues((String[]) mPortionsList.toArray(new String[mPortionsList.size()]));
        np.setFocusable(true);
        np.setFocusableInTouchMode(false);
        // Blocking descendant focus keeps the picker's child views from taking focus.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        np.setValue(getCurrentItem(mPortionsCount));
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int last, int current) {
                // Only records the position; nothing is applied until Save is pressed.
                mPortionsSelectedPosition = current;
            }
        });
        final AlertDialog m_Dialog = new AlertDialog.Builder(getActivity()).setView(contentView).create();
        // The Save button's tag holds the dialog only through this weak reference.
        WeakReference<AlertDialog> ref = new WeakReference<AlertDialog>(m_Dialog);
        TextView tvSave = ((TextView) contentView.findViewById(R.id.tvSave));
        tvSave.setTag(new TagContainer(R.id.tvSave, ref));
        tvSave.setOnClickListener(mItemClickListener);
        m_Dialog.show();
    }

    /**
     * Linear search for a count's index in mPortions; an unknown count falls back to 0, so with
     * {2,4,6} and 5 the first label is shown.
     */
    private int getCurrentItem(int currentValue) {
        for (int i = 0; i < mPortions.length; i++) {
            if (mPortions[i] == currentValue) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inflates the picker row into the top holder; its Integer tag routes clicks to the picker
        // branch of ItemClickListener.
        View item = View.inflate(getActivity(), R.layout.view_item_picker, getTopHolder());
        tvPortionsPicker = ((TextView) getTopHolder().findViewById(R.id.tvPortionsPicker));
        item.setTag(Integer.valueOf(R.id.tvPortionsPicker));
        item.setOnClickListener(mItemClickListener);
        mPortionsList = new ArrayList<String>();

        // One label per allowed count, built from a format pattern with the number and the form
        // from R.array.portions that StringHelper.formatRussianNumeral returns for it.
        for (int x : mPortions) {
            String str = getString(R.string.caption_ingredient_picker_portions_pattern, x, StringHelper
                    .formatRussianNumeral(getActivity(), x, R.array.portions));
            mPortionsList.add(str);
        }
        // Skips setting the label when there are no portions, since get on an empty list would
        // throw.
        if (mPortionsList.size() != 0) {
            tvPortionsPicker.setText(mPortionsList.get(getCurrentItem(mPortionsCount)));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the adapter over mData only once, so loadPortions updates the list by changing
        // mData and notifying the adapter.
        if (getAdapter() == null) {
            final ObjectListAdapter<IngredientVO> adapter = new ObjectListAdapter<IngredientVO>(this.mData,
                    new RecipeIngredientViewBinder(getActivity()));
            setAdapter(adapter);
        } else {
            setAdapter(getAdapter());
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();
        if ((mPortionsList.size() != 0) && (mPortionsList.size() == mPortionsCount)) {
            tvPortionsPicker.setText(mPortionsList.get(getCurrentItem(mPortionsCount)));
        }

        // With no items yet a recalculation is requested; otherwise the loaded data is redisplayed
        // and the first-load state ends.
        if (mData.size() == 0) {
            loadPortions();
        } else {
            getAdapter().notifyDataSetChanged();
            firstStartLoadComplete();
        }
    }

    @Override
    public ObjectListAdapter<IngredientVO> getAdapter() {
        return (ObjectListAdapter<IngredientVO>) super.getAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The analytics event is sent before the check, so taps on items without details are
        // counted too.
        IngredientVO item = this.mData.get(pos);
        AnalyticsEdaHelper.sendUIEvent(AnalyticsEdaHelper.Actions.RecipeScreen.OPEN_INGREDIENT,
                AnalyticsEdaHelper.getFormedIngredientPath(item.id, item.name));
        // loadPortions sets a name only on an id match in mIngredients, so items with id 0 or no
        // name get a toast instead of a screen.
        if ((item.getId() == 0) || (item.getIngredientName() == null)) {
            Toast.makeText(RecipeIngredientListFragment.this.getActivity(), R.string.text_toast_ingredient_no_info,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = DashboardActivity.getIngredientIntent(RecipeIngredientListFragment.this.getActivity(),
                item.id);
        startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
    }

    private void loadPortions() {
        // No request when the recipe id or portion count is 0, as happens when they were absent
        // from the arguments.
        if ((mRecipeId == 0) || (mPortionsCount == 0)) {
            return;
        }
        // Each emitted list replaces mData entirely; errors are only printed, leaving the previous
        // list on screen.
        recipeInteractor.recalculatePortions(new RecalculateIngretientsFilter(mRecipeId, mPortionsCount), 2).subscribe(new Subscriber<List<IngredientVO>>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(List<IngredientVO> ingredientInRecipes) {
                mData.clear();
                mData.addAll(ingredientInRecipes);
                // Once the list holds maxCount items or more, the trailing list stub is removed.
                if ((mData.maxCount != null) && (mData.size() >= mData.maxCount)) {
                    removeListStub();
                }
                if (mData.size() == 0) {
                    setNoDataStub();
                } else {
                    hideStubView();
                }
                // Copies data from the first argument ingredient with the same id, using
                // instrumentalName when name is empty; cost grows with items times ingredients.
                for (IngredientVO item : mData) {
                    for (IngredientFlat i : mIngredients) {
                        if (item.id == i.id) {
                            item.setIngredientName(TextUtils.isEmpty(i.name) ? i.instrumentalName : i.name);
                            item.setHasDescription(i.hasDescription);
                            break;
                        }
                    }
                }
                // An empty result keeps the no-data stub and skips the adapter update.
                if (mData.size() != 0) {
                    getAdapter().notifyDataSetChanged();
                    firstStartLoadComplete();
                }
            }
        });
    }

    /**
     * Pairs a view id with a payload in one view tag; the Save button uses it to carry the
     * dialog's weak reference.
     */
    private class TagContainer {
        private int id;
        private Object tag;

        public TagContainer(int id, Object tag) {
            this.id = id;
            this.tag = tag;
        }

        public int getId() {
            return id;
        }

        public Object getTag() {
            return tag;
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Integer tags come from the picker row and TagContainer tags from the Save button;
            // untagged views are ignored.
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }
            if (tag instanceof Integer) {
                final int id = (Integer) tag;
                switch (id) {
                    case R.id.tvPortionsPicker:
                        AnalyticsEdaHelper.sendUIEvent(AnalyticsEdaHelper.Actions.RecipeScreen.CHOOSE_PORTIONS);
                        // With one label or none there is nothing to choose, so no dialog opens,
                        // though the analytics event is still sent.
                        if (mPortionsList.size() <= 1) {
                            break;
                        }
                        showPortionsPickerDialog();
                        break;
                }
            } else if (tag instanceof TagContainer) {
                TagContainer tc = (TagContainer) tag;
                int id = tc.getId();
                Object obj = tc.getTag();

                switch (id) {
                    case R.id.tvSave:
                        reloadData(obj);
                        break;
                }
            }

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
