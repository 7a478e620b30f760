/*
 * Shows a recipe's photos in a swipeable pager and lets the user like, share or delete the current
 * one. On resume with no photos held, PhotoLoader asks OnlinePhotoProvider for the recipe's photos
 * while a pending stub covers the screen, and its callback fills mPhotos, which PhotoAdapter reads
 * page by page. The adapter reports each settled page back through setCurrentItem, which stores
 * mPosition and refreshes the action buttons for that photo. Like and delete requests run through
 * per-photo LikePoster and RemovePoster callbacks kept in two maps, and a photo's button stays
 * disabled while its entry exists. Recipe id, name, position and fullscreen flag are written in
 * onSaveInstanceState and read back in onCreate.
 */
package ru.bribelia.eda.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.OnlinePhotoProvider;
import ru.bribelia.eda.businesslayer.objects.PhotoFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.helper.ShareHelper;
import ru.bribelia.eda.widget.IconTextView;
import ru.bribelia.eda.widget.binders.PhotoViewBinder;

public class PhotoPagerActivity extends EdaFragmentActivity implements View.OnClickListener {
    public static final String TAG = "app.PhotoPagerActivity";

    public static final String EXTRA_RECIPE_ID = "app.PhotoPagerActivity_recipeId";
    public static final String EXTRA_RECIPE_NAME = "app.PhotoPagerActivity_recipeName";
    public static final String EXTRA_FULLSCREEN = "app.PhotoPagerActivity_fullscreen";
    public static final String EXTRA_POSITION = "app.PhotoPagerActivity_position";
    private long mRecipeId; // recipe
    private String mRecipeName; // recipe

    private View mStub;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    /**
     * Shared list of loaded photos: PhotoLoader replaces its contents, PhotoAdapter reads it by
     * page index, and mPosition must stay a valid index into it whenever refreshController runs.
     */
    private final ObjectList<PhotoFlat> mPhotos = new ObjectList<PhotoFlat>();
    /**
     * When true, each page's author block is hidden; a tap on any page flips it.
     */
    private boolean isFullscreen;
    /**
     * Index of the current page in mPhotos, updated by the adapter through setCurrentItem and
     * saved across recreation.
     */
    private int mPosition;

    private final PhotoLoader mPhotoLoader = new PhotoLoader();

    private IconTextView mLikeButton;
    private View mShareButton;
    private View mClaimButton;
    private View mRemoveButton;
    /**
     * An entry means a request for that photo is still in flight; the success and failure handlers
     * remove it again, and refreshController disables the matching button while it is present.
     */
    private final Map<PhotoFlat, LikePoster> mLikePosters = new HashMap<PhotoFlat, LikePoster>();
    private final Map<PhotoFlat, RemovePoster> mRemovePosters = new HashMap<PhotoFlat, RemovePoster>();

