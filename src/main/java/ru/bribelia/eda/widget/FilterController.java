/*
 * Turns the expandable tag list into a filter picker. Clicking a child selects that tag for its
 * group and collapses the group, clicking a childless group makes the group itself the tag, and
 * clicking a group that already holds a selection clears it. Selections live in each
 * TagGroupHolder's selected field and go out to an ITagFilterListener as add and remove calls.
 * Overrides of the base row styling show selected groups in their group color, with the chosen
 * icon and the selected tag's name, and analytics events are sent on clicks and clears.
 */
package ru.bribelia.eda.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.TagBase;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.helper.ViewHelper;

public class FilterController extends ExpandableListController implements ExpandableListView.OnChildClickListener {

    public interface ITagFilterListener {
        void addTag(ObjectBase tag, int color);

        void removeTag(ObjectBase tag);
    }

    /**
     * Group data plus the tag currently chosen for it, or null when none is chosen.
     */
    public static class TagGroupHolder extends BribeliaExpandableAdapter.GroupHolder {

        public ObjectBase selected;

        public TagGroupHolder(ObjectBase group, int color, ObjectBase selected) {
            super(group, color);
            this.selected = selected;
        }

    }

    public final static String TAG = "widget.FilterController";

    protected ITagFilterListener mListener;

    /**
     * Text color for groups showing a selected tag, loaded once from resources.
     */
    protected int mGroupSelectedTextColor;

    public FilterController(Context context) {
        super(context);
        mGroupSelectedTextColor = mContext.getResources().getColor(R.color.eda_text_pressed);
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // A selected group is cleared first, and a childless unselected group becomes its own
        // selection. Either way the base class then toggles expansion.
        if (getGroupHolder(groupPosition).selected != null) {
            setSelectForGroup(groupPosition, null);
        } else if (!isGroupHasChildren[groupPosition] && getGroupHolder(groupPosition).selected == null) {
            setSelectForGroup(groupPosition, mItems.get(groupPosition).group);
        }

        // Logged with the group's name after any change to the selection.
        final String name = getGroupHolder(groupPosition).group.name;
        AnalyticsEdaHelper.sendUIEvent(AnalyticsEdaHelper.getFormedFilterPath(name), name);


        return super.onGroupClick(parent, view, groupPosition, id);
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Picking a child replaces the group's selection and closes the group.
        setSelectForGroup(groupPosition, getGroupHolder(groupPosition).children.get(childPosition));
        parent.collapseGroup(groupPosition);
        sendAnalitycs(groupPosition, childPosition);
        return true;
    }

    private void sendAnalitycs(int groupPosition, int childPosition) {
        TagGroupHolder group = getGroupHolder(groupPosition);
        String name = group.group.name;
        String nameChild = group.children.get(childPosition).name;

        AnalyticsEdaHelper.sendUIEvent(AnalyticsEdaHelper.getFormedFilterPath(name), nameChild);
    }

    private void sendAnalitycsClear(int groupPosition) {
        TagGroupHolder group = getGroupHolder(groupPosition);
        String name = group.group.name;
        // Reports the tag being cleared when there is one; this runs before selected is
        // overwritten.
        if (group.selected != null) {
            name = group.selected.name;
        }
        AnalyticsEdaHelper.sendUIEvent("cleanFilterRecipe", name);
    }

    @Override
    protected void setGroupBackground(View view, int group) {
        if (getGroupHolder(group).selected == null) {
            super.setGroupBackground(view, group);
        } else {
            // Selected groups get a flat fill in the group color instead of the cached state-list
            // background.
            view.setBackgroundColor(mGroupColors[group]);
        }
    }

    @Override
    protected void setGroupIndicator(IconTextView indicator, View indicatorBackground, int group, boolean isExpanded) {
        // Childless selected groups show the chosen icon. Every other group falls through to the
        // base method, which draws the icon of its stored state.
        if (!isGroupHasChildren[group] && getGroupHolder(group).selected != null) {
            indicator.setIconChar(ExpandableListController.GroupState.GROUP_CHOSEN.icon);
            indicator.setBackgroundColor(mGroupColors[group]);
            indicatorBackground.setBackgroundColor(mGroupColors[group]);
        } else {
            super.setGroupIndicator(indicator, indicatorBackground, group, isExpanded);
        }
    }

