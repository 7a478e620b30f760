/*
 * Binds an expandable tag list. Group rows and child rows are both inflated fresh from tag
 * layouts, and the indicator and the rest of each row's state are handed to the shared
 * ExpandableListController. Only the child's name text is set here directly.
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

public class TagViewBinder implements BribeliaExpandableAdapter.ViewBinder {

    /**
     * Used only to inflate the group and child layouts.
     */
    private final Context mContext;

    private final ExpandableListController mController;

    public TagViewBinder(Context context, ExpandableListController listController) {
        mContext = context;
        mController = listController;
    }

    @Override
    public View createGroupView(ViewGroup parent) {
        // No holder is kept, so fillGroupView looks up its three views on every call.
        return View.inflate(mContext, R.layout.item_tag_group, null);
    }

    @Override
    public void fillGroupView(int groupPosition, boolean isExpanded, View view, Object object) {
        // The cast assumes every group object is a TagBase.
        TagBase item = (TagBase)object;
        IconTextView indicator = (IconTextView)view.findViewById(R.id.item_tag_indicator);
        View indicatorBackground = view.findViewById(R.id.item_tag_indicator_bg);
        TextView text = (TextView)view.findViewById(R.id.item_tag_text);

        mController.fillGroupItem(view, indicator, indicatorBackground, text, groupPosition, isExpanded, item);
    }

    @Override
    public View createChildView(ViewGroup parent) {
        return View.inflate(mContext, R.layout.item_tag, null);
    }

    @Override
    public void fillChildView(int groupPosition, int childPosition, boolean isLastChild, View view, Object object) {
        TagBase item = (TagBase)object;
        IconTextView indicator = (IconTextView)view.findViewById(R.id.item_tag_indicator);
        // The child's indicator goes to the controller together with the row positions and the
        // tag's id.
        mController.fillChildItem(view, indicator, groupPosition, childPosition, item.id);
        TextView text = (TextView)view.findViewById(R.id.item_tag_text);
        // The name is set on each fill, replacing whatever a recycled child row showed.
        text.setText(item.name);
    }
}
