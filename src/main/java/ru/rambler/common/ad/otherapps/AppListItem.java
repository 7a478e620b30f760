/*
 * Builds a list row in code: a square icon pinned at top left, a large title at the top to its
 * right, and a text line below the title, also right of the icon. The three child views are
 * protected fields, so ItemHolder in the same package binds data to them directly.
 */
package ru.rambler.common.ad.otherapps;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.rambler.common.ad.ScalableImageView;

public class AppListItem extends RelativeLayout {

    protected ImageView icon;
    protected TextView title;
    protected TextView text;

    public AppListItem(Context context) {
        super(context);
        init(context);
    }

    public AppListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 6 dp in pixels for the current screen; it pads the row and is reused as the gap right of
        // the icon and below the title.
        int rootPadding = ItemHolder.getPixelValue(dm, 6);
        setPadding(rootPadding, rootPadding, rootPadding, rootPadding);

        /******************************************************************************
         * Create views.
         ******************************************************************************/
        icon = new ScalableImageView(context);
        // Framework ids give the children ids that RelativeLayout rules can point at; they only
        // need to be unique within this row.
        icon.setId(android.R.id.icon);
        icon.setPadding(0, 0, rootPadding, 0);

        title = new TextView(context, null);
        title.setId(android.R.id.title);
        title.setTextAppearance(context, android.R.style.TextAppearance_Large);
        title.setPadding(0, 0, 0, rootPadding);

        text = new TextView(context, null);
        text.setId(android.R.id.text1);

        /******************************************************************************
         * Set layout params.
         ******************************************************************************/
        final int iconSize = ItemHolder.getPixelValue(dm, 64);
        // A 64 dp square; the icon's 6 dp right padding comes out of this width, so the image area
        // is narrower than it is tall.
        final RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lpIcon.addRule(ALIGN_PARENT_TOP);
        lpIcon.addRule(ALIGN_PARENT_LEFT);

        final RelativeLayout.LayoutParams lpTitle = createTextLayoutParams();
        lpTitle.addRule(ALIGN_PARENT_TOP);

        final RelativeLayout.LayoutParams lpText = createTextLayoutParams();
        // Placing the text BELOW the title needs the title's id, which is set before this line.
        lpText.addRule(BELOW, title.getId());

        icon.setLayoutParams(lpIcon);
        title.setLayoutParams(lpTitle);
        text.setLayoutParams(lpText);

        /******************************************************************************
         * Add views to root.
         ******************************************************************************/
        addView(icon);
        addView(title);
        addView(text);
    }

    /**
     * Text children fill the width and sit right of the icon, so this must run after icon has been
     * created and given its id; called earlier, icon would still be null.
     */
    private RelativeLayout.LayoutParams createTextLayoutParams() {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RIGHT_OF, icon.getId());
        return layoutParams;
    }
}
