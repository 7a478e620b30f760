/*
 * Builds and fills list rows for video items. createView inflates the row layout and stores its
 * two text views in a holder set as the view's tag. fillView later reads that tag to write the
 * item's name and duration, so it needs a view that createView produced.
 */
package ru.bribelia.eda.widget.binders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.VideoFlat;

public class VideoViewBinder implements ObjectListAdapter.ViewBinder {

    private LayoutInflater mInflater;

    public static final int ITEM_VIDEO_RESOURCE = R.layout.item_video;

    public VideoViewBinder(LayoutInflater inflater) {
        mInflater = inflater;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mInflater.inflate(ITEM_VIDEO_RESOURCE, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.item_video_name);
        holder.time = (TextView) view.findViewById(R.id.item_video_time);

        view.setTag(holder);
        return view;
    }

    @Override
    public void fillView(ViewGroup parent, View convertView, ObjectBase objectBase) {
        VideoFlat videoFlat = (VideoFlat) objectBase;
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.name.setText(videoFlat.name);
        // length is treated as whole seconds and split into zero-padded minutes and seconds: 125
        // gives "02:05", and 6000 gives "100:00" because minutes are never wrapped into hours.
        viewHolder.time.setText(String.format("%02d:%02d", videoFlat.length / 60, videoFlat.length % 60));
    }

    class ViewHolder {
        TextView name;
        TextView time;
    }

}
