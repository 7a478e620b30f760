/*
 * Extends the ingredient row binder for shopping-list entries, reusing its row layout and holder
 * and adding a strike-through based on each entry's status. Ingredient entries are first filled by
 * the parent from a mapped VO, then their name and quantity are rewritten from the raw ingredient.
 * Other entries show only their name with an empty quantity.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.RecipeMapper;
import ru.bribelia.eda.businesslayer.objects.IngredientFlat;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.objects.IngredientInShoppingList;
import ru.bribelia.eda.businesslayer.objects.OtherInShoppingList;
import ru.bribelia.eda.helper.ViewHelper;

public class ShoppingIngredientViewBinder extends RecipeIngredientViewBinder {

    public ShoppingIngredientViewBinder(Context context) {
        super(context);
    }

    @Override
    public void fillView(ViewGroup parent, View view, ObjectBase object) {
        // The holder comes from the inherited createView, so rows use the parent's ingredient
        // layout.
        ViewHolder holder = (ViewHolder)view.getTag();
        if(object instanceof IngredientInRecipe) {
            IngredientFlat ingredientFlat = ((IngredientInRecipe)object).ingredient;
            // The parent fill runs first, and the lines below then overwrite the name and quantity
            // it set.
            super.fillView(parent, view, RecipeMapper.mapperIngredientFlatToVO(ingredientFlat));
            IngredientInShoppingList item = (IngredientInShoppingList)object;
            // A true status passes true to setTextStrike for both the name and the quantity view.
            setStatus(holder, item.status);
            if(item.ingredient != null) {
                holder.name.setText(((IngredientFlat)item.ingredient).name);
                String quantity = "";
                // Unlike the parent, a dimensionless measure shows nameForTwo here, not shortName.
                if (item.ingredient.measure.isDimentionless) {
                    quantity = item.ingredient.measure.nameForTwo;
                } else {
                    // Same whole-number check as the parent: 3.0 prints as 3 and 0.5 prints as
                    // 0.5. There is no "1/3" special case on this path.
                    int intQuantity = (int)item.ingredient.quantity;
                    if (item.ingredient.quantity == intQuantity)
                        quantity = mContext.getString(R.string.caption_ingredient_quantity_pattern, intQuantity,
                                item.ingredient.measure.shortName);
                    else
                        quantity = mContext.getString(R.string.caption_ingredient_quantity_pattern, item.ingredient.quantity,
                                item.ingredient.measure.shortName);
                }
                holder.portion.setText(quantity);
            }
        }

        if(object instanceof OtherInShoppingList) {
            holder.name.setText(object.name);
            // The empty quantity clears text left over from an ingredient that used this recycled
            // row.
            holder.portion.setText("");
            OtherInShoppingList item = (OtherInShoppingList)object;
            setStatus(holder, item.status);
        }
    }

    private void setStatus(ViewHolder holder, boolean status) {
        ViewHelper.setTextStrike(holder.name, status);
        ViewHelper.setTextStrike(holder.portion, status);
    }
}
