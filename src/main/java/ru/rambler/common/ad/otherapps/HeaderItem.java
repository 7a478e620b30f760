/*
 * Builds a section header in code: a full-width image on top, scaled to fit inside its bounds,
 * with a centered medium-size caption under it. setData fills both from an ItemData, using its
 * bitmap and description.
 */
package ru.rambler.common.ad.otherapps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.rambler.common.ad.ScalableImageView;

public class HeaderItem extends RelativeLayout {

    protected ImageView icon;
    protected TextView text;

    public HeaderItem(Context context) {
        super(context);
        init(context);
    }

    public HeaderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setData(Resources resources, ItemData itemData) {
        // Wrapping the bitmap with the given resources scales it for the screen density; the
        // item's name is not shown in a header.
        icon.setImageDrawable(new BitmapDrawable(resources, itemData.image));
        text.setText(itemData.description);
    }

    private void init(Context context) {
        // 6 dp in pixels, applied on all four sides of the caption.
        final int padding = ItemHolder.getPixelValue(getResources().getDisplayMetrics(), 6);

        /******************************************************************************
         * Create views
         ******************************************************************************/
        icon = new ScalableImageView(context);
        icon.setId(android.R.id.icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Lets the image view take whatever height keeps the bitmap's aspect ratio at full width,
        // instead of a fixed size.
        icon.setAdjustViewBounds(true);

        text = new TextView(context, null);
        text.setId(android.R.id.text1);
        text.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setPadding(padding, padding, padding, padding);

        /******************************************************************************
         * Set layout params.
         ******************************************************************************/
        final RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        lpIcon.addRule(ALIGN_PARENT_TOP);
        lpIcon.addRule(CENTER_HORIZONTAL);

        final RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The caption stays below the image whatever height the image ends up with.
        lpText.addRule(BELOW, icon.getId());

        icon.setLayoutParams(lpIcon);
        text.setLayoutParams(lpText);

        addView(icon);
        addView(text);
    }
}
