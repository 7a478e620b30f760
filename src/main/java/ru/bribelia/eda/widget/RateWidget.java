/*
 * A SeekBar that draws drawable markers at chosen progress values and paints the thumb again on
 * top of them. It routes every change event through a private wrapper, so subclass hooks run
 * before any outside listener. onMeasure works out how many pixels one progress unit spans and
 * places each marker again. onDraw paints the base bar, then each marker in its selected or
 * unselected state against the current progress, then the thumb. Markers added before the first
 * measure are placed with a scale of zero, and the next onMeasure moves them to their real places.
 */
package ru.bribelia.eda.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.SeekBar;

public class RateWidget extends SeekBar {
    final public static String TAG = "widget.RateWidget";

    /**
     * Markers keyed by progress value. SparseArray.put replaces an entry, so adding a second
     * marker at the same position drops the first.
     */
    private final SparseArray<MarkerHolder> mMarkers = new SparseArray<MarkerHolder>();
    /**
     * Set as the base SeekBar's only listener in the constructor; any outside listener lives
     * inside it.
     */
    private final ListenerWrapper mChangeListener = new ListenerWrapper();

    /**
     * Held so drawThumb can paint the thumb after the markers; null until setThumb runs.
     */
    private Drawable mThumb;

    /**
     * Pixels per progress unit across the padded width, zero until the first measure.
     */
    private float mScale;

//---------------------------------------------------------------------------------------------------------------------

    public RateWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RateWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls super directly because the overridden setter only stores into the wrapper; this is
        // what makes the wrapper receive the events.
        super.setOnSeekBarChangeListener(mChangeListener);
    }

//---------------------------------------------------------------------------------------------------------------------
// SeekBar

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: width 520, paddings 10 and 10, max 100 gives (520 - 20) / 100 = 5.0. A max of 0
        // makes the float division give infinity or NaN.
        mScale = (float) (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / (getMax() * 1.0f);
        // Marker bounds depend on mScale and the measured height, so each measure places them
        // again.
        updateMarkersPositions();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Markers go over the track and the thumb is drawn last so it stays above them.
        drawMarkers(canvas);
        drawThumb(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Stores the listener in the wrapper instead of the base class, so the hooks keep running;
        // passing null removes only the outside listener.
        mChangeListener.setListener(l);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

//---------------------------------------------------------------------------------------------------------------------
// Implemented handlers

    protected void handleOnProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Empty hook called before the outside listener's onStartTrackingTouch; subclasses override
     * it.
     */
    protected void handleOnStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Empty hook called before the outside listener's onStopTrackingTouch; subclasses override it.
     */
    protected void handleOnStopTrackingTouch(SeekBar seekBar) {
    }

//---------------------------------------------------------------------------------------------------------------------
// Draw primitives

    public void addMarker(int position, Drawable unselected, Drawable selected) {
        MarkerHolder holder = new MarkerHolder(unselected, selected);
        // Both drawables get bounds now so either can be drawn as the progress moves past this
        // position.
        setMarkerBounds(position, holder.unselected);
        setMarkerBounds(position, holder.selected);
        mMarkers.put(position, holder);
    }

    protected void updateMarkersPositions() {
        for (int i = 0; i < mMarkers.size(); i++) {
            int position = mMarkers.keyAt(i);
            MarkerHolder holder = mMarkers.get(position);
            setMarkerBounds(position, holder.unselected);
            setMarkerBounds(position, holder.selected);
        }
    }

    /**
     * Centers the drawable on position * mScale, and vertically within the padded content height,
     * in coordinates relative to the padding. The centering uses the drawable's current bounds but
     * the size comes from its minimum size. A drawable with empty bounds is therefore not centered
     * until the second call. Example: mScale 5, position 40, bounds 20x20, content height 60 gives
     * left 190 and top 20.
     */
    protected void setMarkerBounds(int position, Drawable marker) {
        Rect bounds = marker.getBounds();
        int middle = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int left = (int) ((position * mScale) - (bounds.width() / 2));
        int top = middle - (bounds.height() / 2);
        marker.setBounds(left, top, left + marker.getMinimumWidth(), top + marker.getMinimumHeight());
    }

    protected void drawMarkers(Canvas canvas) {
        canvas.save();
        // The bounds are relative to the content area, so the canvas is shifted by the padding
        // before drawing.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        for (int i = 0; i < mMarkers.size(); i++) {
            int position = mMarkers.keyAt(i);
            // Markers at or below the current progress are drawn selected. With progress 40,
            // markers at 0 and 40 are selected and one at 60 is not.
            if(position <= getProgress()) {
                mMarkers.get(position).selected.draw(canvas);
            } else {
                mMarkers.get(position).unselected.draw(canvas);
            }

        }
        canvas.restore();
    }

    protected void drawThumb(Canvas canvas) {
        if (mThumb != null) {
            canvas.save();
            // Shifts by the same padding minus the thumb offset, so the thumb lands where the base
            // class places it.
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            mThumb.draw(canvas);
            canvas.restore();
        }
    }

//---------------------------------------------------------------------------------------------------------------------
// Inner classes

    private class MarkerHolder {
        public final Drawable unselected;
        public final Drawable selected;

        public MarkerHolder(Drawable unselected, Drawable selected) {
            this.unselected = unselected;
            this.selected = selected;
        }
    }

    /**
     * Each callback runs the matching protected hook first, then forwards to the stored outside
     * listener if one is set.
     */
    private class ListenerWrapper implements OnSeekBarChangeListener {
        private OnSeekBarChangeListener mWrappedListener;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            handleOnProgressChanged(seekBar, progress, fromUser);

            if (getListener() != null) {
                getListener().onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            handleOnStartTrackingTouch(seekBar);

            if (getListener() != null) {
                getListener().onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handleOnStopTrackingTouch(seekBar);

            if (getListener() != null) {
                getListener().onStopTrackingTouch(seekBar);
            }
        }

        public void setListener(OnSeekBarChangeListener listener) {
            mWrappedListener = listener;
        }

        public OnSeekBarChangeListener getListener() {
            return mWrappedListener;
        }
    }
}
