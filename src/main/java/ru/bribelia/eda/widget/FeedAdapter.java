/*
 * Adapts feed items to a ListView with more than one row layout. Each item's type picks a view
 * type, the view type indexes the binder array, and that binder creates the row and fills it.
 */
package ru.bribelia.eda.widget;

import android.view.View;
import android.view.ViewGroup;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.businesslayer.objects.FeedItem;
import ru.bribelia.eda.widget.binders.FeedViewBinder;

public class FeedAdapter extends ObjectListAdapter {
    private final FeedViewBinder[] mBinders;

    public FeedAdapter(ObjectList<? extends ObjectBase> object, FeedViewBinder[] binders) {
        // The first binder is handed to the base adapter as its default; all binders are kept for
        // lookup by type.
        super(object, binders[0]);
        mBinders = binders;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per binder, so the ListView recycles rows separately for each binder.
        return mBinders.length;
    }

    @Override
    public FeedItem getItem(int position) {
        return (FeedItem) super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        int item;
        // Types 4 and 8 map to binder 1 and every other type to binder 0, so feeds with such items
        // need at least two binders.
        switch (getItem(position).type) {
        case 4:
        case 8:
            item = 1;
            break;
        default:
            item = 0;
            break;
        }
        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        final FeedViewBinder binder = getViewBinder(type);

        View view;
        // The ListView passes back only a recycled row of the same view type, so it fits this
        // binder's layout.
        if (convertView != null) {
            view = convertView;
        } else {
            view = binder.createView(parent);
        }
        binder.fillView(parent, view, getItem(position));
        return view;
    }

    public FeedViewBinder getViewBinder(int type) {
        return mBinders[type];
    }
}
