// Stand-in for the SlidingMenu library (not served): a small working side menu, without drag gestures or animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Takes the activity's content (the children of the android.R.id.content frame, so it must be
 * created after setContentView) and shows it above a menu pane on the left. When the menu is
 * shown, the content moves right by the menu width; a tap on the part of the content still
 * visible closes the menu.
 */
public class SlidingMenu extends ViewGroup {

    private static final String TAG = "SlidingMenu";

    /** The only slide style supported: the menu slides in under the action bar. */
    private static final int SLIDING_CONTENT = 1;

    public interface OnDispatchDrawErrorListener {
        void onError();
    }

    private final FrameLayout mMenuFrame;
    private final FrameLayout mContentFrame;
    private final Paint mFadePaint = new Paint();

    private int mBehindOffset;
    private int mMenuWidth;
    private boolean mMenuShowing;
    private boolean mFadeEnabled = true;
    private boolean mContentFadeEnabled;
    private float mContentFadeDegree;
    private OnDispatchDrawErrorListener mDispatchDrawErrorListener;

    public SlidingMenu(Activity activity, int slideStyle) {
        super(activity);
        // The library also accepts SLIDING_WINDOW (0) as a slide style; this stub rejects it along
        // with any other value.
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("Only SLIDING_CONTENT (1) is supported: " + slideStyle);
        }
        mMenuFrame = new FrameLayout(activity);
        mMenuFrame.setVisibility(INVISIBLE);
        mContentFrame = new FrameLayout(activity);
        // The content is added last, so it is drawn over the menu and gets touches first.
        addView(mMenuFrame);
        addView(mContentFrame);

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mContentFrame.addView(child, child.getLayoutParams());
        }
        content.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The menu is as wide as this view minus the given dimension. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** Inflates the layout into the menu pane, replacing any earlier menu. */
    public void setMenu(int layoutResId) {
        mMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, true);
    }

    /** Stored only: the menu opens without animation, so there is nothing to fade. */
    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    /** When enabled, the visible part of the content is dimmed while the menu is open. */
    public void setContentFadeEnabled(boolean enabled) {
        mContentFadeEnabled = enabled;
        invalidate();
    }

    /** How dark the dimming is, from 0 (none) to 1 (black). */
    public void setContentFadeDegree(float degree) {
        mContentFadeDegree = Math.max(0f, Math.min(1f, degree));
        invalidate();
    }

    public void setOnDispatchDrawErrorListener(OnDispatchDrawErrorListener listener) {
        mDispatchDrawErrorListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Shows the menu at once; animate is ignored. */
    public void showMenu(boolean animate) {
        mMenuShowing = true;
        mMenuFrame.setVisibility(VISIBLE);
        mContentFrame.setTranslationX(mMenuWidth);
        invalidate();
    }

    /** Hides the menu at once; animate is ignored. */
    public void showContent(boolean animate) {
        mMenuShowing = false;
        mMenuFrame.setVisibility(INVISIBLE);
        mContentFrame.setTranslationX(0);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        mMenuWidth = Math.max(0, width - mBehindOffset);
        mMenuFrame.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mContentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        mMenuFrame.layout(0, 0, mMenuWidth, height);
        mContentFrame.layout(0, 0, width, height);
        // The menu width may have changed (e.g. rotation), so the open position is set again.
        mContentFrame.setTranslationX(mMenuShowing ? mMenuWidth : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();
        try {
            super.dispatchDraw(canvas);
        } catch (RuntimeException e) {
            if (mDispatchDrawErrorListener == null) {
                throw e;
            }
            Log.w(TAG, "dispatchDraw failed", e);
            mDispatchDrawErrorListener.onError();
            return;
        } finally {
            canvas.restoreToCount(saveCount);
        }
        if (mMenuShowing && mContentFadeEnabled && mContentFadeDegree > 0f) {
            mFadePaint.setColor(Color.argb(Math.round(mContentFadeDegree * 255), 0, 0, 0));
            canvas.drawRect(mMenuWidth, 0, getWidth(), getHeight(), mFadePaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu is open, touches on the visible strip of content are taken here.
        return mMenuShowing && ev.getX() >= mMenuWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mMenuShowing) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() >= mMenuWidth) {
            showContent(true);
        }
        return true;
    }
}
