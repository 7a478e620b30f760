/*
 * Static helpers for common view tasks: enabling, showing or hiding views; setting text or hiding
 * an empty field; starting animations with listeners and offsets; and simulating a tap on an
 * EditText. Others set a tiled background, a clip-based rating image, list footers and the soft
 * keyboard, and clear view trees recursively. Most of them act directly on the passed view and
 * keep no state.
 */
package ru.bribelia.android.global.helper;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ViewHelper {

    public static final String TAG = "helper.ViewHelper";

    /**
     * Null views are ignored; clickable, focusable and enabled are switched together.
     */
    public static void setBlockEnabled(View v, boolean enabled) {
        if (v != null) {
            v.setClickable(enabled);
            v.setFocusable(enabled);
            v.setEnabled(enabled);
        }
    }

    /**
     * INVISIBLE keeps the view's layout space, unlike setBlockPresent, which uses GONE and frees
     * the space.
     */
    public static void setBlockVisible(View v, boolean visible) {
        if (v != null) {
            if (visible)
                v.setVisibility(View.VISIBLE);
            else
                v.setVisibility(View.INVISIBLE);
        }

    }

    public static void setBlockPresent(View v, boolean present) {
        if (v != null) {
            if (present)
                v.setVisibility(View.VISIBLE);
            else
                v.setVisibility(View.GONE);
        }
    }

    /**
     * Hides v1 (GONE) before showing v2.
     */
    public static void switchBlocks(View v1, View v2) {
        ViewHelper.setBlockPresent(v1, false);
        ViewHelper.setBlockPresent(v2, true);
    }

    /**
     * Blank or whitespace-only text hides the view. If the view is not a TextView, the cast
     * exception is printed and the view is left unchanged.
     */
    public static void setTextContentOrHide(View tv, String text) {
        try {
            if (text != null && text.trim().length() > 0) {
                ((TextView) tv).setText(text);
                setBlockPresent(tv, true);
            } else
                ViewHelper.setBlockPresent(tv, false);

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public static void animateView(View view, int animation, Animation.AnimationListener listener) {
        animateView(view, animation, 0, listener);
    }

    public static void animateView(View view, int animation, long offset, Animation.AnimationListener listener) {
        // The animation resource is loaded with the view's own context.
        animateView(view, AnimationUtils.loadAnimation(view.getContext(), animation), offset, listener);
    }

    public static void animateView(View view, Animation animation, long offset, Animation.AnimationListener listener) {
        animation.setAnimationListener(listener);
        // An offset of zero or less keeps whatever start offset the animation already has.
        if (offset > 0) animation.setStartOffset(offset);
        view.startAnimation(animation);
    }

    public static void activateEditText(final EditText et) {
        // simulates a tap on the EditText after a short delay
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Down then up at the view's local (0, 0) acts as one tap, which can give the
                // field focus.
                et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
                et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));
            }
        }, 200);
    }

    public static void fixTileBackground(View v) {
        // fix tiled background
        ((BitmapDrawable) v.getBackground()).setTileModeX(Shader.TileMode.REPEAT);
    }

    public static void setRating(ImageView ratingView, double rating) {
        final ClipDrawable ratingDrawable = (ClipDrawable) ratingView.getDrawable();
        // ClipDrawable levels run from 0 to 10000, so a rating from 0 to 5 fills the range; for
        // example, 3.5 gives 7000, which shows 70 percent of the image.
        ratingDrawable.setLevel((int) (rating * 2000));
    }

    public static void addFooter(ListView list, View footer) {
        list.addFooterView(footer);
    }

    /**
     * Any exception from removal is printed and swallowed, so callers get no failure signal.
     */
    public static void removeFooter(ListView list, View footer) {
        try {
            list.removeFooterView(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every nested ViewGroup depth-first before clearing vg itself. removeAllViewsInLayout
     * removes the children without requesting a new layout pass.
     */
    public static void removeAllViews(ViewGroup vg) {
        int count = vg.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = vg.getChildAt(i);
            if (view instanceof ViewGroup) {
                removeAllViews((ViewGroup) view);
            }
        }
        vg.removeAllViewsInLayout();
    }

    public static void setSoftwareKeyboardVisibility(Context context, View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // Focus is requested first so that the keyboard opens for this view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding needs the view's window token; focus is requested afterwards so that the view
            // still holds focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.requestFocus();
        }
    }
}
