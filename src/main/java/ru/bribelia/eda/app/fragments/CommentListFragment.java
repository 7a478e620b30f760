/*
 * Shows the comments of one object, identified by the object id and class id passed in the
 * arguments, as a paged list with a reply box below it, and lets the user post, like, complain
 * about and delete comments. CommentListLoader fetches pages of 20 whenever the
 * AppendWrapperAdapter asks to append, and mData.maxCount decides whether more pages may follow.
 * Each row gets a CommentController that sends button taps through an authorization check to one
 * of four Callback subclasses. Each Callback runs a single server task at a time behind a progress
 * dialog and resets itself when the task succeeds, fails or is cancelled. Successful changes set
 * the host activity's result to RESULT_OK so its caller can refresh, and every helper's task is
 * cancelled on detach.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.widget.AppendWrapperAdapter;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.businesslayer.OnlineCommentProvider;
import ru.bribelia.eda.businesslayer.objects.CommentBase;
import ru.bribelia.eda.businesslayer.objects.CommentFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.widget.binders.CommentViewBinder;

public class CommentListFragment extends EdaListFragment<CommentBase> {
    public static final String TAG = "fragments.CommentListFragment";

    /**
     * Argument keys are prefixed with TAG; initializeFieldsAndData reads them and
     * saveFieldsAndData writes them back under the same names.
     */
    public static final String EXTRA_OBJECT_ID = TAG + "_objectId";
    public static final String EXTRA_CLASS_ID = TAG + "_classId";
    public static final String EXTRA_RECIPE_NAME = TAG + "_recipeName";

    /**
     * Each helper holds at most one running task of its own kind, so a like can run alongside a
     * delete, but a second like cannot start while one is running.
     */
    private final CommentListLoader mLoader = new CommentListLoader();
    private final CommentPoster mPoster = new CommentPoster();
    private final CommentLiker mLiker = new CommentLiker();
    private final CommentClaimer mClaimer = new CommentClaimer();
    private final CommentRemover mRemover = new CommentRemover();

    private CommentViewBinder mBinder;

    private long mObjectId;
    private int mClassId;
    private String mRecipeName;
    private View mReplySubmit;
    private EditText mReplyText;

    public static CommentListFragment newInstance(Bundle arguments) {
        CommentListFragment fragment = new CommentListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onDetach() {
        // Cancels whatever task each helper still holds before the fragment loses its activity; a
        // helper with no task does nothing here.
        mLoader.cancel();
        mPoster.cancel();
        mLiker.cancel();
        mClaimer.cancel();
        mRemover.cancel();
        super.onDetach();
    }

    @Override
    protected void initializeFieldsAndData(Bundle extras, boolean isFromSavedState) {
        super.initializeFieldsAndData(extras, isFromSavedState);
        // The retained instance keeps mData, the adapter and the helpers across activity
        // recreation, which is why onActivityCreated reuses an existing adapter.
        setRetainInstance(true);
        // Absent keys fall back to the Bundle defaults of 0 and null.
        mObjectId = extras.getLong(EXTRA_OBJECT_ID);
        mClassId = extras.getInt(EXTRA_CLASS_ID);
        mRecipeName = extras.getString(EXTRA_RECIPE_NAME);
        mBinder = new CommentViewBinder(getActivity(), true);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        outState.putLong(EXTRA_OBJECT_ID, mObjectId);
        outState.putInt(EXTRA_CLASS_ID, mClassId);
        outState.putString(EXTRA_RECIPE_NAME, mRecipeName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedRecipePath(mObjectId, mRecipeName, "comments"));

        // The footer stub shows as pending only while more comments may exist: maxCount is still
        // unknown (null), or fewer items are loaded than the total, e.g. 20 loaded of 35.
        addListStub();
        if (mData.maxCount == null || mData.size() < mData.maxCount) {
            setPendingListStub();
        }

        getListView().setDivider(getResources().getDrawable(R.drawable.bg_divider_list));
        getListView().setSelector(getResources().getDrawable(R.color.transparent));
        // Rows are not clickable as a whole; every action goes through the buttons that
        // CommentController wires up.
        getListView().setOnItemClickListener(null);

        // The reply box is inflated into the bottom holder, and mReplyText and mReplySubmit are
        // looked up there, not in the list.
        View.inflate(getActivity(), R.layout.view_reply, getBottomHolder());
        mReplyText = (EditText)getBottomHolder().findViewById(R.id.reply_text);
        mReplyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The submit button's state is re-evaluated after every edit, including the
                // setText("") done after a successful post.
                checkCommentSubmitEnabled();
            }
        });
        mReplySubmit = getBottomHolder().findViewById(R.id.reply_submit);
        mReplySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A current user id of 0 means nobody is logged in; the host activity is then cast
                // to IDashboardManager and asked to start authorization, and nothing is posted.
                if (EdaApplication.getRegistry().getCurrentUserId() == 0) {
                    ((DashboardFragment.IDashboardManager)getActivity()).startAuthorization();
                } else {
                    // No comment object is passed because CommentPoster reads the text from
                    // mReplyText when its task starts.
                    mPoster.execute(null);
                }
            }
        });

        // Sets the starting state; an empty reply box leaves the button disabled.
        checkCommentSubmitEnabled();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance already has its adapter, so only a first creation builds the adapter
        // chain.
        if (getAdapter() == null) {
            // Reporting that not all items are enabled lets the ListView treat the appended stub
            // rows differently from comment rows.
            CommentListAdapter adapter = new CommentListAdapter(mData, mBinder) {
                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }
            };
            AppendWrapperAdapter wrapperAdapter = new AppendWrapperAdapter(adapter);
            wrapperAdapter.setAppendListener(new AppendWrapperAdapter.AppendListener() {
                @Override
                public boolean isAppendable() {
                    // Same rule as the pending stub in onViewCreated: append while the total is
                    // unknown or not yet reached.
                    return mData.maxCount == null || mData.size() < mData.maxCount;
                }

                @Override
                public void append() {
                    // The loader requests the next page starting at the current size of mData.
                    mLoader.execute();
                }
            });
            setAdapter(wrapperAdapter);
        } else {
            // Re-setting the existing adapter attaches it to the ListView that was just created
            // for the recreated view.
            setAdapter(getAdapter());
        }
    }

    @Override
    public AppendWrapperAdapter getAdapter() {
        return (AppendWrapperAdapter)super.getAdapter();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // Three cases: with no total known yet, loading of the first page starts; with a total of
        // zero, the empty stub is shown; otherwise the rows are redrawn and the stub is hidden.
        if (mData.maxCount == null) {
            getAdapter().appendDataStart();
        } else if (mData.size() == 0) {
            setNoDataStub();
        } else {
            getAdapter().notifyDataSetChanged();
            hideStubView();
        }
    }

    /**
     * Обрабатывает результат ответа на комментарий и авторизации.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_CHANGED comes back from the reply screen, and REQUEST_CODE_AUTHORIZATION
        // comes back from the login screen that CommentController opens.
        switch (requestCode) {
            case BribeliaFragmentActivity.REQUEST_CODE_CHANGED:
                if (resultCode == Activity.RESULT_OK) {
                    // The binder re-reads the current user so that per-user row state matches the
                    // account that is now logged in.
                    mBinder.updateCurrentUserId();
                    // Если список комментариев заполнен на все N страниц.
                    if (mData.maxCount == mData.size()) {
                        // Raising the total by one lets one more item be appended, so the new
                        // reply is fetched; e.g. 40 of 40 becomes 40 of 41, and the next load
                        // starts at offset 40.
                        mData.maxCount++;
                        addListStub();
                        setPendingListStub();
                        getAdapter().appendDataStart();
                    }
                    // при закрытии обновляем комментарии родительского фрагмента.
                    getActivity().setResult(Activity.RESULT_OK);
                }
                break;
            case BribeliaFragmentActivity.REQUEST_CODE_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    // при закрытии обновляем комментарии.
                    getActivity().setResult(Activity.RESULT_OK);
                    mBinder.updateCurrentUserId();
                    // Принудительно обновляем список комментариев.
                    mData.clear();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onErrorClick() {
        // A tap on the error stub retries by restarting the append.
        getAdapter().appendDataStart();
    }

    @Override
    public void setNoDataStub() {
        try {
            // The stub is shown with no text or image, and an IllegalStateException from setStub
            // is printed and swallowed so that a failing call never crashes the caller.
            setStub(getStub(), 0, null, null, null, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showMessage(final int messageResId) {
        // The toast takes its context from the registry instead of getActivity(), because
        // callbacks can finish after the fragment has lost its activity.
        Toast.makeText(EdaApplication.getRegistry().getApplicationContext(), messageResId, Toast.LENGTH_LONG).show();
    }

    private void checkCommentSubmitEnabled() {
        // The text is trimmed, so a reply made only of spaces keeps the button disabled.
        ViewHelper.setBlockEnabled(mReplySubmit, mReplyText.getText().toString().trim().length() > 0);
    }

    private void onItemLike(final CommentBase comment) {
        mLiker.execute(comment);
    }

    /**
     * При нажатии на кнопку ответа на комментраий пользователя.
     */
    private void onItemReply(final CommentFlat comment) {
        // The event label joins the comment id and the current user id with "&", e.g. "123&45".
        AnalyticsEdaHelper.sendUGCEvent("Comment reply",
                Long.toString(comment.id) + "&" + EdaApplication.getRegistry().getCurrentUserId());

        Intent intent = DashboardActivity.getCommentReplyIntent(getActivity(), mObjectId, mClassId, comment);
        // This request code makes onActivityResult extend the list when the reply screen returns
        // RESULT_OK.
        startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
    }

    private void onItemClaim(final CommentBase comment) {
        mClaimer.execute(comment);
    }

    private void onItemRemove(final CommentBase comment) {
        mRemover.execute(comment);
    }

    /**
     * Null-checked because the task callbacks that call this may run after the fragment has been
     * detached.
     */
    private void setActivityChanged() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Base for the single-task server actions. A non-null task means busy, and execute ignores
     * calls until clear() runs. Subclasses supply the request through startTask and extend the
     * result hooks, calling super first so that the dialog is dismissed and the state is reset.
     */
    protected abstract class Callback implements IQueryCallback {
        private ProgressDialog mDialog;
        public Future<?> task;
        public CommentBase comment;

        public void execute(final CommentBase comment) {
            // While a task is running, new requests are dropped, together with the comment they
            // carry.
            if (task == null) {
                this.comment = comment;
                task = startTask(comment);
                // If startTask returns no Future, no dialog is shown and task stays null, so the
                // next execute can try again.
                if (task != null) {
                    if (mDialog == null) {
                        mDialog = new ProgressDialog(getActivity());
                        mDialog.setIndeterminate(true);
                        mDialog.setTitle(null);
                        mDialog.setMessage(null);
                        // A non-cancelable dialog does not close on the back key, so the user
                        // cannot leave the screen's interactions while a request runs.
                        mDialog.setCancelable(false);
                        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (task != null) {
                                    task.cancel(true);
                                }
                            }
                        });
                    }
                    mDialog.show();
                }
            }
        }

        protected abstract Future<?> startTask(final CommentBase comment);

        /**
         * Resets the helper to idle. Because this nulls comment, subclasses copy comment to a
         * local before calling super.onSuccess.
         */
        protected void clear() {
            comment = null;
            task = null;
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        /**
         * Only cancels the Future; the dialog and fields are reset later, through onCancel or
         * another callback.
         */
        public void cancel() {
            if (task != null) {
                task.cancel(true);
            }
        }

        @Override
        public Looper getLooper() {
            return null;
        }

        @Override
        public void onSuccess(RequestResult<?> result, Object data) {
            clear();
        }

        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            clear();
        }

        @Override
        public void onCancel() {
            clear();
        }

        @Override
        public void unhandleStatus(RequestResult<?> result, int status) {
            // An unhandled status is routed to onFail with a null exception, so the subclasses'
            // failure toasts still appear.
            onFail(result, null);
        }

    }

    protected class CommentListLoader extends AppendLoader {
        @Override
        public void onSuccess(RequestResult<?> result, Object data) {
            // The base loader handles the result first, and appendDataComplete then ends the
            // adapter's appending state.
            super.onSuccess(result, data);
            getAdapter().appendDataComplete();
        }

        @Override
        public Future<?> createAndStartTask() {
            // Requests 20 comments starting at the number already loaded; e.g. with 40 in mData it
            // asks for items from offset 40.
            return OnlineCommentProvider.getInstance().listCommentsAsync(mObjectId, mClassId, mData.size(), 20, this);
        }
    }

    protected class CommentRemover extends Callback {
        @Override
        public void onSuccess(RequestResult<?> result, Object data) {
            // Kept before super.onSuccess clears comment, so the deleted item can still be removed
            // from mData.
            final CommentBase tmpComment = comment;
            super.onSuccess(result, data);
            setActivityChanged();
            // The item is removed locally and the list is redrawn, without reloading from the
            // server.
            mData.remove(tmpComment);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            super.onFail(result, exception);
            showMessage(R.string.text_toast_comment_remove_fail);
        }

        @Override
        protected Future<?> startTask(final CommentBase comment) {
            return OnlineCommentProvider.getInstance().deleteCommentAsync(comment.id, this);
        }
    }

    protected class CommentClaimer extends Callback {
        @Override
        public void onSuccess(RequestResult<?> result, Object data) {
            final CommentBase tmpComment = comment;
            super.onSuccess(result, data);
            // The complaint flag is flipped locally; the next setComment call for this row then
            // makes the claim button non-clickable.
            tmpComment.userComplained = !tmpComment.userComplained;
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            super.onFail(result, exception);
            showMessage(R.string.text_toast_comment_claim_fail);
        }

        @Override
        protected Future<?> startTask(final CommentBase comment) {
            return OnlineCommentProvider.getInstance().claimCommentAsync(comment.id, this);
        }
    }

    protected class CommentLiker extends Callback {
        @Override
        public void onSuccess(RequestResult<?> result, Object data) {
            final CommentBase tmpComment = comment;
            super.onSuccess(result, data);
            // userLiked is flipped locally, and the analytics event is sent only when the comment
            // ends up liked.
            tmpComment.userLiked = !tmpComment.userLiked;
            tmpComment.likeCount++;
            if (tmpComment.userLiked) {
                AnalyticsEdaHelper.sendUGCEvent("Comment like set",
                        Long.toString(tmpComment.id) + "&" + EdaApplication.getRegistry().getCurrentUserId());
            }
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            super.onFail(result, exception);
            showMessage(R.string.text_toast_comment_like_fail);
        }

        @Override
        protected Future<?> startTask(final CommentBase comment) {
            // Sends the opposite of the current liked state, so the same call serves both to like
            // and to unlike.
            return OnlineCommentProvider.getInstance().likeAsync(comment.id, !comment.userLiked, this);
        }
    }

    protected class CommentPoster extends Callback {
        @Override
        public void onSuccess(RequestResult<?> result, Object data) {
            super.onSuccess(result, data);
            setActivityChanged();

            AnalyticsEdaHelper.sendUGCEvent("Comment added ", AnalyticsEdaHelper.getFormedRecipePath(mObjectId, mRecipeName));

            if (getActivity() != null) {
                // Only attempted while an activity is attached, because the vote utility needs it.
                EdaApplication.getVoteUtil().incrementAndCheck(getActivity(), 4);
            }

            showMessage(R.string.text_toast_comment_add_success);

            // When every known comment is already loaded, the total grows by one and an append
            // starts, so the new comment is fetched and shown at the end of the list.
            if (mData.maxCount != null && mData.size() >= mData.maxCount) {
                mData.maxCount++;
                addListStub();
                setPendingListStub();
                getAdapter().appendDataStart();
            }
            // Clearing the box also disables the submit button, through the TextWatcher.
            mReplyText.setText("");
        }

        @Override
        public void onFail(RequestResult<?> result, Exception exception) {
            super.onFail(result, exception);
            showMessage(R.string.text_toast_comment_add_fail);
        }

        @Override
        protected Future<?> startTask(final CommentBase comment) {
            // The comment parameter is unused; the body is the reply box's text at the moment the
            // task starts.
            return OnlineCommentProvider.getInstance().addCommentAsync(mObjectId, mClassId, mReplyText.getText().toString(), this);
        }
    }

    protected class CommentListAdapter extends ObjectListAdapter {
        /**
         * Controllers are keyed by the row View object, so a recycled row keeps its controller and
         * its button listeners are attached only once.
         */
        private final Map<View, CommentController> mItemControllers = new HashMap<View, CommentController>();

        public CommentListAdapter(ObjectList<? extends ObjectBase> objects, ViewBinder contentBinder) {
            super(objects, contentBinder);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CommentController controller = mItemControllers.get(view);
            if (controller == null) {
                controller = new CommentController(view);
                mItemControllers.put(view, controller);
            }
            // Every item is cast to CommentFlat; the controller then shows this row's comment.
            CommentFlat comment = (CommentFlat)getItem(position);
            controller.setComment(comment);
            return view;
        }
    }

    /**
     * Binds one row's like, reply, complain and remove buttons to the fragment's actions. Every
     * tap first passes checkAuthorization, and the complain and remove actions also need a
     * confirmation dialog.
     */
    protected class CommentController {
        private final View mLikeView;
        private final View mReplyView;
        private final View mClaimView;
        private final View mRemoveView;
        private final View.OnClickListener mLikeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAuthorization()) onItemLike(mComment);
            }
        };
        private final View.OnClickListener mReplyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAuthorization()) onItemReply(mComment);
            }
        };
        private final View.OnClickListener mClaimListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAuthorization()) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button starts the complaint; the negative button
                            // shares this listener and does nothing.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    onItemClaim(mComment);
                                    break;
                            }
                        }
                    };
                    CommentController.this.showDialog(R.string.text_dialog_comment_claim, listener);
                }
            }
        };
        private final View.OnClickListener mRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAuthorization()) {
                    // A comment that is not deletable gets a toast instead of a confirmation
                    // dialog.
                    if (mComment.isDeletable) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        onItemRemove(mComment);
                                        break;
                                }
                            }
                        };
                        showDialog(R.string.text_dialog_comment_remove, listener);
                    } else {
                        showMessage(R.string.text_toast_comment_is_not_deleteable);
                    }
                }
            }
        };
        private CommentFlat mComment;

        public CommentController(View view) {
            mLikeView = view.findViewById(R.id.item_comment_like_btn);
            // setOnClickListener makes the view clickable, so the clickability that setComment
            // sets afterwards is what takes effect.
            mLikeView.setOnClickListener(mLikeListener);
            mReplyView = view.findViewById(R.id.item_comment_reply_btn);
            mReplyView.setOnClickListener(mReplyListener);
            mClaimView = view.findViewById(R.id.item_comment_claim_btn);
            mClaimView.setOnClickListener(mClaimListener);
            mRemoveView = view.findViewById(R.id.item_comment_remove_btn);
            mRemoveView.setOnClickListener(mRemoveListener);
        }

        public void setComment(final CommentFlat comment) {
            mComment = comment;
            // Like is clickable only when the user has not liked the comment yet and is not its
            // author; e.g. a user's own comment can never be liked from here.
            mLikeView.setClickable(!comment.userLiked && EdaApplication.getRegistry().getCurrentUserId() != comment.authorId);
            mClaimView.setClickable(!comment.userComplained);
        }

        /**
         * With no logged-in user the login screen opens for result REQUEST_CODE_AUTHORIZATION and the action is
         * dropped; the user has to tap again after logging in.
         */
        private boolean checkAuthorization() {
            if (EdaApplication.getRegistry().getCurrentUserId() == 0) {
                Intent intent = AuthorizationActivity.getIntent(getActivity());
                startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_AUTHORIZATION);
                return false;
            }
            return true;
        }

        private void showDialog(final int resIdMessage, final DialogInterface.OnClickListener listener) {
            // Both buttons use the same listener, which tells them apart by the which argument, so
            // callers act only on BUTTON_POSITIVE.
            new AlertDialog.Builder(CommentListFragment.this.getActivity())
                    .setTitle(null)
                    .setMessage(resIdMessage)
                    .setPositiveButton(R.string.caption_dialog_comment_submit, listener)
                    .setNegativeButton(R.string.caption_dialog_comment_cancel, listener)
                    .create()
                    .show();
        }
    }
}