    /**
     * Opens the pager on the first photo with author blocks shown.
     */
    public static Intent getPhotoPagerIntent(Context context, long recipeId, String recipeName) {
        Intent intent = new Intent(context, PhotoPagerActivity.class);
        intent.putExtra(EXTRA_RECIPE_ID, recipeId);
        intent.putExtra(EXTRA_RECIPE_NAME, recipeName);
        intent.putExtra(EXTRA_POSITION, 0);
        intent.putExtra(EXTRA_FULLSCREEN, false);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extras use the same keys that onSaveInstanceState writes, so one bundle
        // serves both a first launch and a restore.
        Bundle savedState = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
        mRecipeId = savedState.getLong(EXTRA_RECIPE_ID);
        mRecipeName = savedState.getString(EXTRA_RECIPE_NAME);
        isFullscreen = savedState.getBoolean(EXTRA_FULLSCREEN, false);
        mPosition = savedState.getInt(EXTRA_POSITION);
        setContentView(R.layout.content_photo_pager);

        mStub = findViewById(R.id.global_stub_layout);
        mLikeButton = (IconTextView) findViewById(R.id.photo_pager_like);
        mShareButton = findViewById(R.id.photo_pager_share);
        mClaimButton = findViewById(R.id.photo_pager_claim);
        mRemoveButton = findViewById(R.id.photo_pager_remove);

        mViewPager = (ViewPager) findViewById(R.id.photo_pager);
        if (mAdapter == null)
            mAdapter = new PhotoAdapter(new PhotoViewBinder(this));
        mViewPager.setAdapter(mAdapter);
        // The pager is still empty at this point, so this position is applied again once photos
        // are loaded.
        mViewPager.setCurrentItem(mPosition);

        // clicks
        mLikeButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mClaimButton.setOnClickListener(this);
        mRemoveButton.setOnClickListener(this);
        // stat
        AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedRecipePath(mRecipeId, mRecipeName, "photos"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_RECIPE_ID, mRecipeId);
        outState.putString(EXTRA_RECIPE_NAME, mRecipeName);
        outState.putBoolean(EXTRA_FULLSCREEN, isFullscreen);
        outState.putInt(EXTRA_POSITION, mPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume starts the load; execute does nothing while a load is already running.
        // Later resumes keep the list, rebuild the pages and jump back to mPosition without
        // animation.
        if (mPhotos.size() == 0) {
            mPhotoLoader.execute();
        } else {
            mAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(mPosition, false);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.photo_pager_like:
                like();
                break;
            case R.id.photo_pager_share:
                share();
                break;
            // The claim button is always hidden by refreshController, and a click here only writes
            // a debug log.
            case R.id.photo_pager_claim:
                ALog.d("app.PhotoPagerActivity", "claim");
                break;
            case R.id.photo_pager_remove:
                remove();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case BribeliaFragmentActivity.REQUEST_CODE_AUTHORIZATION:
                // After a successful sign-in the activity relaunches itself with its own intent
                // and closes, so the pager is built again from scratch for the signed-in user.
                if (result == RESULT_OK) {
                    startActivityForResult(getIntent(), BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, result, data);
                break;
        }
    }

    /**
     * Called from PhotoAdapter.setPrimaryItem each time the pager settles on a page.
     */
    private void setCurrentItem(final int position) {
        mPosition = position;
        refreshController();
    }

    /**
     * Requires mPosition to index mPhotos. Remove is shown only when the photo has a nonzero
     * author id equal to the current user. Like is enabled only when no like request is pending,
     * the user has not liked it and is not its author. Example: signed out (id 0) on a photo by
     * author 5, like is enabled and a click leads to sign-in; a photo with author id 0 compares
     * equal to the signed-out id 0, so like is disabled.
     */
    private void refreshController() {
        final PhotoFlat photo = mPhotos.get(mPosition);
        final boolean isAuthor = (photo.authorId != 0 && photo.authorId == EdaApplication.getRegistry().getCurrentUserId());
        ViewHelper.setBlockPresent(mRemoveButton, isAuthor);
        ViewHelper.setBlockPresent(mClaimButton, false);
        ViewHelper.setBlockEnabled(mRemoveButton, !isRemoveInProcess(photo));
        ViewHelper.setBlockEnabled(mLikeButton,
                !isLikeInProcess(photo)
                        && !photo.userLiked
                        && photo.authorId != EdaApplication.getRegistry().getCurrentUserId());

        // Green marks a photo the user has already liked.
        if (photo.userLiked == true) {
            mLikeButton.setTextColor(getResources().getColor(R.color.eda_button_green_enabled));
        } else {
            mLikeButton.setTextColor(getResources().getColor(R.color.eda_text_pressed));
        }
    }

    private void authorClick(final long userId) {
        final Context context = this;
        final Intent intent = DashboardActivity.getUserIntent(context, userId);

        AnalyticsEdaHelper.sendUIEvent(AnalyticsEdaHelper.Actions.Photo.OPEN_USER_FROM_PHOTO, AnalyticsEdaHelper.getFormedRecipePath(mRecipeId, mRecipeName));

        startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
    }

    /**
     * Sends a sharing event with the current photo's id, then starts the share intent that
     * ShareHelper builds for that photo and the recipe name.
     */
    private void share() {
        EdaApplication.getVoteUtil().incrementAndCheck(this, 4);

        AnalyticsEdaHelper.sendSharingEvent(
                AnalyticsEdaHelper.Actions.Photo.PHOTO,
                Long.toString(mPhotos.get(mPosition).id)
        );

        final Context context = getBaseContext();
        final PhotoFlat photo = mPhotos.get(mPosition);
        final Intent intent = ShareHelper.createShareIntent(context, photo, mRecipeName);
        startActivity(intent);
    }

    private void like() {
        // A current user id of 0 means nobody is signed in. The sign-in result comes back under
        // request code REQUEST_CODE_AUTHORIZATION in onActivityResult.
        if (EdaApplication.getRegistry().getCurrentUserId() == 0) {
            final Intent intent = AuthorizationActivity.getIntent(this);
            startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_AUTHORIZATION);
            return;
        }

        final PhotoFlat photo = mPhotos.get(mPosition);
        // Requests the opposite of the current liked state; the local flag flips only in
        // likePostSuccess after the request succeeds.
        final LikePoster liker = new LikePoster(photo, !photo.userLiked);

        // stat
        AnalyticsEdaHelper.sendUGCEvent(
                AnalyticsEdaHelper.Actions.Photo.PHOTO_LIKE_SET,
                String.valueOf(photo.id)
        );

        // Registering before execute keeps the button disabled even if the user swipes away and
        // back before the reply arrives.
        mLikePosters.put(photo, liker);
        ViewHelper.setBlockEnabled(mLikeButton, false);
        liker.execute();
    }

    private boolean isLikeInProcess(final PhotoFlat photo) {
        return mLikePosters.containsKey(photo);
    }

    /**
     * Flips the flag on the photo object itself; refreshController then redraws the buttons for
     * whichever photo is current, which may no longer be this one.
     */
    private void likePostSuccess(final PhotoFlat photo) {
        mLikePosters.remove(photo);
        photo.userLiked = !photo.userLiked;

        refreshController();
    }

    /**
     * Clearing the pending entry re-enables the like button, so the user can try again.
     */
    private void likePostFail(final PhotoFlat photo, final String message) {
        mLikePosters.remove(photo);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        refreshController();
    }

    /**
     * Asks for confirmation first; only the positive button starts a delete request.
     */
    private void remove() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The photo is read when the user confirms, so it is the page current at
                        // that moment.
                        final PhotoFlat photo = mPhotos.get(mPosition);
                        final RemovePoster remover = new RemovePoster(photo);
                        mRemovePosters.put(photo, remover);
                        ViewHelper.setBlockEnabled(mRemoveButton, false);
                        remover.execute();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new AlertDialog.Builder(PhotoPagerActivity.this).setTitle(null)
                .setMessage(R.string.text_dialog_photo_remove)
                .setPositiveButton(R.string.caption_dialog_photo_remove, listener)
                .setNegativeButton(R.string.caption_dialog_photo_cancel, listener)
                .create().show();
    }

