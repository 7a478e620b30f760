/*
 * Shows a recipe's rating screen: a percentage and a like count, a three-stop seek bar for the
 * current user's own rate, and a 4×2 grid of up to eight users who recommend the recipe.
 * refreshData is the hub: with no recipe it starts RecipeLoader, whose success calls refreshData
 * again; with a recipe it fills the views and starts UserLoader unless an adapter already exists.
 * Releasing the bar snaps it to a stop and passes the rate to RatePoster. On success RatePoster
 * records the rate in objectOldRate and clears both the recipe and the adapter, so the next
 * refreshData refetches them. Failures and cancels also call refreshData, which puts the bar back
 * on the recipe's stored rate.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.CommonConstants.RateType;
import ru.bribelia.eda.CommonConstants.Sex;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.businesslayer.OnlineRecipeProvider;
import ru.bribelia.eda.businesslayer.OnlineUserProvider;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.businesslayer.objects.UserFlat;
import ru.bribelia.eda.datalayer.EdaApiResult;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.helper.StubHelper;
import ru.bribelia.eda.widget.RateWidget;
import ru.bribelia.eda.widget.binders.UserGridViewBinder;

/**
 * mObject holds the loaded recipe; throughout the class a null mObject means the recipe must be
 * fetched again by mRecipeId.
 */
public class RateFragment extends EdaFragment<RecipeBase> {

    public static final String TAG = "fragments.RateFragment";

    /**
     * Progress units per rate stop. With PROGRESS_VALUE_MAX at 2000 the bar has stops at 0, 1000
     * and 2000, and PROGRESS_STEP_HALF (500) is the snapping threshold used when a touch ends.
     */
    public static final int PROGRESS_STEP = 1000;
    public static final int PROGRESS_STEP_HALF = PROGRESS_STEP / 2;
    public static final int PROGRESS_VALUE_MAX = PROGRESS_STEP * 2;
    /**
     * Number of users requested for the grid. The layout listener divides it by 4 columns to get
     * the row count (8 / 4 = 2), so a value that is not a multiple of 4 would have its row count
     * truncated.
     */
    public static final int USERS_COUNT = 8;

    public static final String EXTRA_RECIPE_ID = TAG + "_recipeId";
    /**
     * Key for the serialized recipe. Unlike the other keys it is private, so only
     * saveFieldsAndData writes it; callers pass just the id and the name.
     */
    private static final String EXTRA_RECIPE = TAG + "_recipe";
    public static final String EXTRA_RECIPE_NAME = TAG + "_recipeName";

    /**
     * May be null. fillRate then falls back to the male captions. It is re-read after a successful
     * authorization.
     */
    private UserFlat mUser;

	private long mRecipeId;
	private String mRecipeName;

    /**
     * Each helper is created once and reused for every request, and each tracks its own pending
     * task.
     */
    private final RecipeLoader mRecipeLoader = new RecipeLoader();
    private final UserLoader mUserLoader = new UserLoader();
    private final RatePoster mRatePoster = new RatePoster();

    private View mGridStub;
    private GridView mGrid;
    private ObjectListAdapter mGridAdapter;
    /**
     * One instance is shared by every grid cell: UserGridViewBinder receives it, and the global
     * layout listener overwrites its width and height in place, so sizes measured later still
     * reach cells bound afterwards.
     */
    private final AbsListView.LayoutParams mCellLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

    private RateWidget mSeekBar;

    public static RateFragment newInstance(Bundle arguments) {
        RateFragment f = new RateFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    protected void initializeFieldsAndData(Bundle arguments, boolean onSavedState) {
        super.initializeFieldsAndData(arguments, onSavedState);
        mUser = ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUser();
        mRecipeId = arguments.getLong(EXTRA_RECIPE_ID);
        mRecipeName = arguments.getString(EXTRA_RECIPE_NAME);
        // Null unless a saved recipe is present; refreshData then loads the recipe from the
        // server.
        mObject = (RecipeBase) arguments.getSerializable(EXTRA_RECIPE);
    }


    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        outState.putLong(EXTRA_RECIPE_ID, mRecipeId);
        outState.putSerializable(EXTRA_RECIPE, mObject);
        outState.putString(EXTRA_RECIPE_NAME, mRecipeName);
    }

