/*
 * Binds a two-level shopping list in which groups are tags and children are either other entries
 * or ingredient hubs. Group and child views are inflated here. Indicator and per-row handling go
 * through the shared ExpandableListController, which receives each filled view with its positions
 * and entry id. Child rows keep a name and quantity ViewHolder in their tag, while group rows look
 * up their views on each fill. Entries whose status is true get a strike-through on both texts.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bribelia.eda.R;
import ru.bribelia.eda.app.fragments.ShoppingIngredientListFragment;
import ru.bribelia.eda.businesslayer.objects.MeasureFlat;
import ru.bribelia.eda.businesslayer.objects.OtherInShoppingList;
import ru.bribelia.eda.businesslayer.objects.TagBase;
import ru.bribelia.eda.helper.ViewHelper;
import ru.bribelia.eda.widget.BribeliaExpandableAdapter;
import ru.bribelia.eda.widget.ExpandableListController;
import ru.bribelia.eda.widget.IconTextView;

public class ShoppingViewBinder implements BribeliaExpandableAdapter.ViewBinder {

    public static final int ITEM_INGREDIETN_RESOURCE = R.layout.item_ingredient;

    private final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * Shared with the list's owner; every group fill and every child fill passes through it.
     */
    private final ExpandableListController mController;

    public ShoppingViewBinder(Context context, ExpandableListController listController) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mController = listController;
    }

    @Override
    public View createGroupView(ViewGroup parent) {
        // With a null root, the layout_ attributes on the group layout's root element are dropped
        // during inflation.
        return View.inflate(mContext, R.layout.item_tag_group, null);
    }

    @Override
    public void fillGroupView(int groupPosition, boolean isExpanded, View view, Object object) {
        TagBase item = (TagBase)object;
        // These views are found on every fill because group rows carry no holder.
        IconTextView indicator = (IconTextView)view.findViewById(R.id.item_tag_indicator);
        View indicatorBackground = view.findViewById(R.id.item_tag_indicator_bg);
        TextView text = (TextView)view.findViewById(R.id.item_tag_text);
        mController.fillGroupItem(view, indicator, indicatorBackground, text, groupPosition, isExpanded, item);
    }

    @Override
    public View createChildView(ViewGroup parent) {
        View view = mInflater.inflate(ITEM_INGREDIETN_RESOURCE, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView)view.findViewById(R.id.item_ingredient_name);
        holder.portion = (TextView)view.findViewById(R.id.item_ingredient_portion);
        view.setTag(holder);
        return view;
    }

    @Override
    public void fillChildView(int groupPosition, int childPosition, boolean isLastChild, View view, Object object) {
        ViewHolder holder = (ViewHolder)view.getTag();
        // Other entries have no quantity, so the portion text is cleared to avoid leftovers from a
        // recycled ingredient row.
        if(object instanceof OtherInShoppingList) {
            final OtherInShoppingList ingredient = (OtherInShoppingList)object;
            holder.name.setText(ingredient.name);
            holder.portion.setText("");
            setStatus(holder, ingredient.status);
            // Child rows pass null for the indicator, whereas TagViewBinder passes its child row's
            // indicator.
            mController.fillChildItem(view, null, groupPosition, childPosition, ingredient.id);
        }
        if(object instanceof ShoppingIngredientListFragment.IngredientHub) {
            final ShoppingIngredientListFragment.IngredientHub ingredient = (ShoppingIngredientListFragment.IngredientHub)object;
            holder.name.setText(ingredient.name);
            String quantity;
            // Dimensionless measures show the measure's full name, which needs the measure to be a
            // MeasureFlat at runtime.
            if (ingredient.measure.isDimentionless)
                quantity = ((MeasureFlat)ingredient.measure).name;
            else {
                // Whole quantities drop their decimals: 2.0 gives 2 to the pattern, while 2.5 goes
                // through as 2.5.
                int intQuantity = (int)ingredient.quantity;
                if (ingredient.quantity == intQuantity)
                    quantity = mContext.getString(R.string.caption_ingredient_quantity_pattern,
                            intQuantity, ingredient.measure.shortName);
                else
                    quantity = mContext.getString(R.string.caption_ingredient_quantity_pattern,
                            ingredient.quantity, ingredient.measure.shortName);
            }
            holder.portion.setText(quantity);
            // Both branches set the status on every fill, so a recycled row never keeps the
            // strike-through of the entry it showed before.
            setStatus(holder, ingredient.status);
            mController.fillChildItem(view, null, groupPosition, childPosition, ingredient.id);
        }
    }

    private void setStatus(ViewHolder holder, boolean status) {
        ViewHelper.setTextStrike(holder.name, status);
        ViewHelper.setTextStrike(holder.portion, status);
    }

    class ViewHolder {
        TextView name;
        TextView portion;
    }
}
