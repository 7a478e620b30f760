/*
 * Binds one cooking step row: a numbered description with the number in bold, plus an optional
 * photo. Tapping the photo sends an analytics event and opens a photo pager over the whole step
 * list, starting at this step. So the binder holds the full list and the parent recipe id and
 * name, and passes them all into the pager intent.
 */
package ru.bribelia.eda.widget.binders;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.StepsPhotoPagerActivity;
import ru.bribelia.eda.businesslayer.objects.StepBase;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;

public class StepViewBinder implements ObjectListAdapter.ViewBinder {

    public static final int ITEM_STEP_RESOURCE = R.layout.item_step;

    private final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * The same list is handed to the pager, and indexOf on it gives the starting page.
     */
    private final ArrayList<? extends StepBase> mSteps;
    private final long mParentId;
    /**
     * Only read, as a label for analytics and for the pager intent.
     */
    private String mRecipeName;

    public StepViewBinder(Context context, ArrayList<? extends StepBase> steps, long parentId, String recipeName) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mSteps = steps;
        mParentId = parentId;
        mRecipeName = recipeName;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mInflater.inflate(ITEM_STEP_RESOURCE, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.step = (TextView)view.findViewById(R.id.item_step_description);
        holder.photo = (ImageView)view.findViewById(R.id.item_step_photo);
        view.setTag(holder);
        return view;
    }

    @Override
    public void fillView(ViewGroup parent, View view, final ObjectBase item) {
        StepBase step = (StepBase) item;
        ViewHolder holder = (ViewHolder) view.getTag();

        String priority = Integer.toString(step.priority);
        // The bold span covers the first priority.length() characters, so it marks the step number
        // only while text_step_description_pattern starts with the priority argument. For example,
        // priority 12 bolds characters 0 and 1.
        SpannableString span = new SpannableString(mContext.getString(R.string.text_step_description_pattern, priority, step.description));
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, priority.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.step.setText(span);

        final boolean hasPhoto = step.photoUrl.length() > 0;
        if (hasPhoto) {
            BitmapLoader.getInstance().loadBitmapForView(holder.photo, null, step.photoUrl, null, null);
            // Visibility is set back to VISIBLE because a recycled row may have been hidden by an
            // earlier step that had no photo.
            holder.photo.setVisibility(View.VISIBLE);
        } else {
            // Hiding the view and clearing its drawable removes the previous step's photo from a
            // recycled row.
            holder.photo.setVisibility(View.GONE);
            holder.photo.setImageDrawable(null);
        }

        // Each fill replaces the previous listener, so a recycled row opens the pager at its
        // current step. item is final so the listener can capture it.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEdaHelper.sendUIEvent("StepByStep", AnalyticsEdaHelper.getFormedRecipePath(mParentId, mRecipeName));
                // indexOf compares with equals. If item is not in mSteps, the pager is given -1.
                mContext.startActivity(StepsPhotoPagerActivity.createIntent(mContext, mSteps, mSteps.indexOf(item), mParentId, mRecipeName));
            }
        });
    }

    class ViewHolder {
        TextView step;
        ImageView photo;
    }
}
