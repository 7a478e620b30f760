/*
 * Adds no behaviour to the simonvt NumberPicker: each of the three constructors passes its
 * arguments straight through, and the two-argument one is the one layout inflation calls with the
 * XML attributes.
 */
package ru.bribelia.eda.utils;

import android.content.Context;
import android.util.AttributeSet;

import net.simonvt.numberpicker.NumberPicker;

/**
 * NumberPicker for the portions dialog, inflated from layout_item_picker.
 */
public class ExtendedNumberPicker extends NumberPicker {

    public ExtendedNumberPicker(Context context) {
        super(context);
    }

    public ExtendedNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
