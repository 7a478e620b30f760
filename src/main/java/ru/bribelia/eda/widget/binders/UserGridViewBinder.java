/*
 * Binds user avatars into grid cells of a fixed size. The caller supplies the inflater and a
 * single LayoutParams object that every cell shares. createView applies it, and fillView applies
 * it again if a cell has none.
 */
package ru.bribelia.eda.widget.binders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.UserFlat;

public class UserGridViewBinder implements ObjectListAdapter.ViewBinder {

    public static final int ITEM_GRID_USER_RESOURCE = R.layout.item_grid_user;

    private final LayoutInflater mInflater;
    /**
     * The same instance is set on every cell, so changing its fields affects all cells.
     */
    private final android.view.ViewGroup.LayoutParams mCellLayoutParams;

    public UserGridViewBinder(LayoutInflater inflater, android.view.ViewGroup.LayoutParams cellLayoutParams) {
        mInflater = inflater;
        mCellLayoutParams = cellLayoutParams;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mInflater.inflate(ITEM_GRID_USER_RESOURCE, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView)view.findViewById(R.id.user_avatar);
        view.setTag(holder);
        // Replaces the params that inflation derived from the parent, so every cell takes the
        // caller's size.
        view.setLayoutParams(mCellLayoutParams);
        return view;
    }

    @Override
    public void fillView(ViewGroup parent, View view, ObjectBase item) {
        UserFlat user = (UserFlat)item;
        ViewHolder holder = (ViewHolder)view.getTag();
        // An empty avatarUrl clears the drawable so a recycled cell does not show the previous
        // user's avatar.
        if (user.avatarUrl.length() > 0) {
            BitmapLoader.getInstance().loadBitmapForView(holder.avatar, null, user.avatarUrl, null, null);
        } else {
            holder.avatar.setImageDrawable(null);
        }
        // Reapplies the shared params only when the view has none at this point.
        if (view.getLayoutParams() == null)
            view.setLayoutParams(mCellLayoutParams);
    }

    class ViewHolder {
        ImageView avatar;
    }
}
