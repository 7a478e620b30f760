/*
 * Binds a recipe summary row with a photo, a name, a cooking time and, when the layout has it, a
 * portions count. The caller picks the layout through the resource id, so one binder serves
 * several row designs as long as they share the child ids looked up in createView. fillView reads
 * the ViewHolder that createView stored in the tag.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;

public class RecipeViewBinder implements ObjectListAdapter.ViewBinder {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Layout inflated for every row. It must contain the photo, name and time ids, while the
     * portions view is optional.
     */
    private final int mResourceId;

    public RecipeViewBinder(Context context, int resourceId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResourceId = resourceId;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mInflater.inflate(mResourceId, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.photo = (ImageView)view.findViewById(R.id.item_recipe_photo);
        holder.text = (TextView)view.findViewById(R.id.item_recipe_name);
        holder.timeBlock = view.findViewById(R.id.item_recipe_time_block);
        holder.time = (TextView)view.findViewById(R.id.item_recipe_time);
        // findViewById gives null when the chosen layout lacks this id, and fillView checks for
        // that before using it.
        holder.portionsView = (TextView)view.findViewById(R.id.item_recipe_portions_count);
        view.setTag(holder);
        return view;

    }

    @Override
    public void fillView(ViewGroup parent, View view, ObjectBase item) {
        // The cast assumes every item given to this binder is a RecipeBase.
        RecipeBase recipe = (RecipeBase) item;
        ViewHolder holder = (ViewHolder) view.getTag();

        final boolean hasPhoto = recipe.photoUrl.length() > 0;
        if (hasPhoto) {
            BitmapLoader.getInstance().loadBitmapForView(holder.photo, null, recipe.photoUrl, AnimationUtils.loadAnimation(mContext, R.anim.alpha_show), null);
        } else {
            // Clearing the drawable stops a recycled row from keeping an earlier recipe's photo.
            holder.photo.setImageDrawable(null);
        }

        holder.text.setText(recipe.name);

        // A zero or negative timeToCook skips the text update, and false is passed to
        // setBlockPresent.
        final boolean hasTime = recipe.timeToCook > 0;
        if (hasTime) {
            String minutes = StringHelper.formatRussianNumeral(mContext, recipe.timeToCook, R.array.minutes);
            holder.time.setText(mContext.getString(R.string.caption_recipe_time_to_cook_pattern, recipe.timeToCook, minutes));
        }
        ViewHelper.setBlockPresent(holder.timeBlock, hasTime);

        // Only layouts that include the portions view get this text. For example, a portionsCount
        // of 4 is paired with the word from R.array.portions and put into
        // caption_recipe_portions_count.
        if (holder.portionsView != null) {
            String portions = StringHelper.formatRussianNumeral(mContext, recipe.portionsCount, R.array.portions);
            holder.portionsView.setText(mContext.getString(R.string.caption_recipe_portions_count, recipe.portionsCount, portions));
        }
    }

    class ViewHolder {
        ImageView photo;

        TextView text;

        View timeBlock;
        TextView time;

        TextView portionsView;
    }
}
