/*
 * Binds a feed entry that announces a recipe to a list row. createView inflates the row once,
 * looks up the author header and recipe child views, and stores them in a RecipeViewHolder set as
 * the view's tag. fillView reads that tag back, so any view given to fillView must have come from
 * createView. The author part is filled by the inherited fillUser and the recipe part by
 * fillRecipe, and both work on the same holder.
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
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.FeedItem;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;

public class RecipeFeedViewBinder extends FeedViewBinder {

    public static final int ITEM_FEED_RECIPE_RESOURCE = R.layout.item_feed_recipe;

    /**
     * Built once from the constructor's context and reused for every row this binder inflates.
     */
    private final LayoutInflater mInflater;

    public RecipeFeedViewBinder(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View createView(ViewGroup parent) {
        // With attachToRoot false, the parent only supplies layout params; the adapter attaches
        // the returned row itself.
        View view = mInflater.inflate(ITEM_FEED_RECIPE_RESOURCE, parent, false);
        RecipeViewHolder holder = new RecipeViewHolder();
        // avatar, name, publishDate, authorBlock and type are set here but not declared in
        // RecipeViewHolder, so they come from FeedViewHolder, where fillUser can reach them.
        holder.avatar = (ImageView)view.findViewById(R.id.feed_author_avatar);
        holder.name = (TextView)view.findViewById(R.id.feed_author_name);
        holder.publishDate = (TextView)view.findViewById(R.id.feed_publish_date);
        holder.authorBlock = view.findViewById(R.id.feed_author_block);
        holder.type = (TextView)view.findViewById(R.id.feed_type);
        holder.photo = (ImageView)view.findViewById(R.id.item_recipe_photo);
        holder.text = (TextView)view.findViewById(R.id.item_recipe_name);
        holder.timeBlock = view.findViewById(R.id.item_recipe_time_block);
        holder.time = (TextView)view.findViewById(R.id.item_recipe_time);
        view.setTag(holder);
        return view;
    }

    @Override
    public void fillView(ViewGroup parent, View view, ObjectBase object) {
        // The cast assumes the adapter hands this binder only FeedItem objects; any other type
        // throws ClassCastException.
        FeedItem feed = (FeedItem) object;
        RecipeViewHolder holder = (RecipeViewHolder) view.getTag();

        fillUser(mContext, parent, view, feed, holder);
        fillRecipe(mContext, parent, view, feed.recipe, holder);
    }

    /**
     * Fills the photo, name and cooking-time block from a RecipeFlat. recipe and its photoUrl must
     * be non-null, because length() is called on photoUrl.
     */
    public void fillRecipe(Context context, ViewGroup parent, View view, RecipeFlat recipe, RecipeViewHolder holder) {
        final boolean hasPhoto = recipe.photoUrl.length() > 0;
        if (hasPhoto) {
            BitmapLoader.getInstance().loadBitmapForView(holder.photo, null, recipe.photoUrl, AnimationUtils.loadAnimation(context, R.anim.alpha_show), null);
        } else {
            // Clearing the drawable keeps a recycled row from still showing the previous recipe's
            // photo.
            holder.photo.setImageDrawable(null);
        }

        holder.text.setText(recipe.name);

        // Example: with timeToCook 45, hasTime is true and the pattern gets 45 plus the word that
        // formatRussianNumeral picks from R.array.minutes. With 0, the old time text stays
        // untouched and false is passed to setBlockPresent.
        final boolean hasTime = recipe.timeToCook > 0;
        if (hasTime) {
            String minutes = StringHelper.formatRussianNumeral(context, recipe.timeToCook, R.array.minutes);
            holder.time.setText(context.getString(R.string.caption_recipe_time_to_cook_pattern, recipe.timeToCook, minutes));
        }
        ViewHelper.setBlockPresent(holder.timeBlock, hasTime);
    }

    class RecipeViewHolder extends FeedViewHolder {
        ImageView photo;

        TextView text;

        View timeBlock;
        TextView time;

        TextView portionsView;
    }
}
