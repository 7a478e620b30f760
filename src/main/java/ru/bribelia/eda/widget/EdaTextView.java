/*
 * A TextView that applies one of the FontsHolder typefaces, chosen by an integer attribute in the
 * layout, or PT Sans regular when built in code. FontsHolder must already be initialized;
 * otherwise setTypeface receives null.
 */
package ru.bribelia.eda.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.bribelia.eda.R;
import ru.bribelia.eda.utils.FontsHolder;

public class EdaTextView extends TextView {
    
    public EdaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        setTypefaceFromAttrs (context, attrs);
	}

	public EdaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setTypefaceFromAttrs (context, attrs);
	}	

	public EdaTextView(Context context) {
		super(context);
        setTypeface( FontsHolder.get (FontsHolder.SANS_REGULAR));
	}

    private void setTypefaceFromAttrs(Context context, AttributeSet attrs){
        TypedArray custom_attrs= context.obtainStyledAttributes(attrs, R.styleable.EdaTextView);
        // An absent attribute gives 0, which is SANS_REGULAR. Ids outside 0–5 also fall back to
        // that face inside FontsHolder.get.
        int font_id = custom_attrs.getInt(0, 0);
        setTypeface(FontsHolder.get (font_id));
    }
}
