/*
 * Shows one full recipe in an inflated layout and sends taps on its photo, photos, comments,
 * rating and author blocks to other screens. The recipe arrives serialized in the arguments, is
 * kept in mObject and is written back on save. Both onViewCreated and updateRecipe pass it to
 * fillData, which shows or hides each block. fillData registers this fragment as click listener
 * only on views it shows, so onClick can dispatch purely on the tapped view's id.
 */
package ru.bribelia.eda.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.PhotoAddActivity;
import ru.bribelia.eda.app.PhotoPagerActivity;
import ru.bribelia.eda.businesslayer.objects.RecipeFull;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;

public class RecipeFragment extends EdaFragment<RecipeFull> implements View.OnClickListener {
    public static final String TAG = "fragments.RecipeFragment";
    /**
     * Bundle key used both for the arguments and for the saved state, so the recipe is saved under
     * the same name it is read from.
     */
    public static final String EXTRA_RECIPE = "fragments.RecipeFragment_recipe";

    /**
     * Creates new instance of {@link RecipeFragment}.
     */
    public static RecipeFragment newInstance(Bundle args) {
        RecipeFragment recipeFragment = new RecipeFragment();
        recipeFragment.setArguments(args);
        return recipeFragment;
    }

    @Override
    protected void initializeFieldsAndData(Bundle fragmentArgs, boolean savedIsEmpty) {
        super.initializeFieldsAndData(fragmentArgs, savedIsEmpty);
        // The cast expects a RecipeFull, or null, under EXTRA_RECIPE; any other Serializable
        // stored there throws ClassCastException.
        mObject = (RecipeFull) fragmentArgs.getSerializable(EXTRA_RECIPE);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        // Saves whatever mObject holds now, including a recipe set later by updateRecipe, so a
        // restored fragment shows the latest one.
        outState.putSerializable(EXTRA_RECIPE, mObject);
    }

