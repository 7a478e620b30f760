/*
 * An IconTextView that shows one glyph when checked and another when unchecked, toggles on each
 * click, and adds state_checked to its drawable state so state-list drawables follow it. The
 * unchecked glyph comes from setIconChar and the checked one from setIconCharChecked or a layout
 * attribute. Each time the checked state changes, setChecked swaps the displayed character to the
 * glyph for the new state.
 */
package ru.bribelia.eda.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;

import ru.bribelia.eda.R;

public class CheckableIconTextView extends IconTextView implements Checkable {

    public final static String TAG = "widget.CheckableIconTextView";

    /**
     * Текст иконки в нажатом состоянии вью
     */
    protected char[] mTextIconChecked;

    /**
     * Текст иконки в дефолтном состоянии вью
     */
    protected char[] mTextIconDefault;

    private boolean mChecked;

    /**
     * Информация о состоянии View
     */
    private static final int[] CHECKED_STATE = new int[]{
            android.R.attr.state_checked
    };

    public CheckableIconTextView(Context context) {
            super(context);
        }

    public CheckableIconTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

    public CheckableIconTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

    @Override
    protected void init(Context context, AttributeSet attrs) {
            super.init(context, attrs);
            if (attrs != null) {
                TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CheckableIconTextView);

                char iconCharChecked = loadIconCharChecked(a);
                setIconCharChecked(iconCharChecked);

                boolean checked = loadIconCheckState(a);
                setChecked(checked);

                a.recycle();
            }
        }

    @Override
    public void setIconChar(char iconChar) {
            // Records the unchecked glyph so setChecked can restore it after the view is
            // unchecked.
            mTextIconDefault = new char[]{iconChar};
            super.setIconChar(iconChar);
        }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
            // Extra slots are requested from the parent so mergeDrawableStates has room to add the
            // checked state.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE.length);
            if (isChecked()) {
                mergeDrawableStates(drawableState, CHECKED_STATE);
            }

            return drawableState;
        }

    @Override
    public boolean performClick() {
            // Toggling happens before the parent's performClick, so click listeners already see
            // the new checked state.
            toggle();
            return super.performClick();
        }

    @Override
    public void setChecked(boolean checked) {
            mChecked = checked;
            // A view built in code has no glyphs until the setters are called; its text is left
            // as it is.
            final char[] icon = isChecked() ? mTextIconChecked : mTextIconDefault;
            if (icon != null) {
                setText(icon, 0, 1);
            }
            // Makes the view rebuild its drawable state through onCreateDrawableState, so
            // drawables reflect the new value.
            refreshDrawableState();
        }

    @Override
    public boolean isChecked() {
            return mChecked;
        }

    @Override
    public void toggle() {
            setChecked(!mChecked);
        }

    public void setIconCharChecked(char iconCharChecked) {
            mTextIconChecked = new char[]{iconCharChecked};
        }

    protected char loadIconCharChecked(TypedArray a) {
            int iconId = 0;
            // Index 1 of the CheckableIconTextView styleable holds the glyph's code as an integer.
            // If the attribute is absent the result is character 0, which still becomes the
            // checked glyph.
            iconId = a.getInt(1, iconId);
            return (char) iconId;
        }

    protected boolean loadIconCheckState(TypedArray a) {
            boolean checked = false;
            // Index 0 of the styleable is the initial checked state, and it defaults to false.
            checked = a.getBoolean(0, checked);
            return checked;
        }
}
