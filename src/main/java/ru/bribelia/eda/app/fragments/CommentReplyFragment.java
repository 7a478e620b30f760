/*
 * Shows a comment thread as a read-only list and lets the user post a reply from a text box below
 * it. The arguments supply the target object id, its class id and the comment being answered. The
 * list starts from a passed comment list, or from that comment alone. Submit hands off to the
 * inner ReplyPoster, which starts an asynchronous add-comment request and shows a blocking
 * progress dialog. On success it appends the new comment locally, sets the host activity's result
 * to OK and clears the box.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.widget.ObjectListAdapter;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.businesslayer.OnlineCommentProvider;
import ru.bribelia.eda.businesslayer.objects.CommentFlat;
import ru.bribelia.eda.businesslayer.objects.CommentFull;
import ru.bribelia.eda.businesslayer.objects.UserFlat;
import ru.bribelia.eda.datalayer.EdaApiResult;
import ru.bribelia.eda.helper.ViewHelper;
import ru.bribelia.eda.widget.binders.CommentViewBinder;

public class CommentReplyFragment extends EdaListFragment<CommentFlat>
{
  public static final String TAG = "fragments.CommentReplyFragment";

  public static final String EXTRA_OBJECT_ID = TAG + "_objectId";
  public static final String EXTRA_CLASS_ID = TAG + "_classId";
  public static final String EXTRA_COMMENT = TAG + "_comment";
  /**
   * Private key that is only read here; when the arguments lack it, the list is seeded with the
   * main comment alone.
   */
  private static final String EXTRA_COMMENTS = TAG + "_comments";

  private long mObjectId;
  private int mClassId;
  /**
   * Comment being answered; its id is sent as the parent id of every reply posted from this
   * screen.
   */
  private CommentFlat mMainComment;

  private EditText mReplyText;
  private View mReplySubmit;

  /**
   * One poster per fragment instance, so only one task reference is tracked; a second execute
   * overwrites the first.
   */
  private final ReplyPoster mReplyPoster = new ReplyPoster();

  public static CommentReplyFragment newInstance(Bundle args)
  {
    CommentReplyFragment fragment = new CommentReplyFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void initializeFieldsAndData(Bundle args, boolean restore)
  {
    super.initializeFieldsAndData(args, restore);
    mObjectId = args.getLong(EXTRA_OBJECT_ID);
    mClassId = args.getInt(EXTRA_CLASS_ID);
    mMainComment = (CommentFlat) args.getSerializable(EXTRA_COMMENT);
    //noinspection unchecked
    ArrayList<CommentFlat> comments = (ArrayList<CommentFlat>) args.getSerializable(EXTRA_COMMENTS);
    if (comments == null)
    {
      mData.add(mMainComment);
    }
    else
    {
      mData.addAll(comments);
    }
    // Retaining the instance keeps mData, the adapter and an in-flight ReplyPoster task across
    // configuration changes.
    setRetainInstance(true);
  }

  @Override
  protected void saveFieldsAndData(Bundle outState)
  {
    super.saveFieldsAndData(outState);
    outState.putLong(EXTRA_OBJECT_ID, mObjectId);
    outState.putInt(EXTRA_CLASS_ID, mClassId);
    outState.putSerializable(EXTRA_COMMENT, mMainComment);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    getListView().setDivider(getResources().getDrawable(R.drawable.bg_divider_list));
    getListView().setSelector(getResources().getDrawable(R.color.transparent));
    // Clearing the item click listener and using a transparent selector leave the rows as
    // display-only.
    getListView().setOnItemClickListener(null);

    // The two lookups that follow expect R.layout.view_reply to contain reply_text and
    // reply_submit.
    View.inflate(getActivity(), R.layout.view_reply, getBottomHolder());

    mReplyText = (EditText) getBottomHolder().findViewById(R.id.reply_text);
    mReplyText.addTextChangedListener(new TextWatcher()
    {
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void afterTextChanged(Editable s)
      {
        checkCommentSubmitEnabled();
      }
    });

    mReplySubmit = getBottomHolder().findViewById(R.id.reply_submit);
    mReplySubmit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mReplyPoster.execute();
      }
    });

    // Called once up front because the watcher fires only on later edits, so an empty box starts
    // with submit disabled.
    checkCommentSubmitEnabled();

    firstStartLoadComplete();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    ObjectListAdapter adapter = getAdapter();
    // With the retained instance, an adapter may already exist from the previous view; it is
    // reused instead of wrapping mData a second time.
    if (getAdapter() == null)
    {
      adapter = new ObjectListAdapter(mData, new CommentViewBinder(getActivity(), false))
      {
        @Override
        public boolean areAllItemsEnabled()
        {
          return false;
        }
      };
    }
    setAdapter(adapter);

    ViewHelper.setSoftwareKeyboardVisibility(getActivity(), mReplyText, true);
  }

  @Override
  public void onDetach()
  {
    // Stops a reply still in flight once the fragment leaves its activity.
    mReplyPoster.cancel();
    super.onDetach();
  }

  @Override
  public ObjectListAdapter getAdapter()
  {
    return (ObjectListAdapter) super.getAdapter();
  }

  @Override
  public void refreshData()
  {
    super.refreshData();
    // Needed because onSuccess adds to mData directly, and the adapter is only told through this
    // call.
    getAdapter().notifyDataSetChanged();
  }

  private void showMessage(int id)
  {
    // Uses the application context, so the toast does not depend on the fragment still having an
    // activity.
    Toast.makeText(EdaApplication.getRegistry().getApplicationContext(), id, Toast.LENGTH_LONG).show();
  }

  private void checkCommentSubmitEnabled()
  {
    // Trimmed, so "   " counts as 0 and keeps the button disabled, while " ok " counts as 2.
    int length = mReplyText.getText().toString().trim().length();
    ViewHelper.setBlockEnabled(mReplySubmit, length > 0);
  }

  /**
   * Carries one reply request from start to finish. execute starts it and shows the dialog. Each
   * outcome callback first calls clear, which drops the task and dismisses the dialog.
   */
  protected class ReplyPoster implements IQueryCallback
  {
    private ProgressDialog mDialog;
    public Future<?> task;

    public Looper getLooper()
    {
      return null;
    }

    @Override
    public void onCancel()
    {
      clear();
    }

    @Override
    public void onFail(RequestResult<?> data, Exception exception)
    {
      clear();
      // The typed text stays in the box, so the user can try again.
      showMessage(R.string.text_toast_comment_add_fail);
    }

    @Override
    public void onSuccess(RequestResult<?> data, Object result)
    {
      clear();
      if (getActivity() != null)
      {
        EdaApplication.getVoteUtil().incrementAndCheck(getActivity(), 4);
      }
      // Expects the result to wrap a CommentFull whose author is a UserFlat; its fields are copied
      // into the flat form the list shows.
      CommentFull comment = (CommentFull) ((EdaApiResult) result).object;
      CommentFlat flatComment = new CommentFlat(Long.toString(comment.id));
      flatComment.authorId = comment.author.id;
      flatComment.authorAvatarUrl = comment.author.avatarUrl;
      flatComment.authorName = ((UserFlat) comment.author).name;
      flatComment.text = comment.text;
      flatComment.datePublished = comment.datePublished;
      mData.add(flatComment);
      FragmentActivity activity = getActivity();
      if (activity != null)
      {
        // RESULT_OK tells the screen that opened this one that a comment was added.
        activity.setResult(Activity.RESULT_OK);
      }
      showMessage(R.string.text_toast_comment_add_success);
      mReplyText.setText("");
      ViewHelper.setSoftwareKeyboardVisibility(getActivity(), mReplyText, false);
      refreshData();
    }

    @Override
    public void unhandleStatus(RequestResult<?> data, int status)
    {
      // Any status this class does not handle is reported as a failure with no exception.
      onFail(data, null);
    }

    public void execute()
    {
      // The Future is kept so cancel and the dialog listener can stop the request.
      task = startTask();
      if (mDialog == null)
      {
        mDialog = new ProgressDialog(getActivity());
        mDialog.setIndeterminate(true);
        mDialog.setTitle(null);
        mDialog.setMessage(null);
        // Not cancelable, so the back key does not dismiss it; it closes through clear when a
        // callback runs.
        mDialog.setCancelable(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (task != null)
              task.cancel(true);
          }
        });
      }
      mDialog.show();
    }

    public void cancel()
    {
      if (task != null)
      {
        task.cancel(true);
      }
    }

    protected void clear()
    {
      // Dropping the dialog reference makes the next execute build a new dialog for the current
      // activity.
      task = null;
      if (mDialog != null)
      {
        mDialog.dismiss();
        mDialog = null;
      }
    }

    protected Future<?> startTask()
    {
      // Sends the box text untrimmed, with mMainComment.id as the parent of the reply.
      return OnlineCommentProvider.getInstance().addCommentAsync(mObjectId, mClassId, mMainComment.id, mReplyText.getText().toString(), this);
    }
  }
}
