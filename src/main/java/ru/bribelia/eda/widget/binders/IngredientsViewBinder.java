/*
 * Binds expandable list rows of tags. Group and child views are inflated from layouts, and each
 * fill looks up its child views. The group's indicator, background and text are handed to
 * ExpandableListController. For child rows the controller sets the indicator state, and this
 * binder sets the tag name. No holder is cached, so every fill calls findViewById.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.TagBase;
import ru.bribelia.eda.widget.BribeliaExpandableAdapter;
import ru.bribelia.eda.widget.ExpandableListController;
import ru.bribelia.eda.widget.IconTextView;

public class IngredientsViewBinder implements BribeliaExpandableAdapter.ViewBinder {

    private final Context mContext;
    private final ExpandableListController mController;

    public IngredientsViewBinder(Context context, ExpandableListController controller) {
        mContext = context;
        mController = controller;
    }

    @Override
    public View createGroupView(ViewGroup parent) {
        // Inflating with a null root drops the layout root's layout_ attributes.
        return View.inflate(mContext, R.layout.item_tag_group, null);
    }

    @Override
    public void fillGroupView(int groupPosition, boolean isExpanded, View view, Object data) {
        TagBase group = (TagBase) data;

        IconTextView indicator = (IconTextView) view.findViewById(R.id.item_tag_indicator);
        View indicatorBackground = view.findViewById(R.id.item_tag_indicator_bg);
        TextView text = (TextView) view.findViewById(R.id.item_tag_text);

        // The controller decides how the group indicator, background and text look for this
        // position and expansion state.
        mController.fillGroupItem(view, indicator, indicatorBackground, text, groupPosition, isExpanded, group);
    }

    @Override
    public View createChildView(ViewGroup parent) {
        return View.inflate(mContext, R.layout.item_tag, null);
    }

    @Override
    public void fillChildView(int groupPosition, int childPosition, boolean isLastChild, View view, Object data) {
        TagBase child = (TagBase) data;

        IconTextView indicator = (IconTextView) view.findViewById(R.id.item_tag_indicator);
        // The child's id lets the controller show per-tag state on the indicator.
        mController.fillChildItem(view, indicator, groupPosition, childPosition, child.id);

        TextView text = (TextView) view.findViewById(R.id.item_tag_text);
        text.setText(child.name);
    }

}
