/*
 * Serves a two-level list from a list of GroupHolder entries, each holding one group object and
 * its children. Counts and items are read from that list on every call, so a change to it shows
 * only after the adapter is notified. Views are recycled: the binder creates a view only when no
 * convertView is passed in, and fills the view again on every call.
 */
package ru.bribelia.eda.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;

/**
 * Two-level adapter over group holders; views are created and filled by the binder.
 */
public class BribeliaExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * A group object with its color and children.
     */
    public static class GroupHolder {

        public ObjectBase group;

        public int color;

        /**
         * Starts empty; callers fill it after the holder is built.
         */
        public List<ObjectBase> children = new ArrayList<ObjectBase>();

        public GroupHolder(ObjectBase group, int color) {
            this.group = group;
            this.color = color;
        }
    }

    /**
     * Creation is kept apart from filling, so a recycled view skips creation but is filled afresh
     * for its new position.
     */
    public interface ViewBinder {
        View createGroupView(ViewGroup parent);

        void fillGroupView(int groupPosition, boolean isExpanded, View view, Object object);

        View createChildView(ViewGroup parent);

        void fillChildView(int groupPosition, int childPosition, boolean isLastChild, View view, Object object);
    }

    /**
     * Kept as passed, not copied, so later edits the caller makes to the list are what the adapter
     * shows.
     */
    private final List<GroupHolder> mData;

    private final ViewBinder mBinder;

    public BribeliaExpandableAdapter(List<GroupHolder> data, ViewBinder binder) {
        mData = data;
        mBinder = binder;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(groupPosition).children.size();
    }

    @Override
    public ObjectBase getGroup(int groupPosition) {
        return mData.get(groupPosition).group;
    }

    @Override
    public ObjectBase getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, so they shift when groups are added or removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids come from the object's id field rather than from its position.
        return getChild(groupPosition, childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        // Child ids repeat (the same ingredient under several measures), so they are not stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view keeps whatever the previous row set on it, so fillGroupView must set
        // every part it uses.
        View view = convertView;
        if (view == null) {
            view = mBinder.createGroupView(parent);
        }
        mBinder.fillGroupView(groupPosition, isExpanded, view, getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mBinder.createChildView(parent);
        }
        mBinder.fillChildView(groupPosition, childPosition, isLastChild, view, getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected.
        return true;
    }
}
