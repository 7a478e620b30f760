/*
 * Builds placeholder views and switches them between states while content loads or is unavailable.
 * The attach methods inflate one of three layouts into a parent and return the new view. The set
 * methods then switch that same view between a loading state, shown by a spinning pending child,
 * and a message state, and hideStub fades it out. The state methods find children by the ids
 * declared below, so each needs a view inflated from the matching layout: setPendingStub needs the
 * full stub layout and the grid methods need the widget layout.
 */
package ru.bribelia.eda.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ru.bribelia.eda.R;
import ru.bribelia.eda.widget.IconTextView;

public class StubHelper {
    public static final String TAG = "helper.StubHelper";

    /**
     * setPendingStub looks up the four ids that follow inside a view inflated from this layout.
     */
    public static final int LAYOUT_STUB = R.layout.layout_stub;
    public static final int VIEW_STUB_MESSAGE = R.id.stub_message;
    public static final int VIEW_STUB_ICON = R.id.stub_icon;
    public static final int VIEW_STUB_PENDING = R.id.stub_pending;
    public static final int VIEW_STUB_SUBMIT = R.id.stub_submit;


    public static final int LAYOUT_STUB_LIST = R.layout.item_stub;

    /**
     * The grid methods use this layout and look up only the three widget ids that follow inside
     * it.
     */
    public static final int LAYOUT_STUB_WIDGET = R.layout.layout_stub_widget;
    public static final int VIEW_STUB_WIDGET_MESSAGE = R.id.stub_widget_message;
    public static final int VIEW_STUB_WIDGET_ICON = R.id.stub_widget_icon;
    public static final int VIEW_STUB_WIDGET_PENDING = R.id.stub_widget_pending;

    public static final int ANIMATION_ROTATE_RIGHT_INFINITE = R.anim.rotate_right_infinite;
    public static final int ANIMATION_ALPHA_HIDE = R.anim.alpha_hide;



    /**
     * Inflating with attachToRoot false makes inflate return the new stub instead of the parent,
     * while the parent still supplies its layout params. addView then attaches the stub as the
     * parent's last child. The other two attach methods work the same way.
     */
    public static View attachStub(LayoutInflater inflater, ViewGroup parent) {
        View stub = inflater.inflate(LAYOUT_STUB, parent, false);
        parent.addView(stub);
        return stub;
    }

    public static View attachStubList(LayoutInflater inflater, ViewGroup parent) {
        View stub = inflater.inflate(LAYOUT_STUB_LIST, parent, false);
        parent.addView(stub);
        return stub;
    }

    public static View attachStubWidget(LayoutInflater inflater, ViewGroup parent) {
        View stub = inflater.inflate(LAYOUT_STUB_WIDGET, parent, false);
        parent.addView(stub);
        return stub;
    }

    /**
     * Clears the click listener so that taps do nothing while loading. It then hides the message,
     * icon and submit children, starts the endless rotation on the pending child and shows it. The
     * rotation stays attached until clearAnimation is called on that child.
     */
    public static void setPendingStub(View stub) {
        stub.setOnClickListener(null);
        ViewHelper.setBlockPresent(stub, true);
        View message = stub.findViewById(VIEW_STUB_MESSAGE);
        ViewHelper.setBlockPresent(message, false);
        View icon = stub.findViewById(VIEW_STUB_ICON);
        ViewHelper.setBlockPresent(icon, false);
        View submit = stub.findViewById(VIEW_STUB_SUBMIT);
        ViewHelper.setBlockPresent(submit, false);

        View pending = stub.findViewById(VIEW_STUB_PENDING);
        Animation animation = AnimationUtils.loadAnimation(stub.getContext(), ANIMATION_ROTATE_RIGHT_INFINITE);
        pending.startAnimation(animation);
        ViewHelper.setBlockPresent(pending, true);
    }

    /**
     * Sets up the same loading state for the widget layout, but puts the given listener on the
     * whole stub instead of clearing it.
     */
    public static void setPendingGridStub(View gridStub, View.OnClickListener click) {
        gridStub.setOnClickListener(click);
        ViewHelper.setBlockPresent(gridStub, true);
        View message = gridStub.findViewById(VIEW_STUB_WIDGET_MESSAGE);
        ViewHelper.setBlockPresent(message, false);
        View icon = gridStub.findViewById(VIEW_STUB_WIDGET_ICON);
        ViewHelper.setBlockPresent(icon, false);

        View pending = gridStub.findViewById(VIEW_STUB_WIDGET_PENDING);
        Animation animation = AnimationUtils.loadAnimation(gridStub.getContext(), ANIMATION_ROTATE_RIGHT_INFINITE);
        pending.startAnimation(animation);
        ViewHelper.setBlockPresent(pending, true);
    }

    public static void setGridStub(View gridStub, int messageResId, View.OnClickListener click) {
        gridStub.setOnClickListener(click);
        ViewHelper.setBlockPresent(gridStub, true);
        TextView message = (TextView)gridStub.findViewById(VIEW_STUB_WIDGET_MESSAGE);
        // Only positive ids are used as string resources. An id of 0 gives empty text, so the
        // message view is shown but blank.
        boolean hasMessage = messageResId > 0;
        if (hasMessage) {
            message.setText(messageResId);
        } else {
            message.setText("");
        }
        ViewHelper.setBlockPresent(message, true);
        IconTextView icon = (IconTextView)gridStub.findViewById(VIEW_STUB_WIDGET_ICON);
        ViewHelper.setBlockPresent(icon, true);

        View pending = gridStub.findViewById(VIEW_STUB_WIDGET_PENDING);
        // Removes the rotation that setPendingGridStub started. Hiding the child alone would leave
        // the infinite animation attached to it.
        pending.clearAnimation();
        ViewHelper.setBlockPresent(pending, false);
    }

    /**
     * Plays the alpha animation first and marks the stub absent only when the animation ends, so
     * the view keeps its place in the layout for the length of the fade.
     */
    public static void hideStub(final View stub) {
        Animation animation = AnimationUtils.loadAnimation(stub.getContext(), ANIMATION_ALPHA_HIDE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewHelper.setBlockPresent(stub, false);
            }
        });
        stub.startAnimation(animation);
    }
}
