/*
 * Caches a row's icon, title and text views and fills them from an ItemData. Any of the three may
 * be null and is then skipped. It also converts dp to pixels for the row views.
 */
package ru.rambler.common.ad.otherapps;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Simple view holder for list items.
 */
public class ItemHolder {

    private final ImageView icon;

    private final TextView title, text;

    public ItemHolder(AppListItem view) {
        this.icon = view.icon;
        this.title = view.title;
        this.text = view.text;
    }

    /**
     * Headers have no title view, so the name is never shown for them.
     */
    public ItemHolder(HeaderItem view) {
        this.icon = view.icon;
        this.title = null;
        this.text = view.text;
    }

    /**
     * A null id leaves that view null; a view that is found but has the wrong type fails the cast.
     */
    public ItemHolder(View view, Integer imageViewId, Integer titleViewId, Integer textViewId) {
        this.icon = (ImageView) getViewById(view, imageViewId);
        this.title = (TextView) getViewById(view, titleViewId);
        this.text = (TextView) getViewById(view, textViewId);
    }

    public void setData(Resources resources, ItemData itemData) {
        if (icon != null) {
            icon.setImageDrawable(new BitmapDrawable(resources, itemData.image));
        }

        if (title != null) {
            title.setText(itemData.name);
        }

        if (text != null) {
            text.setText(itemData.description);
        }
    }

    /**
     * Converts dp to pixels and truncates: at density 1.5, 6 dp gives 9 pixels, and at 1.33 it
     * gives 7, since 7.98 is cut down.
     */
    public static int getPixelValue(DisplayMetrics displayMetrics, int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
    }

    private static View getViewById(View rootView, Integer viewId) {
        return viewId == null ? null : rootView.findViewById(viewId);
    }
}
