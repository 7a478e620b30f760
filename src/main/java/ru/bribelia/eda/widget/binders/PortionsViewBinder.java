/*
 * Binds portion strings into spinner rows whose layout root is itself the text view.
 */
package ru.bribelia.eda.widget.binders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bribelia.android.global.widget.FilterabableListAdapter;
import ru.bribelia.eda.R;

public class PortionsViewBinder implements FilterabableListAdapter.ViewBinder<String> {
    public static final int ITEM_PORTIONS_RESOURCE = R.layout.item_spinner;

    private final LayoutInflater mInflater;

    public PortionsViewBinder(LayoutInflater inflater) {
        mInflater = inflater;
    }

    @Override
    public View createView(ViewGroup parent) {
        return mInflater.inflate(ITEM_PORTIONS_RESOURCE, parent, false);
    }

    @Override
    public void fillView(ViewGroup parent, View view, String portion) {
        // The inflated root must be a TextView, or this cast fails.
        TextView portionsText = (TextView) view;
        portionsText.setText(portion);
    }
}
