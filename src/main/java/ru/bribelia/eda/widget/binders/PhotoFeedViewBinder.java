/*
 * Binds feed rows for photo items. createView builds a PhotoViewHolder, which extends the shared
 * header holder, so the base fillUser can use it. fillView fills the author header first, then the
 * photo and the recipe name.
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
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.FeedItem;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;

public class PhotoFeedViewBinder extends FeedViewBinder {
    public static final int ITEM_FEED_PHOTO_RESOURCE = R.layout.item_feed_photo;

    private final LayoutInflater mInflater;

    public PhotoFeedViewBinder(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mInflater.inflate(ITEM_FEED_PHOTO_RESOURCE, parent, false);

        PhotoViewHolder holder = new PhotoViewHolder();
        holder.avatar = (ImageView) view.findViewById(R.id.feed_author_avatar);
        holder.name = (TextView) view.findViewById(R.id.feed_author_name);
        holder.publishDate = (TextView) view.findViewById(R.id.feed_publish_date);
        holder.authorBlock = view.findViewById(R.id.feed_author_block);
        holder.type = (TextView) view.findViewById(R.id.feed_type);
        holder.photo = (ImageView) view.findViewById(R.id.feed_photo);
        holder.photoRecipe = (TextView) view.findViewById(R.id.feed_photo_recipe);

        // The tag carries the holder so fillView can reuse the views without looking them up
        // again.
        view.setTag(holder);

        return view;
    }

    @Override
    public void fillView(ViewGroup parent, View view, ObjectBase object) {
        FeedItem fi = (FeedItem) object;

        PhotoViewHolder holder = (PhotoViewHolder) view.getTag();

        // Both steps read the same holder; fillUser covers the header fields and fillPhoto covers
        // the photo fields.
        fillUser(mContext, parent, view, fi, holder);
        fillPhoto(mContext, parent, view, fi, holder);
    }


    public void fillPhoto(Context context, ViewGroup parent, View view, FeedItem fi, PhotoViewHolder holder) {
        // An empty photo URL clears the image so a reused row does not keep the previous picture.
        boolean present = (fi.photo.url.length() > 0);

        if (present) {
            BitmapLoader.getInstance().loadBitmapForView(holder.photo, null,
                    fi.photo.url, AnimationUtils.loadAnimation(context, R.anim.alpha_show), null);
        } else {
            holder.photo.setImageDrawable(null);
        }

        // The recipe is cast to RecipeFlat to read its name.
        holder.photoRecipe.setText(((RecipeFlat) fi.recipe).name);
    }

    class PhotoViewHolder extends FeedViewHolder {
        ImageView photo;
        TextView photoRecipe;
    }
}
