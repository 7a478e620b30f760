/*
 * Wraps the server's comment API: posting a comment or a reply, claiming, deleting and voting on a
 * comment, and paging through an object's comments. Each synchronous method builds an ApiQuery,
 * fetches the response text through the inherited accessor, parses it as a JSON object and returns
 * either an EdaApiResult or a list of CommentFlat items. Each Async method captures its arguments
 * in a QueryRunnable whose execute() calls the matching synchronous method, hands it to
 * executeQuery with the caller's callback and returns the resulting Future. One shared instance is
 * obtained through getInstance().
 */
package ru.bribelia.eda.businesslayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.online.ApiResult;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineDataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.ApiQuery;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.eda.businesslayer.objects.CommentBase;
import ru.bribelia.eda.businesslayer.objects.CommentFlat;
import ru.bribelia.eda.businesslayer.objects.CommentFull;
import ru.bribelia.eda.datalayer.EdaApiResult;

public class OnlineCommentProvider extends OnlineDataProvider<CommentBase> {

  public static final String TAG = "businesslayer.OnlineCommentProvider";
  /**
   * volatile so that a thread reading a non-null value here also sees the fully constructed
   * instance published by getInstance().
   */
  private static volatile OnlineCommentProvider sInstance;
  /**
   * Form bodies filled by String.format with positional indexes; only the comment text is
   * URL-encoded before insertion, the other slots receive numbers or booleans.
   */
  private static final String BODY_ADD_COMMENT_PATTERN = "objectId=%1$s&classId=%2$s&text=%3$s";
  private static final String BODY_DELETE_COMMENT_PATTERN = "commentId=%1$s";
  private static final String BODY_REPLY_COMMENT_PATTERN = "objectId=%1$s&classId=%2$s&text=%3$s&parentId=%4$s";
  private static final String BODY_CLAIM_COMMENT_PATTERN = "commentId=%1$s";
  private static final String BODY_LIKE_COMMENT_PATTERN = "objectId=%1$s&classId=%2$s&value=%3$s";

  /**
   * Double-checked lazy creation: the unlocked read serves the common case, and the second read
   * under the class lock stops two threads that both saw null from building two instances.
   */
  public static OnlineCommentProvider getInstance() {
    // Copying the volatile field into a local means the common non-null path costs a single
    // volatile read.
    OnlineCommentProvider localInstance = sInstance;
    if (localInstance == null) {
      synchronized (OnlineCommentProvider.class) {
        localInstance = sInstance;
        if (localInstance == null) {
          sInstance = localInstance = new OnlineCommentProvider();
        }
      }
    }
    return localInstance;
  }

  private OnlineCommentProvider() {
  }

  /**
   * Posts a top-level comment and returns the server status, with the created comment attached
   * when the response carries one.
   */
  public EdaApiResult addComment(long objectId, int classId, String text) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
    // Encoding the text keeps characters such as & and = from breaking the form fields, for
    // example text a&b is sent as a%26b. The ids need no encoding since they format as plain
    // digits, possibly with a minus sign.
    String body = String.format(BODY_ADD_COMMENT_PATTERN, objectId, classId, URLEncoder.encode(text, "UTF-8"));
    ApiQuery query = new ApiQuery("addComment", null).setHttpMethod(3).setEntity(body, "application/x-www-form-urlencoded");
    String jsonData = getAccessor().getJsonData(query);
    JSONObject item = new JSONObject(jsonData);
    EdaApiResult result = new EdaApiResult(item);
    // When the response lacks "object", result.object is left as the EdaApiResult constructor set
    // it, so callers should check it before use.
    if (item.has("object")) {
      JSONObject json = item.getJSONObject("object");
      result.object = createObject(json, CommentFull.class);
    }

