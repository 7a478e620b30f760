/*
 * Text view that shows a single glyph from a custom font. The font comes from an asset file and
 * the glyph from a character code, both read from XML attributes at inflation. setIconChar swaps
 * the glyph at run time, as the list controllers do for group indicators.
 */
package ru.bribelia.eda.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.bribelia.eda.R;

public class IconTextView extends TextView {

    public static final String TAG = "widget.IconTextView";

    public IconTextView(Context context) {
        super(context);
        init(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setIconChar(char letter) {
        // Replaces the whole text with exactly one character.
        setText(new char[] { letter }, 0, 1);
    }

    public void setTypefaceAsset(String name) {
        try {
            // Any failure to load the font is printed and swallowed, leaving the current typeface
            // in place.
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), name));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void init(Context context, AttributeSet attrs) {
        // Views built in code without attributes keep the default typeface and empty text until
        // set.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
            final String name = loadTypefaceAssets(a);
            setTypefaceAsset(name);

            final char letter = loadIconChar(a);
            setIconChar(letter);
            // Recycles the styled attributes after both values are read.
            a.recycle();
        }
    }

    // index of the typeface attribute in the IconTextView styleable
    protected String loadTypefaceAssets(TypedArray a) {
        return a.getString(0);
    }

    // index of the icon char attribute in the IconTextView styleable
    protected char loadIconChar(TypedArray a) {
        // Falls back to character code 0 when the attribute is absent.
        return (char) a.getInteger(1, 0);
    }
}