    private boolean isRemoveInProcess(final PhotoFlat photo) {
        return mRemovePosters.containsKey(photo);
    }

    /**
     * Page indices shift after a removal, so the adapter is set again to make the pager rebuild
     * all its pages. Removing the last photo returns RESULT_OK and closes the screen.
     */
    private void removePostSuccess(final PhotoFlat photo) {
        mRemovePosters.remove(photo);
        mPhotos.remove(photo);
        mViewPager.setAdapter(mViewPager.getAdapter());

        if (mPhotos.size() == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Clears the pending entry so refreshController re-enables the remove button; the toast text
     * comes from a fixed resource.
     */
    private void removePostFail(final PhotoFlat photo, final String message) {
        mRemovePosters.remove(photo);
        Toast.makeText(this, R.string.text_toast_photo_remove_fail, Toast.LENGTH_LONG).show();

        refreshController();
    }

    // stub //
    private void setPendingStub() {
        // Spinner only: no icon, no message and no action button.
        fillStub(mStub, 0, null, null, null, true);
        ViewHelper.setBlockPresent(mStub, true);
    }

    private void setErrorStub() {
        // The retry button is wired to mRetry, which restarts PhotoLoader.
        fillStub(mStub, R.drawable.stub_common_error, getString(R.string.text_stub_photo_list_load_data_error),
                null, mRetry, false);
        ViewHelper.setBlockPresent(mStub, true);
    }

    private void setNoDataStub() {
        // Shown when the loaded list is empty.
        fillStub(mStub, R.drawable.stub_no_data, getString(R.string.text_toast_photo_removed),
                null, null, false);
        ViewHelper.setBlockPresent(mStub, true);
    }

    /**
     * The icon is shown only for a positive resource id, a null message clears the text, and the
     * action button is shown only when a listener is given. The spinner animation is started or
     * cleared to match showPending, so a stub reused for an error stops spinning.
     */
    private void fillStub(final View stub, final int iconRes, final String message, final String actionCaption, final View.OnClickListener actionSubmit, final boolean showPending) {
        final boolean haveIcon = iconRes > 0;
        final ImageView icon = (ImageView) stub.findViewById(R.id.stub_icon);
        if (haveIcon) icon.setImageResource(iconRes);
        ViewHelper.setBlockPresent(icon, haveIcon);

        final boolean haveMessage = message != null;
        final TextView messageView = (TextView) stub.findViewById(R.id.stub_message);
        if (haveMessage) messageView.setText(message);
        else messageView.setText("");

        final boolean haveSubmit = actionSubmit != null;
        final View submit = stub.findViewById(R.id.stub_submit);
        if (haveSubmit) submit.setOnClickListener(actionSubmit);
        ViewHelper.setBlockPresent(submit, haveSubmit);

        final View pending = stub.findViewById(R.id.stub_pending);
        if (showPending) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_right_infinite);
            pending.startAnimation(anim);
        } else {
            pending.clearAnimation();
        }
        ViewHelper.setBlockPresent(pending, showPending);
    }