    return result;
  }

  /**
   * Reply variant: same request name as the top-level addComment, with the parent comment id added
   * as a fourth form field.
   */
  public EdaApiResult addComment(long objectId, int classId, long parentId, String text) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
    // parentId is passed last to fill %4$s, even though it comes before text in the method
    // signature.
    String body = String.format(BODY_REPLY_COMMENT_PATTERN, objectId, classId, URLEncoder.encode(text, "UTF-8"), parentId);
    ApiQuery query = new ApiQuery("addComment", null).setHttpMethod(3).setEntity(body, "application/x-www-form-urlencoded");
    String jsonData = getAccessor().getJsonData(query);
    JSONObject item = new JSONObject(jsonData);
    EdaApiResult result = new EdaApiResult(item);
    if (item.has("object")) {
      JSONObject json = item.getJSONObject("object");
      result.object = createObject(json, CommentFull.class);
    }

    return result;
  }

  /**
   * Sends only the comment id and returns the parsed status without reading any object from the
   * response.
   */
  public EdaApiResult claimComment(long commentId) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
    String body = String.format(BODY_CLAIM_COMMENT_PATTERN, commentId);
    ApiQuery query = new ApiQuery("claimComment", null).setHttpMethod(3).setEntity(body, "application/x-www-form-urlencoded");
    String jsonData = getAccessor().getJsonData(query);
    JSONObject item = new JSONObject(jsonData);
    return new EdaApiResult(item);
  }

  public EdaApiResult deleteComment(long commentId) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
    String body = String.format(BODY_DELETE_COMMENT_PATTERN, commentId);
    ApiQuery query = new ApiQuery("deleteComment", null).setHttpMethod(3).setEntity(body, "application/x-www-form-urlencoded");
    String jsonData = getAccessor().getJsonData(query);
    JSONObject item = new JSONObject(jsonData);
    return new EdaApiResult(item);
  }

  /**
   * Votes on a comment by sending its id in the objectId field together with the comment class id.
   */
  public EdaApiResult like(long commentId, boolean value) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
    // -3 is the class id of comments
    String body = String.format(BODY_LIKE_COMMENT_PATTERN, commentId, -3, value);
    ApiQuery query = new ApiQuery("voteup", null).setHttpMethod(3).setEntity(body, "application/x-www-form-urlencoded");
    String jsonData = getAccessor().getJsonData(query);
    JSONObject item = new JSONObject(jsonData);
    return new EdaApiResult(item);
  }

  /**
   * Unlike the write methods, the paging values travel as query parameters rather than a form
   * body, and start and count are passed on unchecked. Each entry of the response list is built as
   * a CommentFlat.
   */
  public ObjectList<CommentBase> listComments(long objectId, int classId, int start, int count) throws BribeliaCancelException, BribeliaApiException, JSONException {
    ApiQuery query = new ApiQuery("listComments", null)
        .addParam("objectId", Long.toString(objectId))
        .addParam("classId", Integer.toString(classId))
        .addParam("start", Integer.toString(start))
        .addParam("count", Integer.toString(count));
    String jsonData = getAccessor().getJsonData(query);
    JSONObject item = new JSONObject(jsonData);
    return createList(item, CommentFlat.class);
  }

  /**
   * The runnable reads the captured finals later on the executor's thread; QueryRunnable passes
   * the callback either the result of addComment or the exception it throws.
   */
  public Future<?> addCommentAsync(final long objectId, final int classId, final String text, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<ApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<ApiResult>(callback) {
      @Override
      protected ApiResult execute() throws Exception {
        return addComment(objectId, classId, text);
      }
    };
    return executeQuery(runnable);
  }

  public Future<?> addCommentAsync(final long objectId, final int classId, final long parentId, final String text, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<ApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<ApiResult>(callback) {
      @Override
      protected ApiResult execute() throws Exception {
        return addComment(objectId, classId, parentId, text);
      }
    };
    return executeQuery(runnable);
  }

  public Future<?> claimCommentAsync(final long commentId, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<ApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<ApiResult>(callback) {
      @Override
      protected ApiResult execute() throws Exception {
        return claimComment(commentId);
      }
    };
    return executeQuery(runnable);
  }

  public Future<?> deleteCommentAsync(final long commentId, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<ApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<ApiResult>(callback) {
      @Override
      protected ApiResult execute() throws Exception {
        return deleteComment(commentId);
      }
    };
    return executeQuery(runnable);
  }

  /**
   * Typed on EdaApiResult, the return type of like, whereas the other write wrappers use the
   * ApiResult base type.
   */
  public Future<?> likeAsync(final long commentId, final boolean value, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<EdaApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<EdaApiResult>(callback) {
      @Override
      protected EdaApiResult execute() throws Exception {
        return like(commentId, value);
      }
    };
    return executeQuery(runnable);
  }

  /**
   * Delivers the ObjectList built by listComments, or its exception, to the callback.
   */
  public Future<?> listCommentsAsync(final long objectId, final int classId, final int start, final int count, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<ObjectList<CommentBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<CommentBase>>(callback) {
      @Override
      protected ObjectList<CommentBase> execute() throws Exception {
        return listComments(objectId, classId, start, count);
      }
    };
    return executeQuery(runnable);
  }

}
