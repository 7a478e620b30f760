/*
 * Drives an ExpandableListView of tag groups. It registers itself as the list's group click,
 * expand and collapse listener and keeps per-group arrays for state, color, cached backgrounds,
 * text colors and expand animation timing, all sized by initialize. The adapter calls back through
 * fillGroupItem and fillChildItem to style each row. A group's entry in mGroupStates is rewritten
 * each time its row is bound, so isExpanded reflects the last drawn row rather than the list view.
 * setExpandableList must run before setData, because setData reads the adapter from the list;
 * getState and setData(items, state) save and restore the scroll position and which groups are
 * open.
 */
package ru.bribelia.eda.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.TagBase;
import ru.bribelia.eda.helper.ViewHelper;

public class ExpandableListController implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

    /**
     * True only while setData runs, so groups expanded while restoring saved state skip the scroll
     * and the child animation in onGroupExpand.
     */
    private boolean settingData;

    /**
     * Row states, each carrying the indicator character it shows. The two box states are used for
     * groups without children and share one icon.
     */
    public enum GroupState {
        GROUP_EXPANDED('\uE003'),
        GROUP_COLLAPSED('\uE004'),
        GROUP_CHOSEN('\uE008'),
        GROUP_BOX_COLLAPSED('\uE005'),
        GROUP_BOX_EXPANDED('\uE005');

        public final char icon;

        /**
         * Takes an int so the char literals widen, then narrows back to char for the icon.
         */
        private GroupState(int icon) {
            this.icon = (char) icon;
        }
    }

    /**
     * Snapshot for restoring the list: the first visible flat position, the pixel top of the first
     * visible row, and the per-group states.
     */
    public static class State {
        public int position;

        public int offset;

        public GroupState[] states;
    }

    public final static String TAG = "widget.ExpandableListController";

    protected final Context mContext;

    protected ExpandableListView mExpadableList;

    protected GroupState[] mGroupStates;

    protected int[] mGroupColors;

    protected BribeliaExpandableAdapter mAdapter;

    protected ColorStateList[] mChildIndicatorColors;

    protected ColorStateList[] mGroupTextColors;

    protected final HashMap<Long, Drawable> mChildBackgrounds = new HashMap<Long, Drawable>();

    protected Drawable[] mGroupBackgrounds;

    protected List<BribeliaExpandableAdapter.GroupHolder> mItems;

    /**
     * True for groups whose children list is non-empty; set only when initialize runs.
     */
    protected boolean[] isGroupHasChildren;

    /**
     * Per-group strategy run on each child bind. It starts as the no-op reference, switches to the
     * expand reference once the user expands the group, and stays that way until initialize runs
     * again.
     */
    protected AnimationReference[] mAnimationReferences;

    /**
     * The default does nothing, so children of groups never expanded by the user are bound without
     * animation.
     */
    private class AnimationReference {
        public void checkAnimation(int group, int childPosition, View view) {
        }
    };

    /**
     * Wall-clock millis at which each group was last expanded outside setData; read by the expand
     * animation to stagger children.
     */
    protected long[] mGroupExpandAnimationBegin;

    protected final AnimationReference mNoAnimationReference = new AnimationReference();

    /**
     * Staggers child rows so that child n is meant to start n * 40 ms after its group expanded.
     */
    protected final AnimationReference mExpandAnimationReference = new AnimationReference() {
        public static final long ANIMATION_ITEM_DURATION = 40;

        @Override
        public void checkAnimation(int group, int childPosition, View view) {
            // Drops any animation left on a recycled row before deciding anew.
            view.clearAnimation();
            final long groupPassed = System.currentTimeMillis() - mGroupExpandAnimationBegin[group];
            final long animationBegin = childPosition * ANIMATION_ITEM_DURATION;
            // Example: child 3 begins at 120 ms. If 50 ms have passed, the delay is 70 ms. If 200
            // ms have passed, it is -80 and the row appears without animation, as happens on any
            // later rebind.
            final long delay = animationBegin - groupPassed;
            if (delay >= -1) {
                // Scales only vertically from zero to full height, pivoting on the row's top edge
                // so the row grows downward.
                final Animation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setStartOffset(delay);
                animation.setDuration(ANIMATION_ITEM_DURATION);
                view.startAnimation(animation);
            }

        }
    };

    public ExpandableListController(Context context) {
        mContext = context;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // Toggles expansion from the controller's own stored state rather than the list's.
        // Returning true stops the list's default group click handling.
        if (isExpanded(groupPosition)) {
            parent.collapseGroup(groupPosition);
        } else {
            parent.expandGroup(groupPosition);
        }

        // A childless group gains no child rows from expand or collapse, so the data set is
        // refreshed to rebind the group row and redraw its state.
        if (!isGroupHasChildren[groupPosition]) {
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        if (!settingData) {
            // Flat list position of the group header, computed from mGroupStates.
            final int index = getPositionForGroup(groupPosition);

            // smoothScrollToPositionFromTop exists from API 11. Older devices fall back to
            // smoothScrollToPosition, with a bound derived from the visible child count.
            if (Build.VERSION.SDK_INT >= 11) {
                mExpadableList.smoothScrollToPositionFromTop(index, 0);
            } else {
                mExpadableList.smoothScrollToPosition(index, -mExpadableList.getChildCount()+1);
            }

            // Marks the group so its child rows animate in as they are bound, timed from this
            // moment.
            mAnimationReferences[groupPosition] = mExpandAnimationReference;
            mGroupExpandAnimationBegin[groupPosition] = System.currentTimeMillis();
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
    }

    /**
     * Needs at least one visible row for getChildAt(0). The states field holds the controller's
     * live array, not a copy.
     */
    public State getState() {
        final State state = new State();
        state.position = mExpadableList.getFirstVisiblePosition();
        state.offset = mExpadableList.getChildAt(0).getTop();
        state.states = mGroupStates;
        return state;
    }

    public boolean isDataSetted() {
        return mAdapter != null;
    }

    public void setData(List<BribeliaExpandableAdapter.GroupHolder> items) {
        setData(items, null);
    }

    /**
     * initialize resets every per-group array before the adapter is read from the list, so
     * setExpandableList with an adapter must already have run. Saved states are applied
     * afterwards, so expandGroup works against the fresh arrays.
     */
    public void setData(List<BribeliaExpandableAdapter.GroupHolder> items, State state) {
        settingData = true;
        initialize(items);
        mAdapter = (BribeliaExpandableAdapter) mExpadableList.getExpandableListAdapter();
        if (state != null) {
            // Expands each group saved as expanded. The saved array must not be longer than the
            // new group list, and groups past its end stay collapsed.
            for (int i = 0; i < state.states.length; i++) {
                switch (state.states[i]) {
                case GROUP_EXPANDED:
                case GROUP_BOX_EXPANDED:
                    mExpadableList.expandGroup(i);
                    break;
                default:
                    break;
                }
            }
            // Scroll is restored after expansion so the saved flat position refers to the same
            // expanded layout.
            mExpadableList.setSelectionFromTop(state.position, state.offset);
        }

        settingData = false;
    }

    public void setExpandableList(ExpandableListView list) {
        mExpadableList = list;
        // Reattaches an already known adapter when the controller is moved to a new list view.
        if (mAdapter != null) {
            mExpadableList.setAdapter(mAdapter);
        }
        mExpadableList.setOnGroupClickListener(this);
        mExpadableList.setOnGroupExpandListener(this);
        mExpadableList.setOnGroupCollapseListener(this);
    }

    public ExpandableListView getExpadableList() {
        return mExpadableList;
    }

    /**
     * Called by the adapter for each child row; here it only applies the group's animation
     * strategy.
     */
    public void fillChildItem(View view, IconTextView indicator, int groupPosition, int childPosition, long childId) {
        setChildAnimationIfNeeded(groupPosition, childPosition, view);
    }

    public void fillGroupItem(View view, IconTextView indicator, View indicatorBackground, TextView text,
            int groupPosition, boolean isExpanded, TagBase object) {
        // setGroupIndicator compares the stored state with isExpanded to decide whether to rotate
        // the icon, so recalculateState must run last.
        setGroupBackground(view, groupPosition);
        setGroupIndicator(indicator, indicatorBackground, groupPosition, isExpanded);
        setGroupName(text, groupPosition, object);
        recalculateState(groupPosition, isExpanded);

    }

    public boolean isExpanded(int group) {
        return mGroupStates[group] == GroupState.GROUP_EXPANDED || mGroupStates[group] == GroupState.GROUP_BOX_EXPANDED;
    }

    public int getGroupColor(int group) {
        return mGroupColors[group];
    }

    public BribeliaExpandableAdapter.GroupHolder getGroupHolder(int group) {
        return mItems.get(group);
    }

    public void invalidate() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Example: if group 0 is expanded with 3 children and group 1 is collapsed, group 2 sits at 2
     * + 3 = 5.
     */
    protected int getPositionForGroup(int group) {
        int index = group;
        for (int i = 0; i < group; i++) {
            if (isExpanded(i)) {
                index += getGroupHolder(i).children.size();
            }
        }
        return index;
    }

    protected void setChildAnimationIfNeeded(int groupPosition, int childPosition, View view) {
        mAnimationReferences[groupPosition].checkAnimation(groupPosition, childPosition, view);
    }

    /**
     * Pressed rows, focused or not, use the group color and disabled rows use the disabled color.
     * StateListDrawable picks the first matching entry, so the wildcard entry must stay last.
     */
    protected Drawable createItemBackground(int group) {
        final StateListDrawable background = new StateListDrawable();

        final Drawable drawableClicked = new ColorDrawable(mGroupColors[group]);
        background.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_focused }, drawableClicked);
        background.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused }, drawableClicked);
        background.addState(new int[] { -android.R.attr.state_enabled },
                mContext.getResources().getDrawable(R.color.eda_list_filter_item_disabled));
        background.addState(StateSet.WILD_CARD, mContext.getResources().getDrawable(R.color.eda_list_filter_item));
        return background;
    }

    /**
     * Groups with children use the plain expanded and collapsed states; childless groups use the
     * box states.
     */
    protected void recalculateState(int groupPosition, boolean isExpanded) {
        if (isGroupHasChildren[groupPosition]) {
            mGroupStates[groupPosition] = isExpanded ? GroupState.GROUP_EXPANDED : GroupState.GROUP_COLLAPSED;
        } else {
            mGroupStates[groupPosition] = isExpanded ? GroupState.GROUP_BOX_EXPANDED : GroupState.GROUP_BOX_COLLAPSED;
        }
    }

    /**
     * Builds each group's background once and reuses it on later binds.
     */
    protected void setGroupBackground(View view, int group) {
        final Drawable tmp = mGroupBackgrounds[group];
        Drawable background;
        if (mGroupBackgrounds[group] == null) {
            background = createItemBackground(group);
            mGroupBackgrounds[group] = background;
        } else {
            background = tmp;
        }

        ViewHelper.setBackground(view, background);
    }

    protected void setGroupName(TextView text, int group, TagBase object) {
        text.setText(object.name);
        text.setTextColor(mGroupTextColors[group]);
    }

    protected void setGroupIndicator(final IconTextView indicator, View indicatorBackground, final int group,
            boolean isExpanded) {
        // State from the previous bind, read before recalculateState updates it.
        boolean oldExpanded = isExpanded(group);
        indicator.setBackgroundColor(mGroupColors[group]);
        indicatorBackground.setBackgroundColor(mGroupColors[group]);
        if (isGroupHasChildren[group]) {
            // Shows the previous state's icon first. If the state flipped, the rotation plays and
            // its end listener swaps in the new icon, which recalculateState has stored by then.
            indicator.setIconChar(mGroupStates[group].icon);
            if (oldExpanded != isExpanded) {

                // Uses rotate_left_90 when the group was expanded and rotate_right_90 when it was
                // collapsed.
                final Animation animation = AnimationUtils.loadAnimation(mContext, oldExpanded ? R.anim.rotate_left_90
                        : R.anim.rotate_right_90);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        indicator.clearAnimation();
                        indicator.setIconChar(mGroupStates[group].icon);
                    }
                });
                indicator.startAnimation(animation);
            }
        } else {
            // Childless groups show the box icon and never rotate.
            indicator.setIconChar(GroupState.GROUP_BOX_COLLAPSED.icon);
        }
    }

    /**
     * Replaces every per-group array with one sized to the new list. Backgrounds and child
     * indicator colors start null and are built on first bind, and each group starts collapsed
     * with no animation.
     */
    protected void initialize(List<BribeliaExpandableAdapter.GroupHolder> items) {
        mItems = items;
        final int len = mItems.size();
        isGroupHasChildren = new boolean[len];
        mGroupColors = new int[len];
        mGroupStates = new GroupState[len];
        mAnimationReferences = new AnimationReference[len];
        mGroupExpandAnimationBegin = new long[len];
        mGroupBackgrounds = new Drawable[len];
        mChildIndicatorColors = new ColorStateList[len];
        mGroupTextColors = new ColorStateList[len];
        for (int i = 0; i < len; i++) {
            final BribeliaExpandableAdapter.GroupHolder group = getGroupHolder(i);
            isGroupHasChildren[i] = group.children.size() > 0;
            mGroupStates[i] = isGroupHasChildren[i] ? GroupState.GROUP_COLLAPSED : GroupState.GROUP_BOX_COLLAPSED;
            mGroupColors[i] = group.color;
            mAnimationReferences[i] = mNoAnimationReference;
            mGroupTextColors[i] = mContext.getResources().getColorStateList(R.color.statelist_text);
        }
    }
}
