/*
 * Fetches tag lists from the remote API through the accessor inherited from OnlineDataProvider, as
 * one lazily created instance per process. Each list method builds an ApiQuery with a one-day
 * cache time, parses the returned text into a JSONObject and lets createList build typed items
 * from it. Each async variant wraps its blocking counterpart in a QueryRunnable handed to
 * executeQuery, so the callback receives the result and the caller receives a Future. The
 * inherited per-id, paged and remove operations are overridden to return null without building any
 * query.
 */
package ru.bribelia.eda.businesslayer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineDataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.ApiQuery;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.eda.businesslayer.objects.GroupingTag;
import ru.bribelia.eda.businesslayer.objects.TagBase;
import ru.bribelia.eda.businesslayer.objects.TagFull;

public class OnlineTagProvider extends OnlineDataProvider<TagBase> {
	public final static String TAG = "businesslayer." + OnlineTagProvider.class.getSimpleName();

	/**
	 * Volatile so that a thread reading a non-null sInstance outside the lock also sees the fully
	 * constructed object.
	 */
	private static volatile OnlineTagProvider sInstance;

	public static OnlineTagProvider getInstance() {
		// The field is read once into a local to keep the fast path to one volatile read. The
		// second check inside the lock stops two threads that both saw null from each creating an
		// instance.
		OnlineTagProvider localInstance = sInstance;
		if (localInstance == null)
			synchronized (OnlineTagProvider.class) {
				localInstance = sInstance;
				if (localInstance == null)
					sInstance = localInstance = new OnlineTagProvider();
			}
		return localInstance;
	}

	private OnlineTagProvider() {
	}

	@Override
	@Deprecated
	public Future<?> getListAsync(int start, int count, IQueryCallback callback) {
		// Returns null instead of a Future, so a caller of this override must not dereference or
		// cancel the result.
		return null;
	}

	@Override
	@Deprecated
	public Future<?> getAsync(long id, IQueryCallback callback) {
		return null;
	}

	@Override
	@Deprecated
	public Future<?> removeAsync(long id, IQueryCallback callback) {
		return null;
	}

	public ObjectList<TagBase> getTagList() throws BribeliaCancelException, BribeliaApiException, JSONException {
		ApiQuery query = new ApiQuery("getTagList", null);
		// TimeUnit converts one day to 86,400,000 ms; the accessor decides how the query's cache
		// time is applied.
		query.setCacheTime(TimeUnit.DAYS.toMillis(1));
		String jsonDate = getAccessor().getJsonData(query);
		JSONObject item = new JSONObject(jsonDate);
		// Items are built as TagFull, although the list is typed by the base class TagBase.
		return createList(item, TagFull.class);
	}

	public Future<?> getTagListAsync(IQueryCallback callback) {
		OnlineQueryExecutor.QueryRunnable<ObjectList<TagBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<TagBase>>(callback) {

			@Override
			protected ObjectList<TagBase> execute() throws Exception {
				// Runs inside the runnable that executeQuery schedules; any exception thrown by
				// getTagList leaves execute, and the runnable handles it.
				return OnlineTagProvider.this.getTagList();
			}
		};
		return executeQuery(runnable);
	}

	public ObjectList<TagBase> getGroupingTagList() throws BribeliaCancelException, BribeliaApiException, JSONException {
		ApiQuery query = new ApiQuery("getGroupingTagList", null);
		query.setCacheTime(TimeUnit.DAYS.toMillis(1));
		String jsonDate = getAccessor().getJsonData(query);
		JSONObject item = new JSONObject(jsonDate);
		// Apart from the API method name, the only difference from getTagList is that items are
		// built as GroupingTag.
		return createList(item, GroupingTag.class);
	}

	public Future<?> getGroupingTagListAsync(IQueryCallback callback) {
		OnlineQueryExecutor.QueryRunnable<ObjectList<TagBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<TagBase>>(callback) {
			@Override
			protected ObjectList<TagBase> execute() throws Exception {
				return OnlineTagProvider.this.getGroupingTagList();
			}
		};
		return executeQuery(runnable);
	}

}