    @Override
    protected void setGroupName(TextView text, int group, TagBase object) {
        final ObjectBase selected = getGroupHolder(group).selected;
        if (selected == null) {
            super.setGroupName(text, group, object);
        } else {
            text.setText(selected.name);
            text.setTextColor(mGroupSelectedTextColor);
        }
    }

    @Override
    protected void recalculateState(int groupPosition, boolean isExpanded) {
        // A group holding a selection stays GROUP_CHOSEN whether or not it is expanded.
        if (getGroupHolder(groupPosition).selected == null) {
            super.recalculateState(groupPosition, isExpanded);
        } else {
            mGroupStates[groupPosition] = ExpandableListController.GroupState.GROUP_CHOSEN;
        }
    }

    @Override
    public void setData(List<BribeliaExpandableAdapter.GroupHolder> items) {
        // Only this overload marks preselected groups right away. With the two-argument overload
        // they become GROUP_CHOSEN when their rows are bound, through recalculateState.
        super.setData(items);
        for (int i = 0; i < items.size(); i++) {
            final TagGroupHolder group = getGroupHolder(i);
            if (group.selected != null) {
                mGroupStates[i] = ExpandableListController.GroupState.GROUP_CHOSEN;
            }
        }
    }

    @Override
    public TagGroupHolder getGroupHolder(int group) {
        // Every group holder must be a TagGroupHolder, or this cast fails.
        return (TagGroupHolder) super.getGroupHolder(group);
    }

    @Override
    public void fillChildItem(View view, IconTextView indicator, int groupPosition, int childPosition, long id) {
        super.fillChildItem(view, indicator, groupPosition, childPosition, id);
        // After the base animation step, applies the cached pressed-state background and the
        // indicator colors.
        setChildBackground(view, id, groupPosition);
        setChildIndicatorColor(indicator, groupPosition);
    }

    @Override
    public void setExpandableList(ExpandableListView list) {
        super.setExpandableList(list);
        // Child clicks are handled here; the base class registers no child click listener.
        mExpadableList.setOnChildClickListener(this);
    }

    public void setListener(ITagFilterListener listener) {
        mListener = listener;
    }

    /**
     * Updates the stored state at once; the row redraws on its next bind. Clearing calls removeTag
     * only when a tag was selected and a listener is set, while selecting calls only addTag,
     * passing the group color.
     */
    public void setSelectForGroup(int groupPosition, ObjectBase tag) {
        final TagGroupHolder group = getGroupHolder(groupPosition);

        if (tag == null) {
            if (isGroupHasChildren[groupPosition]) {
                mGroupStates[groupPosition] = ExpandableListController.GroupState.GROUP_COLLAPSED;
            } else {
                mGroupStates[groupPosition] = ExpandableListController.GroupState.GROUP_BOX_COLLAPSED;
            }

            if (mListener != null && group.selected != null) {
                sendAnalitycsClear(groupPosition);
                mListener.removeTag(group.selected);
            }

        } else {
            mGroupStates[groupPosition] = ExpandableListController.GroupState.GROUP_CHOSEN;
            if (mListener != null) {
                mListener.addTag(tag, mGroupColors[groupPosition]);
            }
        }
        group.selected = tag;
    }

    protected void setChildBackground(View view, long id, int group) {
        // Cached by child id across all groups, so each id keeps the background built for the
        // group that first bound it.
        final Drawable tmp = mChildBackgrounds.get(id);
        Drawable background;

        if (tmp == null) {
            background = createItemBackground(group);
            mChildBackgrounds.put(id, background);
        } else {
            background = tmp;
        }
        ViewHelper.setBackground(view, background);
    }

    protected void setChildIndicatorColor(IconTextView view, int group) {
        final ColorStateList color = mChildIndicatorColors[group];
        if (color == null) {
            // Disabled maps to the disabled text color, enabled and not pressed maps to the group
            // color, and enabled and pressed maps to the pressed text color. State sets are
            // matched in order.
            final int[] disabled = new int[] { -android.R.attr.state_enabled };
            final int[] colors = new int[] { mContext.getResources().getColor(R.color.eda_text_disabled),
                    mGroupColors[group], mContext.getResources().getColor(R.color.eda_text_pressed) };

            final ColorStateList tmp = new ColorStateList(new int[][] { disabled,
                    new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed },
                    new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed } }, colors);
            mChildIndicatorColors[group] = tmp;
            view.setTextColor(tmp);
        } else {
            view.setTextColor(color);
        }
    }
}