    @Override
    protected void onAttachLayout(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is true, so the recipe layout is added straight into the parent the base
        // class supplies.
        inflater.inflate(R.layout.layout_recipe, parent, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fillData looks views up through getView(), so it can run only from here on, once the
        // view exists.
        fillData();
        firstStartLoadComplete();
    }

    /**
     * Every branch opens its screen with the same request code REQUEST_CODE_CHANGED.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recipe_photo:
            case R.id.recipe_photos_btn: {
                // analytics
                AnalyticsEdaHelper.sendUIEvent(AnalyticsEdaHelper.Actions.RecipeScreen.GALLERY_TAP_PHOTO,
                        AnalyticsEdaHelper.getFormedRecipePath(mObject.id, mObject.name));

                // The main photo and the photo-count button both open the photo pager for this
                // recipe's id and name.
                Intent photoPagerIntent = PhotoPagerActivity.getPhotoPagerIntent(getActivity(), mObject.id, mObject.name);
                startActivityForResult(photoPagerIntent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
                break;
            }
            case R.id.recipe_photos_btn_add: {
                // analytics
                AnalyticsEdaHelper.sendUIEvent(AnalyticsEdaHelper.Actions.RecipeScreen.GALLERY_TAP_BUTTON,
                        AnalyticsEdaHelper.getFormedRecipePath(mObject.id, mObject.name));

                Intent photoAddIntent = PhotoAddActivity.getPhotoAddIntent(getActivity(), mObject.id, mObject.name);
                startActivityForResult(photoAddIntent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
                break;
            }
            case R.id.recipe_comments_btn:
            case R.id.recipe_comments_btn_add: {
                // analytics
                AnalyticsEdaHelper.sendUGCEvent(AnalyticsEdaHelper.Actions.RecipeScreen.WRITE_COMMENT_UP,
                        AnalyticsEdaHelper.getFormedRecipePath(mObject.id, mObject.name));

                Intent commentsIntent = DashboardActivity.getCommentListIntent(
                        getActivity(), 1, mObject.id, mObject.name);
                startActivityForResult(commentsIntent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
                break;
            }
            case R.id.recipe_rating_btn:
            case R.id.recipe_rating_btn_add: {
                // This branch sends no analytics event and passes the whole recipe to the rate
                // screen along with its id.
                Intent ratingIntent = DashboardActivity.getRateIntent(getActivity(), mObject.id, mObject);
                startActivityForResult(ratingIntent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
                break;
            }
            case R.id.recipe_author_block: {
                // analytics
                AnalyticsEdaHelper.sendUIEvent(AnalyticsEdaHelper.Actions.RecipeScreen.RECIPE_AUTHOR_RECIPE,
                        AnalyticsEdaHelper.getFormedRecipePath(mObject.id, mObject.name));

                // start user activity for selected user
                Intent intentUser = DashboardActivity.getUserIntent(getActivity(), mObject.author.id);
                startActivityForResult(intentUser, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
                break;
            }
        }


    }

    /**
     * Updates fragment data and fills data on UI.
     *
     * @param recipe Recipe.
     */
    public void updateRecipe(RecipeFull recipe) {
        // For a real recipe fillData calls getView(), so this must be called only while the
        // fragment's view exists.
        mObject = recipe;
        fillData();
    }

    /**
     * Fills data on UI.
     */
    private void fillData() {

        // Nothing is drawn for a missing recipe or for the shared RECIPE_FULL_EMPTY placeholder,
        // which is matched by identity, not equality.
        if (mObject == null || mObject == RecipeFull.RECIPE_FULL_EMPTY)
            return;

        ImageView photoImageView = (ImageView) getView().findViewById(R.id.recipe_photo);
        // photoUrl must be non-null; an empty string counts as no photo, so the image is cleared
        // and the block hidden.
        boolean photoPresent = mObject.photoUrl.length() > 0;

        if (photoPresent) {
            // The photo is clickable only when it has a URL, so onClick never opens the pager from
            // an empty image.
            photoImageView.setOnClickListener(this);
            BitmapLoader.getInstance().loadBitmapForView(photoImageView, null, mObject.photoUrl,
                    AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_show), null);
        } else
            photoImageView.setImageDrawable(null);
        ViewHelper.setBlockPresent(photoImageView, photoPresent);

        // name
        TextView nameTextView = (TextView) getView().findViewById(R.id.recipe_name);
        nameTextView.setText(mObject.name);

        // tags & time
        View tagsTimeHolderView = getView().findViewById(R.id.recipe_tag_time_holder);
        boolean tagsPresent = mObject.tags.size() > 0;
        boolean timeToCookPresent = mObject.timeToCook > 0;
        // The holder is shown if either part exists; the tags view and the time view plus its icon
        // are then toggled on their own inside it.
        boolean tagsTimeBlockPresent = tagsPresent || timeToCookPresent;

        if (tagsTimeBlockPresent) {
            // tags
            TextView tagsTextView = (TextView) getView().findViewById(R.id.recipe_tags);
            if (tagsPresent) {
                // Joins tag names with a comma and space, for example tags "Soup" and "Quick" give
                // "Soup, Quick"; starting from element 0 needs at least one tag, which tagsPresent
                // guarantees.
                StringBuilder tagsStringBuilder = new StringBuilder(mObject.tags.get(0).name);
                for (int i = 1; i < mObject.tags.size(); i++)
                    tagsStringBuilder.append(", ").append(mObject.tags.get(i).name);
                tagsTextView.setText(tagsStringBuilder.toString());
            }
            ViewHelper.setBlockPresent(tagsTextView, tagsPresent);

            // time to cook
            TextView timeToCookTextView = (TextView) getView().findViewById(R.id.recipe_time_to_cook);
            View timeToCookIconView = getView().findViewById(R.id.recipe_time_icon);
            if (timeToCookPresent) {
                // The word for "minutes" is picked from R.array.minutes to match timeToCook, and
                // the pattern gets the number and that word as its two arguments.
                String minute = StringHelper.formatRussianNumeral(getActivity(), mObject.timeToCook,
                        R.array.minutes);
                timeToCookTextView.setText(getString(R.string.caption_recipe_time_to_cook_pattern,
                        mObject.timeToCook, minute));
            }
            ViewHelper.setBlockPresent(timeToCookTextView, timeToCookPresent);
            ViewHelper.setBlockPresent(timeToCookIconView, timeToCookPresent);
        }
        ViewHelper.setBlockPresent(tagsTimeHolderView, tagsTimeBlockPresent);

        // photos
        boolean photosPresent = mObject.photoCount > 0;
        View photosButtonView = getView().findViewById(R.id.recipe_photos_btn);
        View photosAddButtonView = getView().findViewById(R.id.recipe_photos_btn_add);
        // Each count has a pair of views: a positive count shows the count button with its number,
        // zero shows the add button, and only the visible one gets the listener.
        if (photosPresent) {
            photosButtonView.setOnClickListener(this);
            TextView photosTextView = (TextView) getView().findViewById(R.id.recipe_photos);
            photosTextView.setText(Integer.toString(mObject.photoCount));
        } else {
            photosAddButtonView.setOnClickListener(this);
        }
        ViewHelper.setBlockPresent(photosButtonView, photosPresent);
        ViewHelper.setBlockPresent(photosAddButtonView, !photosPresent);

        // comments
        boolean commentPresent = mObject.commentCount > 0;
        View commentButtonView = getView().findViewById(R.id.recipe_comments_btn);
        View commentButtonAddView = getView().findViewById(R.id.recipe_comments_btn_add);
        if (commentPresent) {
            commentButtonView.setOnClickListener(this);
            TextView commentsTextView = (TextView) getView().findViewById(R.id.recipe_comments);
            commentsTextView.setText(Integer.toString(mObject.commentCount));
        } else {
            commentButtonAddView.setOnClickListener(this);
        }
        ViewHelper.setBlockPresent(commentButtonView, commentPresent);
        ViewHelper.setBlockPresent(commentButtonAddView, !commentPresent);

        // rating
        boolean ratingPresent = mObject.recommendedCount > 0;
        View ratingButtonView = getView().findViewById(R.id.recipe_rating_btn);
        View ratingButtonAddView = getView().findViewById(R.id.recipe_rating_btn_add);
        if (ratingPresent) {
            ratingButtonView.setOnClickListener(this);
            TextView ratingTextView = (TextView) getView().findViewById(R.id.recipe_rating);
            // Share of recommendations among recommended plus cooked, in float and then rounded,
            // for example 3 recommended and 1 cooked give 300 / 4 = 75.
            ratingTextView.setText(Integer.toString(Math.round(100.0F * mObject.recommendedCount /
                    (mObject.recommendedCount + mObject.cookedCount))));
        } else {
            ratingButtonAddView.setOnClickListener(this);
        }
        ViewHelper.setBlockPresent(ratingButtonView, ratingPresent);
        ViewHelper.setBlockPresent(ratingButtonAddView, !ratingPresent);

        // history
        View historyBlockView = getView().findViewById(R.id.recipe_history_block);
        // The history block is hidden on every fill, whatever the recipe holds.
        ViewHelper.setBlockPresent(historyBlockView, false);

        // author
        View authorBlockView = getView().findViewById(R.id.recipe_author_block);
        boolean authorPresent = mObject.author != null;
        if (authorPresent) {
            authorBlockView.setOnClickListener(this);
            // avatar
            ImageView avatarImageView = (ImageView) getView().findViewById(R.id.recipe_author_avatar);
            // avatarUrl must be non-null; an empty one clears the avatar image rather than
            // loading.
            boolean avatarPresent = mObject.author.avatarUrl.length() > 0;
            if (avatarPresent) {
                BitmapLoader.getInstance().loadBitmapForView(avatarImageView, null, mObject.author.avatarUrl,
                        AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_show), null);
            } else
                avatarImageView.setImageDrawable(null);

            // name
            TextView authorNameTextView = (TextView) getView().findViewById(R.id.recipe_author_name);
            authorNameTextView.setText(mObject.author.name);

            // published
            TextView publishedDateTextView = (TextView) getView().findViewById(R.id.recipe_author_date_published);
            // The publish date is formatted against the current time, taken at each fill.
            String publishedDate = StringHelper.dateToAfishString(getActivity(),
                    Calendar.getInstance().getTime(), mObject.datePublished);
            // Only Sex.FEMALE picks the female caption; any other value falls to the male caption.
            if (mObject.author.sex == CommonConstants.Sex.FEMALE) {
                // The shared two-argument pattern is filled with the caption and the formatted
                // date.
                publishedDateTextView.setText(
                        getString(R.string.caption_recipe_time_to_cook_pattern,
                                getString(R.string.caption_recipe_author_add_female), publishedDate));
            } else {
                publishedDateTextView.setText(
                        getString(R.string.caption_recipe_time_to_cook_pattern,
                                getString(R.string.caption_recipe_author_add_male), publishedDate));
            }
        }
        ViewHelper.setBlockPresent(authorBlockView, authorPresent);

        firstStartLoadComplete();
    }
}
