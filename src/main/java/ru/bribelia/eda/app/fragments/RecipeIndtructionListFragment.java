/*
 * Shows a recipe's cooking steps followed by its videos in one list, with a category header
 * between them when both exist. The step and video lists and the recipe id and name come from the
 * arguments and are written back under the same keys on save. onActivityCreated builds a
 * MergeAdapter from these once, and onItemClick acts only on video rows, opening the video URL in
 * another app.
 */
package ru.bribelia.eda.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;

import java.util.Collection;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.StepFlat;
import ru.bribelia.eda.businesslayer.objects.VideoFlat;
import ru.bribelia.eda.widget.binders.StepViewBinder;
import ru.bribelia.eda.widget.binders.VideoViewBinder;

public class RecipeIndtructionListFragment extends EdaListFragment<ObjectBase> {
    public static final String TAG = "fragments.RecipeIndtructionListFragment";
    public static final String EXTRA_STEPS = "fragments.RecipeIndtructionListFragment_steps";
    public static final String EXTRA_VIDEOS = "fragments.RecipeIndtructionListFragment_videos";
    public static final String EXTRA_RECIPE_ID = "fragments.RecipeIndtructionListFragment_recipeId";
    public static final String EXTRA_RECIPE_NAME = "fragments.RecipeIndtructionListFragment_recipeName";

    /**
     * Step list given both to the step adapter and to StepViewBinder, together with the recipe id
     * and name.
     */
    private ObjectList<StepFlat> mSteps;

    private ObjectList<VideoFlat> mVideos;

    private String mRecipeName;

    private long mRecipeId;

    /**
     * Creates new instance of {@link ru.bribelia.eda.app.fragments.RecipeIndtructionListFragment}.
     *
     * @param args Args for fragment initialization.
     * @return New instance of fragment.
     */
    public static RecipeIndtructionListFragment newInstance(Bundle args) {
        RecipeIndtructionListFragment recipeIndtructionListFragment = new RecipeIndtructionListFragment();
        recipeIndtructionListFragment.setArguments(args);
        return recipeIndtructionListFragment;
    }

    @Override
    protected void initializeFieldsAndData(Bundle fragmentArgs, boolean savedIsEmpty) {
        super.initializeFieldsAndData(fragmentArgs, savedIsEmpty);

        mSteps = new ObjectList<StepFlat>();
        // Each collection is passed to addAll unchecked, so the arguments are expected to hold
        // both lists.
        Collection<StepFlat> stepList = (Collection<StepFlat>) fragmentArgs.getSerializable(EXTRA_STEPS);
        mSteps.addAll(stepList);

        mVideos = new ObjectList<VideoFlat>();
        Collection<VideoFlat> videoList = (Collection<VideoFlat>) fragmentArgs.getSerializable(EXTRA_VIDEOS);
        mVideos.addAll(videoList);

        // Id and name are read and saved under literal RecipeTabFragment keys, not EXTRA_RECIPE_ID
        // or EXTRA_RECIPE_NAME; save and restore use the same literals.
        mRecipeId = fragmentArgs.getLong("fragments.RecipeTabFragment_recipeId");
        mRecipeName = fragmentArgs.getString("fragments.RecipeTabFragment_recipeName");
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        outState.putSerializable(EXTRA_STEPS, mSteps);
        outState.putSerializable(EXTRA_VIDEOS, mVideos);

        outState.putLong("fragments.RecipeTabFragment_recipeId", mRecipeId);
        outState.putString("fragments.RecipeTabFragment_recipeName", mRecipeName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A transparent selector and no divider give the rows no tap highlight and no separator
        // lines.
        getListView().setSelector(getResources().getDrawable(R.color.transparent));
        getListView().setDivider(null);
        getListView().setDividerHeight((int) getResources().getDimension(R.dimen.divider_height_none));

        firstStartLoadComplete();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init adapter
        if (getAdapter() == null) {
            MergeAdapter mergeAdapter = new MergeAdapter();
            if (mSteps.size() > 0) {
                ObjectListAdapter stepAdapter = new ObjectListAdapter(mSteps,
                        new StepViewBinder(getActivity(), mSteps, mRecipeId, mRecipeName)) {
                    @Override
                    public boolean areAllItemsEnabled() {
                        // Tells the list that not every row is enabled, so it asks about each step
                        // row on its own.
                        return false;
                    }
                };
                mergeAdapter.addAdapter(stepAdapter);
            }

            // add video category header view
            if (mVideos.size() > 0 && mSteps.size() > 0) {
                View categoryView = getActivity().getLayoutInflater()
                        .inflate(R.layout.view_category, getListView(), false);
                ((TextView) categoryView.findViewById(R.id.view_category))
                        .setText(R.string.caption_recipe_category_video);
                // The header is added as not enabled, so tapping it does nothing.
                mergeAdapter.addView(categoryView, false);
            }

            if (mVideos.size() > 0) {
                ObjectListAdapter videoAdapter = new ObjectListAdapter(mVideos,
                        new VideoViewBinder(getActivity().getLayoutInflater()));
                mergeAdapter.addAdapter(videoAdapter);
            }

            setAdapter(mergeAdapter);
        } else
            setAdapter(getAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // position counts across the merged adapters, header included, so getItem returns a step,
        // a header view or a video.
        Object object = getAdapter().getItem(position);

        // define action based on class object
        if (object instanceof VideoFlat) {
            VideoFlat video = (VideoFlat) object;

            // The MIME type is found from the URL's file extension; for an unknown extension it is
            // null and the intent carries only the URI.
            String extension = MimeTypeMap.getFileExtensionFromUrl(video.url);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            mediaIntent.setDataAndType(Uri.parse(video.url), mimeType);
            startActivity(mediaIntent);
        }
    }
}