    private void hideStub() {
        // Fades the stub out and removes it only when the animation ends, so it stays visible
        // during the fade.
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation anim) {
            }

            @Override
            public void onAnimationRepeat(final Animation anim) {
            }

            @Override
            public void onAnimationEnd(final Animation anim) {
                ViewHelper.setBlockPresent(mStub, false);
            }
        });
        mStub.startAnimation(animation);
    }

    // load //
    private void onLoadSuccess() {
        // An empty result keeps the stub on screen with the no-data message instead of hiding it,
        // and sets RESULT_OK.
        if (mPhotos.size() == 0) {
            setResult(RESULT_OK);
            setNoDataStub();
        } else {
            hideStub();
        }
    }

    /**
     * Loads the recipe's photos; task is non-null while a request is in flight, and every callback
     * clears it so a later execute can run again.
     */
    protected class PhotoLoader implements IQueryCallback {

        public Future<?> task;

        @Override
        public void onSuccess(final RequestResult<?> status,
                              final Object data) {
            task = null;

            mPhotos.clear();
            // Unchecked cast: the provider's data must be an ObjectList of PhotoFlat, otherwise
            // this throws ClassCastException.
            mPhotos.addAll((ObjectList<PhotoFlat>) data);

            // A local copy is kept because the refresh can make the adapter report a primary page
            // through setCurrentItem, overwriting mPosition before the restored position is
            // applied.
            final int position = mPosition;
            mAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(position, false);
            onLoadSuccess();
        }

        @Override
        public void onFail(final RequestResult<?> status,
                           final Exception exception) {
            task = null;
            // Failures replace the spinner with the error stub, whose retry calls execute again.
            setErrorStub();
        }

        @Override
        public void unhandleStatus(final RequestResult<?> status, final int errorCode) {
            task = null;
            setErrorStub();
        }

        @Override
        public void onCancel() {
            // Cancelling only clears task, and the stub stays as it was.
            task = null;
        }

        @Override
        public Looper getLooper() {
            return null;
        }

        public void execute() {
            if (task == null) {
                // The spinner is shown only when a new request actually starts.
                setPendingStub();
                task = OnlinePhotoProvider.getInstance().getRecipePhotosAsync(mRecipeId, this);
            }
        }
    }

    /**
     * Sends one like or unlike request for a single photo; value is the liked state being
     * requested.
     */
    protected class LikePoster implements IQueryCallback {

        public Future<?> task;
        public final PhotoFlat photo;
        public final boolean value;

        public LikePoster(final PhotoFlat photo, final boolean value) {
            this.photo = photo;
            this.value = value;
        }

        @Override
        public void onSuccess(final RequestResult<?> status,
                              final Object data) {
            task = null;

            likePostSuccess(photo);
        }

        @Override
        public void onFail(final RequestResult<?> status,
                           final Exception exception) {
            task = null;

            // Chooses the add or remove failure text from the requested state.
            String message = value ? getString(R.string.text_toast_photo_like_add_fail)
                    : getString(R.string.text_toast_photo_like_remove_fail);
            likePostFail(photo, message);
        }

        @Override
        public void unhandleStatus(final RequestResult<?> status, final int errorCode) {
            task = null;

            String message = value ? getString(R.string.text_toast_photo_like_add_fail)
                    : getString(R.string.text_toast_photo_like_remove_fail);
            likePostFail(photo, message);
        }

        @Override
        public void onCancel() {
            task = null;
        }

        @Override
        public Looper getLooper() {
            return null;
        }

        public void execute() {
            // A second execute on the same poster is ignored while its request is running.
            if (task == null) {
                task = OnlinePhotoProvider.getInstance().likeAsync(photo.id, value, this);
            }
        }
    }

    /**
     * Sends the delete request for a single photo and reports back to removePostSuccess or
     * removePostFail.
     */
    protected class RemovePoster implements IQueryCallback {

        public Future<?> task;
        public final PhotoFlat photo;

        public RemovePoster(final PhotoFlat photo) {
            this.photo = photo;
        }

        @Override
        public void onSuccess(final RequestResult<?> status,
                              final Object data) {
            task = null;

            removePostSuccess(photo);
        }

        @Override
        public void onFail(final RequestResult<?> status,
                           final Exception exception) {
            task = null;

            removePostFail(photo, getString(R.string.text_toast_photo_remove_fail));
        }

        @Override
        public void unhandleStatus(final RequestResult<?> status, final int errorCode) {
            task = null;

            removePostFail(photo, getString(R.string.text_toast_photo_remove_fail));
        }

        @Override
        public void onCancel() {
            task = null;
        }

        @Override
        public Looper getLooper() {
            return null;
        }

        public void execute() {
            if (task == null) {
                task = OnlinePhotoProvider.getInstance().deleteRecipePhotoAsync(photo.id, this);
            }
        }
    }

    /**
     * Opens the profile of the user whose id it holds; bound to each page's author block.
     */
    protected class OnUserClickListener implements View.OnClickListener {

        private final long mUserId;

        public OnUserClickListener(final long userId) {
            mUserId = userId;
        }

        @Override
        public void onClick(final View v) {
            authorClick(mUserId);
        }
    }

    /**
     * Builds pages from mPhotos by index and keeps destroyed page views in mRecycleBin for reuse.
     */
    protected class PhotoAdapter extends PagerAdapter {
        private final PhotoViewBinder mBinder;
        private final List<View> mRecycleBin;

        public PhotoAdapter(final PhotoViewBinder binder) {
            mBinder = binder;
            mRecycleBin = new ArrayList<View>();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // After a removal the pager can report a position at or beyond the shortened list, and
            // refreshController would then index past its end.
            if (this.getCount() > position) {
                PhotoPagerActivity.this.setCurrentItem(position);
            }
        }

        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            final View view;
            // Recycled views already carry the page click listener set when they were created.
            if (mRecycleBin.size() > 0) {
                view = mRecycleBin.remove(0);
            } else {
                view = mBinder.createView(container);
                view.setOnClickListener(mPageClickListener);
            }

            container.addView(view);

            // bind
            final PhotoFlat photo = mPhotos.get(position);
            mBinder.fillView(container, view, mPhotos.get(position));

            // author
            final View block = view.findViewById(R.id.photo_author_block);
            // The listener is set on every bind because a recycled view may have shown another
            // author's photo.
            block.setOnClickListener(new OnUserClickListener(photo.authorId));
            // Author block visibility follows the fullscreen flag each time a page is built.
            ViewHelper.setBlockVisible(block, !isFullscreen);

            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes each notifyDataSetChanged destroy and rebuild every
            // page, which is how reloads and fullscreen toggles reach pages already on screen.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            final View view = (View) object;
            container.removeView(view);
            // The view is cleared before it goes back to the recycle bin for the next
            // instantiateItem.
            mBinder.clearView(view);
            mRecycleBin.add(view);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return object.equals(view);
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }
    }

    /**
     * Flips fullscreen, updates the author blocks of the pages already attached at once, then
     * rebuilds all pages so instantiateItem applies the new flag.
     */
    private final View.OnClickListener mPageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            isFullscreen = !isFullscreen;

            final int count = mViewPager.getChildCount();
            for (int i = 0; i < count; i++) {
                final View view = mViewPager.getChildAt(i);
                final View block = view.findViewById(R.id.photo_author_block);
                ViewHelper.setBlockPresent(block, !isFullscreen);
            }

            mAdapter.notifyDataSetChanged();
        }
    };

    private final View.OnClickListener mRetry = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Does nothing if a load is already running.
            mPhotoLoader.execute();
        }
    };
}
