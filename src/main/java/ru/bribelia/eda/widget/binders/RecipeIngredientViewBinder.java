/*
 * Renders one ingredient row with a name and a quantity text. createView caches the two TextViews
 * in a ViewHolder stored as the tag. fillView ignores any object that is not an IngredientVO, and
 * otherwise writes the name and a quantity string built from the measure.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.domain.IngredientVO;

public class RecipeIngredientViewBinder implements ObjectListAdapter.ViewBinder {

    public static final int ITEM_INGREDIETN_RESOURCE = R.layout.item_ingredient;

    /**
     * Protected so ShoppingIngredientViewBinder can format strings with the same context and reuse
     * the same inflater.
     */
    protected final Context mContext;
    protected final LayoutInflater mInflater;

    public RecipeIngredientViewBinder(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mInflater.inflate(ITEM_INGREDIETN_RESOURCE, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView)view.findViewById(R.id.item_ingredient_name);
        holder.portion = (TextView)view.findViewById(R.id.item_ingredient_portion);
        view.setTag(holder);
        return view;
    }

    @Override
    public void fillView(ViewGroup parent, View view, ObjectBase object) {
        if(object instanceof IngredientVO) {
            IngredientVO item = (IngredientVO)object;
            ViewHolder holder = (ViewHolder)view.getTag();
            // A null name leaves whatever text the recycled row already had.
            if (item.getIngredientName() != null) {
                holder.name.setText(item.getIngredientName());
            }
            String quantity = "";
            // Dimensionless measures show only the measure's short name, with no number.
            if (item.getMeasure().isDimentionless) {
                quantity = item.getMeasure().shortName;
            } else {
                int intQuantity = (int)item.getQuantity();
                // Whole quantities print without decimals. 2.0 truncates to 2 and matches, so the
                // pattern gets 2. 1.5 truncates to 1, fails the check, and the raw double 1.5 is
                // passed instead.
                if (item.getQuantity() == intQuantity) {
                    quantity = mContext.getString(R.string.caption_ingredient_quantity_pattern, intQuantity, item.getMeasure().shortName);
                } else {
                    // Values strictly between 0.3 and 0.4, such as 0.33, are shown as the text
                    // "1/3". 0.25 or 0.4 still go through as the double.
                    quantity = mContext.getString(R.string.caption_ingredient_quantity_pattern,
                            item.getQuantity() > 0.3 && item.getQuantity() < 0.4 ? "1/3" : item.getQuantity(), item.getMeasure().shortName);
                }
            }
            holder.portion.setText(quantity);
        }
    }

    class ViewHolder {
        TextView name;
        TextView portion;
    }
}
