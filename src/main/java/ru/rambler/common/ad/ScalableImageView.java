/*
 * Measures an image so its height follows the drawable's aspect ratio when the width is fixed but
 * the height wraps content; in every other case, or with no drawable, standard ImageView measuring
 * applies.
 */
package ru.rambler.common.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScalableImageView extends ImageView {
    public ScalableImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        boolean doResize = false;

        if (layoutParams != null) {
            if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                doResize = layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        if (drawable == null || !doResize) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int drawableHeight = drawable.getIntrinsicHeight();
        int drawableWidth = drawable.getIntrinsicWidth();
        // The width is taken from the spec size whatever its mode, so a 300 px width with a 200 by
        // 100 drawable gives a height of 150.
        int measuredHeight = Math.round((float)(measuredWidth * drawableHeight) / drawableWidth);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
