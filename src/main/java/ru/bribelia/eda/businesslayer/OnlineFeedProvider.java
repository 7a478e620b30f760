/*
 * Fetches pages of feed items from the server, either one user's own feed or the feed built from
 * that user's subscriptions. The two synchronous methods differ only in the request name: each
 * sends userId, feedTypes, start and count as query parameters, reads the JSON response through
 * the inherited accessor and builds each list entry as a FeedItem. The Async pair wraps them in
 * QueryRunnable objects run by executeQuery, which reports to the given callback and returns a
 * Future; getInstance() hands out one shared provider.
 */
package ru.bribelia.eda.businesslayer;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineDataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.ApiQuery;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.eda.businesslayer.objects.FeedItem;

public class OnlineFeedProvider extends OnlineDataProvider<FeedItem> {

  public static final String TAG = "businesslayer.OnlineFeedProvider";
  private static volatile OnlineFeedProvider sInstance;

  /**
   * Double-checked locking on the volatile sInstance; the second null check inside the lock keeps
   * concurrent first callers from each creating a provider.
   */
  public static OnlineFeedProvider getInstance() {
    OnlineFeedProvider localInstance = sInstance;
    if (localInstance == null) {
      synchronized (OnlineFeedProvider.class) {
        localInstance = sInstance;
        if (localInstance == null) {
          sInstance = localInstance = new OnlineFeedProvider();
        }
      }
    }
    return localInstance;
  }

  private OnlineFeedProvider() {
  }

  /**
   * The flags value is forwarded unchanged under the parameter name feedTypes; no bits are checked
   * here, so any int reaches the server.
   */
  public ObjectList<FeedItem> getUserFeed(long userId, int flags, int start, int count) throws
          BribeliaCancelException, BribeliaApiException, JSONException {
    ApiQuery query = new ApiQuery("getUserFeed", null)
            .addParam("userId", Long.toString(userId))
            .addParam("feedTypes", Integer.toString(flags))
            .addParam("start", Integer.toString(start))
            .addParam("count", Integer.toString(count));
    String jsonData = getAccessor().getJsonData(query);
    JSONObject item = new JSONObject(jsonData);
    return createList(item, FeedItem.class);
  }

  /**
   * Same query shape as getUserFeed, so start and count page the subscription feed the same way.
   */
  public ObjectList<FeedItem> getSubscriptionFeeds(long userId, int flags, int start, int count) throws
          BribeliaCancelException, BribeliaApiException, JSONException {
    ApiQuery query = new ApiQuery("getSubscriptionFeeds", null)
            .addParam("userId", Long.toString(userId))
            .addParam("feedTypes", Integer.toString(flags))
            .addParam("start", Integer.toString(start))
            .addParam("count", Integer.toString(count));
    String jsonData = getAccessor().getJsonData(query);
    JSONObject item = new JSONObject(jsonData);

    return createList(item, FeedItem.class);
  }

  /**
   * Captured finals let the runnable call getUserFeed later on the executor's thread; the parsed
   * list or the thrown exception goes to the callback through QueryRunnable.
   */
  public Future<?> getUserFeedAsync(final long userId, final int flags, final int start, final int count, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<ObjectList<FeedItem>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<FeedItem>>(callback) {
      @Override
      protected ObjectList<FeedItem> execute() throws Exception {
        return getUserFeed(userId, flags, start, count);
      }
    };
    return executeQuery(runnable);
  }

  /**
   * Same wrapping as getUserFeedAsync, calling getSubscriptionFeeds instead.
   */
  public Future<?> getSubscriptionFeedsAsync(final long userId, final int flags, final int start, final int count, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<ObjectList<FeedItem>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<FeedItem>>(callback) {
      @Override
      protected ObjectList<FeedItem> execute() throws Exception {
        return getSubscriptionFeeds(userId, flags, start, count);
      }
    };
    return executeQuery(runnable);
  }
}