    @Override
    protected void onAttachLayout(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        inflater.inflate(R.layout.layout_rate, root, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedRecipePath(mRecipeId, mRecipeName, "evaluate"));

        ViewGroup holder = (ViewGroup) view.findViewById(R.id.rate_users_holder);
        // This stub sits over the users grid and is switched by UserLoader between the pending,
        // no-data and error-with-retry states.
        mGridStub = StubHelper.attachStubWidget(getActivity().getLayoutInflater(), holder);

        mGrid = (GridView) view.findViewById(R.id.rate_grid);
        mGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Splits the inner width into 4 columns and the inner height into 2 rows. For
                // example, a measured width of 400 with 20 px padding on each side gives (400 -
                // 40) / 4 = 90 px per cell.
                mCellLayoutParams.width = (mGrid.getMeasuredWidth() - mGrid.getPaddingLeft() - mGrid.getPaddingRight()) / 4;
                mCellLayoutParams.height = (mGrid.getMeasuredHeight() - mGrid.getPaddingTop() - mGrid.getPaddingBottom()) / (USERS_COUNT / 4);
                mGrid.setColumnWidth(mCellLayoutParams.width);
            }
        });
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // The item id l is passed to getUserIntent as the user's id.
                AnalyticsEdaHelper.sendUIEvent("OpenProfileEvaluate", AnalyticsEdaHelper.getFormedRecipePath(mRecipeId, objectName));
                Intent intent = DashboardActivity.getUserIntent(getActivity(), l);
                startActivity(intent);
            }
        });
        // The adapter field outlives a recreated view, so it is reattached here instead of
        // fetching the users again.
        if (mGridAdapter != null) {
            mGrid.setAdapter(mGridAdapter);
        }

        mSeekBar = (RateWidget) view.findViewById(R.id.rate_seek_bar);
        initRateBar(getActivity(), mSeekBar);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        if (mObject == null) {
            mRecipeLoader.execute();
        } else {
            // setLocalObjectParams must run before fillData, because it may overwrite userLiked,
            // which fillData uses to position the bar.
            setLocalObjectParams();
            fillData();
            firstStartLoadComplete();

            // далее загрузка списка пользователей
            if (mGridAdapter == null) {
                mUserLoader.append();
            } else {
                // An adapter left from an earlier load is reused. Only a successful vote sets it
                // to null, which forces the list to be refetched.
                mGridAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case BribeliaFragmentActivity.REQUEST_CODE_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(Activity.RESULT_OK);
                    // Clearing mObject makes the next refreshData reload the recipe, now carrying
                    // the signed-in user's own rate. The activity result tells the caller that
                    // something changed.
                    mObject = null;
                    mUser = ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUser();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setLocalObjectParams() {
        objectId = mObject.id;
        objectName = mObject.name;
        // A rate the server has taken in this session overrides the one loaded with the recipe, so
        // the bar does not jump back while the server copy is stale.
        if (objectOldRate != null) {
            mObject.userLiked = objectOldRate;
        }
    }

    private void fillData() {
        TextView ratingView = (TextView) getView().findViewById(R.id.rate_rating);
        // Percent is recommended out of recommended plus cooked. For example, 3 recommended and 1
        // cooked gives round(300 / 4) = 75. With no recommendations a plain "0" is shown without
        // the formatted caption, and the division is never reached.
        if (mObject.recommendedCount > 0) {
            float rating = 100F * mObject.recommendedCount;
            int total = mObject.cookedCount + mObject.recommendedCount;
            int percents = Math.round(rating / total);
            ratingView.setText(getString(R.string.caption_rating_rating, percents));
        } else {
            ratingView.setText(Integer.toString(0));
        }

        TextView likesView = (TextView) getView().findViewById(R.id.rate_likes);
        likesView.setText(Integer.toString(mObject.recommendedCount));

        // setProgress calls back onProgressChanged, which sets the listener's mRate and thumb
        // colours and writes the in-progress caption. The fillRate call that follows replaces that
        // caption with the plain one.
        mSeekBar.setProgress(mObject.userLiked.value * PROGRESS_STEP);
        fillRate(mObject.userLiked, false);
    }

    /**
     * Picks the caption for a rate, using the user's sex for COOKED and CLEAR. isChangingState
     * wraps the caption in the format shown while dragging. A rate outside the three cases leaves
     * the text as it was.
     */
    private void fillRate(RateType rate, boolean isChangingState) {
        String rateValue = null;

        switch (rate) {
            case RECOMMEND:
                rateValue = getString(R.string.caption_rating_widget_value_recommend);
                break;
            case COOKED:
                if (mUser != null && mUser.sex == Sex.FEMALE) {
                    rateValue = getString(R.string.caption_rating_widget_value_coocked_female);
                } else {
                    rateValue = getString(R.string.caption_rating_widget_value_coocked_male);
                }
                break;
            case CLEAR:
                if (mUser != null && mUser.sex == Sex.FEMALE) {
                    rateValue = getString(R.string.caption_rating_widget_value_clear_female);
                } else {
                    rateValue = getString(R.string.caption_rating_widget_value_clear_male);
                }
                break;
        }

        if (rateValue != null) {
            TextView rateValueView = (TextView) getView().findViewById(R.id.rate_widget_value);
            if (isChangingState) {
                rateValueView.setText(getString(R.string.caption_rating_widget_value_progress, rateValue));
            } else {
                rateValueView.setText(rateValue);
            }
        }
    }

    private void setRateValue(RateType rate) {
        mObject.userLiked = rate;
        fillRate(rate, false);
    }

    private void initRateBar(Context context, RateWidget rateBar) {
        Drawable un, sel;

        un = context.getResources().getDrawable(R.drawable.rate_widget_marker_unselected);
        sel = context.getResources().getDrawable(R.drawable.rate_widget_marker_selected_yellow);
        // Each marker sits at its rate's stop (value × PROGRESS_STEP) and has its own selected
        // colour.
        rateBar.addMarker(RateType.CLEAR.value * PROGRESS_STEP, un, sel);

        un = context.getResources().getDrawable(R.drawable.rate_widget_marker_unselected);
        sel = context.getResources().getDrawable(R.drawable.rate_widget_marker_selected_red);
        rateBar.addMarker(RateType.COOKED.value * PROGRESS_STEP, un, sel);

        un = context.getResources().getDrawable(R.drawable.rate_widget_marker_unselected);
        sel = context.getResources().getDrawable(R.drawable.rate_widget_marker_selected_green);
        rateBar.addMarker(RateType.RECOMMEND.value * PROGRESS_STEP, un, sel);

        LayerDrawable thumb = (LayerDrawable) context.getResources().getDrawable(R.drawable.rate_widget_thumb);
        // The listener keeps thumb layers 1 and 2 and recolours these same instances, so the thumb
        // the bar draws changes colour with the stop.
        final GradientDrawable thumb_background = (GradientDrawable) thumb.getDrawable(1);
        final GradientDrawable thumb_dot = (GradientDrawable) thumb.getDrawable(2);

        rateBar.setThumb(thumb);

        Drawable progress = context.getResources().getDrawable(R.drawable.rate_widget_progress);
        rateBar.setProgressDrawable(progress);

        final int thumbEdge = context.getResources().getDimensionPixelSize(R.dimen.eda_ratebar_thumb_edge_size);
        // Both arrays are indexed by the stop index 0..2 that onProgressChanged computes, in
        // yellow, red, green order. This matches the selected marker colours added for CLEAR,
        // COOKED and RECOMMEND.
        final int[] colors = {
                context.getResources().getColor(R.color.eda_ratebar_yellow),
                context.getResources().getColor(R.color.eda_ratebar_red),
                context.getResources().getColor(R.color.eda_ratebar_green),
        };
        final int[] alphaColors = {
                context.getResources().getColor(R.color.eda_ratebar_alpha_yellow),
                context.getResources().getColor(R.color.eda_ratebar_alpha_red),
                context.getResources().getColor(R.color.eda_ratebar_alpha_green),
        };

        rateBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            private int mIndex = -1;
            // The rate of the stop nearest the thumb, last set in onProgressChanged and read when
            // the touch ends.
            private RateType mRate;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();

                // Snaps to the nearest stop. At 1400 the rest is 400, which is at most 500, so the
                // bar goes to 1000; at 1600 the rest is 600, so the bar goes to 2000. Exactly 500
                // snaps down to 0.
                int rest = progress % PROGRESS_STEP;

                if (rest != 0) {
                    if (rest > PROGRESS_STEP_HALF) {
                        progress += PROGRESS_STEP - rest;
                    } else {
                        progress -= rest;
                    }

                    // This call fires onProgressChanged again, so mRate follows the snapped stop.
                    // At 500, for example, the drag had rounded up to index 1, but the snap to 0
                    // resets mRate to index 0 before the post.
                    seekBar.setProgress(progress);
                }

                if (mRate == RateType.CLEAR) {
                    AnalyticsEdaHelper.sendUIEvent("Recipe voted none",AnalyticsEdaHelper.getFormedRecipePath(mRecipeId, objectName));
                } else if (mRate == RateType.COOKED){
                    AnalyticsEdaHelper.sendUIEvent("Recipe voted done",AnalyticsEdaHelper.getFormedRecipePath(mRecipeId, objectName));
                } else if (mRate == RateType.RECOMMEND) {
                    AnalyticsEdaHelper.sendUIEvent("Recipe voted like",AnalyticsEdaHelper.getFormedRecipePath(mRecipeId, objectName));
                }

                // objectOldRate is passed as the old rate, so execute skips a post when the
                // released rate equals the one last accepted.
                mRatePoster.execute(objectId, objectOldRate, mRate);

                fillRate(mRate, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds progress to a stop index; 1400 gives round(1.4) = 1, and 1500 gives 2.
                // The index picks the RateType through valueOf and the colours from both arrays.
                int index = Math.round(progress * 1.F / PROGRESS_STEP);
                if (mIndex != index) {
                    mRate = RateType.valueOf(index);

                    fillRate(mRate, true);

                    int alphaColor = alphaColors[index];
                    int color = colors[index];

                    thumb_background.setColor(alphaColor);
                    thumb_background.setStroke(thumbEdge, color);
                    thumb_dot.setColor(color);
                }
            }

        });

        rateBar.setMax(PROGRESS_VALUE_MAX);
    }

    /**
     * The rate last accepted by the server during this fragment's life. It stays null until the
     * first successful vote, and while it is null any rate differs from it and is posted.
     * saveFieldsAndData does not store it.
     */
    private CommonConstants.RateType objectOldRate;

    /**
     * Copies of the recipe's id and name, taken in setLocalObjectParams. The seek listener and
     * analytics still read them after a vote sets mObject to null.
     */
    private long objectId;
    private String objectName;

    private void showMessage(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches the recipe by mRecipeId. After the base class handles success, refreshData runs
     * again, this time through the branch for a loaded recipe.
     */
    protected class RecipeLoader extends AppendLoader {

        @Override
        public void onSuccess(RequestResult<?> requestResult, Object data) {
            super.onSuccess(requestResult, data);
            refreshData();
        }

        @Override
        public Future<?> startTask() {
            return OnlineRecipeProvider.getInstance().getAsync(mRecipeId, this);
        }

    }

    protected class UserLoader implements IQueryCallback {

        /**
         * Not null while a request is running. append ignores calls until a callback sets it back
         * to null.
         */
        public Future<?> task;

        public void append() {
            if (task == null) {
                StubHelper.setPendingGridStub(mGridStub, null);
                // Requests the first USERS_COUNT users from offset 0. It needs mObject, which
                // holds because refreshData calls append only after checking that the recipe is
                // loaded.
                task = OnlineUserProvider.getInstance().getUsersRecommendingRecipeAsync(mObject.id, 0, USERS_COUNT, this);
            }
        }

        @Override
        public void onCancel() {
            task = null;
        }

        /**
         * Retry from the error stub simply calls append again; task is already null after a
         * failure.
         */
        private final View.OnClickListener mLoadUsersRetry = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append();
            }
        };

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(RequestResult<?> requestResult, Object data) {
            task = null;

            ObjectList<UserFlat> users = (ObjectList<UserFlat>) data;

            // The adapter is created even for an empty or null list. A later refreshData therefore
            // only notifies it and does not fetch again.
            mGridAdapter = new ObjectListAdapter(users, new UserGridViewBinder(getActivity().getLayoutInflater(), mCellLayoutParams));
            mGrid.setAdapter(mGridAdapter);

            if (users == null || users.size() == 0) {
                StubHelper.setGridStub(mGridStub, R.string.text_stub_rate_users_no_data, null);
            } else {
                StubHelper.hideStub(mGridStub);
            }
        }

        @Override
        public Looper getLooper() {
            return null;
        }

        @Override
        public void unhandleStatus(RequestResult<?> requestResult, int i) {
            task = null;
            // unhandleStatus and onFail both leave the grid in the same error state, with a retry
            // button.
            StubHelper.setGridStub(mGridStub, R.string.text_stub_rate_users_load_error, mLoadUsersRetry);
        }

        @Override
        public void onFail(RequestResult<?> requestResult, Exception e) {
            task = null;
            StubHelper.setGridStub(mGridStub, R.string.text_stub_rate_users_load_error, mLoadUsersRetry);
        }

    }

    /**
     * Posts the user's rate and turns the outcome into either a stored rate or a reset of the bar.
     * Every outcome ends in refreshData.
     */
    protected class RatePoster implements IQueryCallback {

        /**
         * The rate being posted. It becomes objectOldRate only when the server answers "ok".
         */
        private RateType newRate;
        public Future<?> task;

        @Override
        public Looper getLooper() {
            return null;
        }

        @Override
        public void onCancel() {
            task = null;

            // refreshData redraws the bar from the recipe's stored rate, dropping the uncommitted
            // drag.
            refreshData();
        }

        @Override
        public void onSuccess(RequestResult<?> requestResult, Object data) {
            EdaApiResult result = (EdaApiResult) data;
            // Only the status string "ok" counts as success. Any other status keeps the recipe and
            // its rate.
            if (result.status.contentEquals("ok")) {
                if (getActivity() != null) {
                    EdaApplication.getVoteUtil().incrementAndCheck(getActivity(), 4);
                    getActivity().setResult(Activity.RESULT_OK);
                }
                // After a successful vote, the rate is remembered, and both the recipe and the user
                // list are cleared so that refreshData fetches fresh counts and a fresh list of
                // recommending users.
                objectOldRate = newRate;
                mGridAdapter = null;
                mObject = null;
            } else {
                // Dragging never writes mObject.userLiked, so the refreshData below moves the bar
                // back to the previous rate.
                showMessage(getString(R.string.text_toast_rate_fail));
            }

            refreshData();

            task = null;
        }

        @Override
        public void unhandleStatus(RequestResult<?> requestResult, int status) {
            task = null;

            showMessage(getString(R.string.text_toast_rate_fail));

            refreshData();
        }

        @Override
        public void onFail(RequestResult<?> requestResult, Exception e) {
            task = null;

            showMessage(getString(R.string.text_toast_rate_fail));

            refreshData();
        }

        public void needAuthorization() {
            // refreshData resets the bar before the login screen opens, so an unposted rate is not
            // left showing.
            showMessage(getString(R.string.text_toast_rate_need_authorization));

            refreshData();

            Intent intent = AuthorizationActivity.getIntent(getActivity());

            startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_AUTHORIZATION);
        }

        public void execute(long recipeId, RateType oldRate, RateType newRate) {
            // Only one post can be in flight. A newer release cancels the previous future before
            // posting its own rate.
            if (task != null) {
                task.cancel(true);
                task = null;
            }

            // Re-posting an unchanged rate is skipped. objectOldRate is updated only once the
            // server has taken the rate, so a failure or a needed login leaves it unchanged.
            if (oldRate != newRate) {
                this.newRate = newRate;
                // A user id of 0 means nobody is logged in. Nothing is sent, and the authorization
                // screen is opened with request code REQUEST_CODE_AUTHORIZATION, which onActivityResult handles.
                if (EdaApplication.getRegistry().getCurrentUserId() == 0) {
                    needAuthorization();
                } else {
                    try {
                        task = OnlineRecipeProvider.getInstance().rateRecipeAsync(recipeId, newRate, this);
                    } catch (UnsupportedEncodingException e) {
                        // An encoding failure is routed through unhandleStatus, so the user sees
                        // the same failure toast and the bar is reset.
                        e.printStackTrace();
                        unhandleStatus(null, 0);
                    }
                }
            }
        }

    }

}
