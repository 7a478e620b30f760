/*
 * Feeds an expandable list from a list of group objects and hands child lookup, child counts and
 * view filling to a TreeViewBinder. Groups are read straight from the ObjectList by position,
 * while children are requested from the binder with the group object, so the adapter stores no
 * child data. A view is inflated from one of the two layout ids only when the list passes no
 * recycled view, and is then always given to the binder. The binder's returned view is what the
 * list shows, and ids come from each object's id field.
 */
package ru.bribelia.android.global.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;

public class ObjectTreeAdapter<G extends ObjectBase, C extends ObjectBase> extends BaseExpandableListAdapter {

    private final Context mContext;
    private final int mGroupLayoutId;
    private final int mChildLayoutId;
    private final ObjectList<G> mObjects;
    private final TreeViewBinder<G, C> mBinder;

    public ObjectTreeAdapter(Context context, int groupLayoutId, int childLayoutId, ObjectList<G> objects, TreeViewBinder<G, C> binder) {
        mContext = context;
        mGroupLayoutId = groupLayoutId;
        mChildLayoutId = childLayoutId;
        mObjects = objects;
        mBinder = binder;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;

        // A recycled view still holds the previous group's content when it reaches the binder.
        if (convertView == null) {
            view = createGroupView(isExpanded, parent);
        } else {
            view = convertView;
        }

        // The binder's return value is shown, so it may replace the prepared view.
        return mBinder.fillGroupView(mContext, getGroup(groupPosition), groupPosition, isExpanded, view, parent);
    }

    @Override
    public G getGroup(int groupPosition) {
        return mObjects.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mObjects.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Because hasStableIds returns true, the list treats this id as naming the same group
        // across data changes.
        return getGroup(groupPosition).id;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = createChildView(isLastChild, parent);
        } else {
            view = convertView;
        }

        return mBinder.fillChildView(mContext, getChild(groupPosition, childPosition), childPosition, groupPosition, isLastChild, view, parent);
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        // The binder takes childPosition before groupPosition, the reverse of this method's order.
        return mBinder.getChild(childPosition, groupPosition, getGroup(groupPosition));
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Asked of the binder on each call, so child counts can change without the adapter being
        // rebuilt.
        return mBinder.getChildrenCount(groupPosition, getGroup(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).id;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getChildTypeCount() {
        // With one child type and one group type, any convertView came from the same layout.
        return 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 1;
    }

    /**
     * Inflates with no parent root; subclasses can override this to choose a layout from the
     * expanded state or the parent.
     */
    protected View createGroupView(boolean isExpanded, ViewGroup parent) {
        return View.inflate(mContext, mGroupLayoutId, null);
    }

    protected View createChildView(boolean isLastChild, ViewGroup parent) {
        return View.inflate(mContext, mChildLayoutId, null);
    }

    public interface TreeViewBinder<G extends ObjectBase, C extends ObjectBase> {
        View fillGroupView(Context context, G object, int groupPosition, boolean isExpanded, View view, ViewGroup parent);
        View fillChildView(Context context, C child, int childPosition, int groupPosition, boolean isLastChild, View view, ViewGroup parent);

        C getChild(int childPosition, int groupPosition, G group);
        int getChildrenCount(int groupPosition, G group);
    }

}
