// Stand-in for CommonsWare's cwac-merge MergeAdapter (not served): a small working merge of adapters and single views.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents the added adapters and views one after another as a single list. Add all pieces
 * before the adapter is given to a ListView, since the view type count must not change after.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> mPieces = new ArrayList<ListAdapter>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    /** Adds one row showing the given view; enabled says whether it can be clicked. */
    public void addView(View view, boolean enabled) {
        addAdapter(new SingleViewAdapter(view, enabled));
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Slot slot = find(position);
        return slot.piece.getItem(slot.position);
    }

    @Override
    public long getItemId(int position) {
        Slot slot = find(position);
        return slot.piece.getItemId(slot.position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Slot slot = find(position);
        return slot.piece.getView(slot.position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(1, count);
    }

    /** Each piece's view types are shifted past those of the pieces before it. */
    @Override
    public int getItemViewType(int position) {
        Slot slot = find(position);
        int type = slot.piece.getItemViewType(slot.position);
        if (type < 0) {
            return type;
        }
        return slot.typeOffset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (ListAdapter piece : mPieces) {
            if (!piece.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        Slot slot = find(position);
        return slot.piece.isEnabled(slot.position);
    }

    /** Finds the piece holding the given overall position. */
    private Slot find(int position) {
        int start = 0;
        int typeOffset = 0;
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < start + count) {
                return new Slot(piece, position - start, typeOffset);
            }
            start += count;
            typeOffset += piece.getViewTypeCount();
        }
        throw new IndexOutOfBoundsException("position " + position + ", count " + start);
    }

    private static class Slot {
        final ListAdapter piece;
        final int position;
        final int typeOffset;

        Slot(ListAdapter piece, int position, int typeOffset) {
            this.piece = piece;
            this.position = position;
            this.typeOffset = typeOffset;
        }
    }

    /** One row holding one fixed view; the view is never recycled into other rows. */
    private static class SingleViewAdapter extends BaseAdapter {
        private final View mView;
        private final boolean mEnabled;

        SingleViewAdapter(View view, boolean enabled) {
            mView = view;
            mEnabled = enabled;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }

        @Override
        public int getItemViewType(int position) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mEnabled;
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnabled;
        }
    }
}
