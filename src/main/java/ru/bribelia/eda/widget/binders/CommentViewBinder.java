/*
 * Creates and fills list rows for comments. createView inflates the row and caches its child views
 * in a ViewHolder set as the view's tag; fillView reads that holder and binds a CommentFlat into
 * it. In full mode it also binds the like, complaint and remove controls, depending on whether the
 * current user wrote the comment. The reference date and the current user id are read when the
 * binder is built; updateCurrentUserId refreshes the id.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.businesslayer.objects.CommentFlat;
import ru.bribelia.eda.widget.CheckableIconTextView;

public class CommentViewBinder implements ObjectListAdapter.ViewBinder {
    public static final int ITEM_COMMENT_RESOURCE = R.layout.item_comment;

    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Captured once, so every row's date text is relative to when the binder was created.
     */
    private final Date mCurrentDate = Calendar.getInstance().getTime();
    /**
     * Must be the same for createView and fillView, since fillView reads the control fields only
     * createView's full branch fills.
     */
    private final boolean isFull;

    /**
     * Cached copy; call updateCurrentUserId after the signed-in user changes.
     */
    private long mCurrentUserId;

    public CommentViewBinder(Context context, boolean full) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        isFull = full;

        updateCurrentUserId();
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mInflater.inflate(ITEM_COMMENT_RESOURCE, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(R.id.item_comment_author_avatar);
        holder.name = (TextView) view.findViewById(R.id.item_comment_author_name);
        holder.date = (TextView) view.findViewById(R.id.item_comment_publish_date);
        holder.text = (TextView) view.findViewById(R.id.item_comment_text);
        holder.likes = (TextView) view.findViewById(R.id.item_comment_likes);
        holder.controller = view.findViewById(R.id.item_comment_controller);

        // Outside full mode these holder fields stay null, and fillView never touches them.
        if (isFull) {
            holder.userLike = view.findViewById(R.id.item_comment_like_btn);
            holder.userLikeIcon = (CheckableIconTextView) view.findViewById(R.id.item_comment_like_btn_icon);
            holder.userClaim = view.findViewById(R.id.item_comment_claim_btn);
            holder.userClaimIcon = (CheckableIconTextView) view.findViewById(R.id.item_comment_claim_btn_icon);
            holder.userRemove = view.findViewById(R.id.item_comment_remove_btn);
        }

        view.setTag(holder);

        return view;
    }

    @Override
    public void fillView(ViewGroup parent, View view, ObjectBase object) {
        CommentFlat comment = (CommentFlat) object;

        ViewHolder holder = (ViewHolder) view.getTag();

        // An empty URL clears the image so a reused row does not keep the previous avatar.
        boolean present = (comment.authorAvatarUrl.length() > 0);
        if (present) {
            BitmapLoader.getInstance().loadBitmapForView(holder.avatar, null,
                    comment.authorAvatarUrl, AnimationUtils.loadAnimation(mContext, R.anim.alpha_show), null);
        } else {
            holder.avatar.setImageDrawable(null);
        }

        holder.name.setText(comment.authorName);
        holder.date.setText(StringHelper.dateToAfishString(mContext, mCurrentDate, comment.datePublished));
        holder.text.setText(comment.text);
        holder.likes.setText(mContext.getString(R.string.caption_comment_likes_pattern, comment.likeCount));

        if (isFull) {
            boolean isAuthor = (mCurrentUserId == comment.authorId);

            holder.userLikeIcon.setChecked(comment.userLiked);
            // Like is enabled only when the user has not liked the comment and is not its author.
            ViewHelper.setBlockEnabled(holder.userLike, !comment.userLiked && !isAuthor);

            holder.userClaimIcon.setChecked(comment.userComplained);
            ViewHelper.setBlockEnabled(holder.userClaim, !comment.userComplained);
            // The complaint control is hidden on the user's own comments and stays enabled until
            // the user has complained.
            ViewHelper.setBlockPresent(holder.userClaim, !isAuthor);

            ViewHelper.setBlockEnabled(holder.userRemove, comment.isDeletable);
            // Remove is shown only to the author and enabled according to isDeletable.
            ViewHelper.setBlockPresent(holder.userRemove, isAuthor);
        }

        // The whole control block is hidden unless the binder is in full mode.
        ViewHelper.setBlockPresent(holder.controller, isFull);
    }

    public void updateCurrentUserId() {
        mCurrentUserId = EdaApplication.getRegistry().getCurrentUserId();
    }

    private class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView date;
        TextView text;
        TextView likes;

        View controller;

        View userLike;
        CheckableIconTextView userLikeIcon;
        View userClaim;
        CheckableIconTextView userClaimIcon;
        View userRemove;
    }
}
