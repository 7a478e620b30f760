/*
 * Abstract base for feed row binders. fillUser fills the author header shared by every subclass
 * holder: avatar, name, relative date, and a type caption with a background color. Subclasses
 * supply createView and fillView and a holder extending FeedViewHolder. The reference date for
 * relative times is captured when the binder is built.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.FeedItem;
import ru.bribelia.eda.businesslayer.objects.UserFlat;

public abstract class FeedViewBinder implements ObjectListAdapter.ViewBinder {
    protected final Context mContext;
    private final Date mCurrentDate = Calendar.getInstance().getTime();

    public FeedViewBinder(Context context) {
        mContext = context;
    }

    public void fillUser(Context context, ViewGroup parent, View view, FeedItem fi, FeedViewHolder holder) {
        // An empty avatar URL clears the image so a reused row does not show the previous avatar.
        boolean present = (fi.author.avatarUrl.length() > 0);

        if (present) {
            BitmapLoader.getInstance().loadBitmapForView(holder.avatar, null,
                    fi.author.avatarUrl, AnimationUtils.loadAnimation(context, R.anim.alpha_show), null);
        } else {
            holder.avatar.setImageDrawable(null);
        }

        // The author is cast to UserFlat to read its name.
        holder.name.setText(((UserFlat) fi.author).name);
        final String date = StringHelper.dateToAfishString(context, mCurrentDate, fi.date);
        holder.publishDate.setText(date);

        // Types 1, 2 and 4 set a color and a female or male caption chosen by the author's sex;
        // type 8 has a single caption. Any other type leaves the background and caption untouched,
        // so a reused view keeps the values from its previous row.
        switch (fi.type) {
            case 1:
                holder.authorBlock.setBackgroundResource(R.color.feed_type_1);
                if (fi.author.sex == CommonConstants.Sex.FEMALE) {
                    holder.type.setText(R.string.caption_feed_type_1_female);
                } else {
                    holder.type.setText(R.string.caption_feed_type_1_male);
                }
                break;

            case 2:
                holder.authorBlock.setBackgroundResource(R.color.feed_type_2);
                if (fi.author.sex == CommonConstants.Sex.FEMALE) {
                    holder.type.setText(R.string.caption_feed_type_2_female);
                } else {
                    holder.type.setText(R.string.caption_feed_type_2_male);
                }
                break;

            case 4:
                holder.authorBlock.setBackgroundResource(R.color.feed_type_4);
                if (fi.author.sex == CommonConstants.Sex.FEMALE) {
                    holder.type.setText(R.string.caption_feed_type_4_female);
                } else {
                    holder.type.setText(R.string.caption_feed_type_4_male);
                }
                break;

            case 8:
                holder.authorBlock.setBackgroundResource(R.color.feed_type_8);
                holder.type.setText(R.string.caption_feed_type_8);
                break;
        }
    }

    /**
     * Its fields are filled by the subclass createView.
     */
    class FeedViewHolder {
        View authorBlock;

        ImageView avatar;
        TextView name;
        TextView type;
        TextView publishDate;
    }
}
