/*
 * Binds photo gallery rows: the main image with its progress view, the author avatar, the author
 * name and an optional publish date. createView caches the child views in a tagged holder that
 * fillView and clearView both read. clearView cancels any pending image display and empties the
 * image so the view can be reused.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.PhotoFlat;

public class PhotoViewBinder implements ObjectListAdapter.ViewBinder {
    public static final int ITEM_PHOTO_RESOURCE = R.layout.item_photo;

    private final LayoutInflater mInflater;
    private final Context mContext;

    public PhotoViewBinder(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mInflater.inflate(ITEM_PHOTO_RESOURCE, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.progress = view.findViewById(R.id.photo_progress);
        holder.image = (ImageView) view.findViewById(R.id.photo_image);
        holder.authorAvatar = (ImageView) view.findViewById(R.id.photo_author_avatar);
        holder.authorName = (TextView) view.findViewById(R.id.photo_author_name);
        holder.publishDate = (TextView) view.findViewById(R.id.photo_publish_date);

        view.setTag(holder);

        return view;
    }

    @Override
    public void fillView(ViewGroup parent, View view, ObjectBase object) {
        PhotoFlat photo = (PhotoFlat) object;
        ViewHolder holder = (ViewHolder) view.getTag();

        boolean present = (photo.url.length() > 0);

        if (present) {
            // The progress view is handed to the loader along with the image.
            BitmapLoader.getInstance().loadBitmapForView(holder.image, null, photo.url, null, holder.progress);
        } else {
            // With no URL there is no load, so the progress view is hidden here.
            ViewHelper.setBlockVisible(holder.progress, false);
            holder.image.setImageDrawable(null);
        }

        present = (photo.authorAvatarUrl.length() > 0);

        if (present) {
            BitmapLoader.getInstance().loadBitmapForView(holder.authorAvatar, null, photo.authorAvatarUrl, null, null);
        } else {
            holder.authorAvatar.setImageDrawable(null);
        }

        holder.authorName.setText(photo.authorName);

        // The date is optional. It is formatted against the current time on each fill, unlike the
        // other binders, which fix the date when they are built.
        present = (photo.datePublished != null);

        if(present) {
            holder.publishDate.setText(StringHelper.dateToAfishString(mContext, Calendar.getInstance().getTime(), photo.datePublished));
        }

        // A null date hides the date view, so a reused row shows no leftover text.
        ViewHelper.setBlockPresent(holder.publishDate, present);
    }

    public View clearView(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Stops any display still pending for this image view before it is emptied.
        ImageLoader.getInstance().cancelDisplayTask(holder.image);
        holder.image.setImageDrawable(null);

        return view;
    }

    private class ViewHolder {
        View progress;
        ImageView image;
        ImageView authorAvatar;
        TextView authorName;
        TextView publishDate;
    }
}
