/*
 * Adds two helpers to the inherited view helpers: a strike-through toggle for text and a
 * background setter that checks the API version. StubHelper's setBlockPresent calls resolve
 * through the parent class.
 */
package ru.bribelia.eda.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

public class ViewHelper extends ru.bribelia.android.global.helper.ViewHelper {
    /**
     * Evaluated once when the class loads; true on API 16 and above.
     */
    private static final boolean hasJellyBeanApiSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    public static void setTextStrike(TextView text, boolean strike) {
        if (strike) {
            text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // ANDing with the inverted flag clears only the strike bit and leaves any other paint
            // flags as they were.
            text.setPaintFlags(text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @TargetApi(16)
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable drawable) {
        // Uses setBackground from API 16 on; older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (hasJellyBeanApiSupport) {
            view.setBackground(drawable);
        } else
            view.setBackgroundDrawable(drawable);
    }
}
