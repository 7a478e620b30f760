/*
 * Reads and changes user data through the remote API, as a lazily created, double-checked
 * singleton like the tag provider. Each blocking method builds an ApiQuery and passes it to the
 * inherited accessor's getJsonData. It parses the text as a JSONObject and turns it into a
 * UserFull, a UserFlat, a list of UserFlat items or an EdaApiResult. Each Async method wraps one
 * blocking method in a QueryRunnable given to executeQuery, so the callback receives the result.
 * Only followUser sends a request body; the other queries carry named parameters or none.
 */
package ru.bribelia.eda.businesslayer;

import java.io.UnsupportedEncodingException;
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
import ru.bribelia.eda.businesslayer.objects.UserBase;
import ru.bribelia.eda.businesslayer.objects.UserFlat;
import ru.bribelia.eda.businesslayer.objects.UserFull;
import ru.bribelia.eda.datalayer.EdaApiResult;

public class OnlineUserProvider extends OnlineDataProvider<UserBase> {
	public final static String TAG = "businesslayer." + OnlineUserProvider.class.getSimpleName();

	/**
	 * Volatile for the same reason as in the tag provider: a reader outside the lock must never
	 * see a half-built instance.
	 */
	private static volatile OnlineUserProvider sInstance;

	public static OnlineUserProvider getInstance() {
		OnlineUserProvider localInstance = sInstance;
		// Double-checked locking: the unlocked check skips synchronization once the instance
		// exists, and the locked re-check keeps creation to a single instance.
		if (localInstance == null)
			synchronized (OnlineUserProvider.class) {
				localInstance = sInstance;
				if (localInstance == null)
					sInstance = localInstance = new OnlineUserProvider();
			}
		return localInstance;
	}

	private OnlineUserProvider() {
	}

	/**
	 * Narrows the inherited return type to UserFull.
	 */
	@Override
	public UserFull get(long id) throws BribeliaCancelException, BribeliaApiException, JSONException {
		// getFlatUser builds exactly this query; only the class passed to createObject differs.
		// The same response is therefore read either as UserFull or as UserFlat.
		ApiQuery query = ApiQuery.buildGetQuery(-2, id);
		String jsonDate = getAccessor().getJsonData(query);
		JSONObject item = new JSONObject(jsonDate);
		return createObject(item, UserFull.class);
	}

	@Override
	public Future<?> getAsync(final long id, IQueryCallback callback) {
		OnlineQueryExecutor.QueryRunnable<UserFull> runnable = new OnlineQueryExecutor.QueryRunnable<UserFull>(callback) {
			@Override
			protected UserFull execute() throws Exception {
				return OnlineUserProvider.this.get(id);
			}
		};
		return executeQuery(runnable);
	}

	public UserFlat getFlatUser(long id) throws BribeliaCancelException, BribeliaApiException, JSONException {
		ApiQuery query = ApiQuery.buildGetQuery(-2, id);
		String jsonDate = getAccessor().getJsonData(query);
		JSONObject item = new JSONObject(jsonDate);
		return createObject(item, UserFlat.class);
	}


	public UserFlat getCurrentUser() throws BribeliaCancelException, BribeliaApiException, JSONException {
		// Unlike the tag lists, no cache time is set on these user queries.
		ApiQuery query = new ApiQuery("getCurrentUser", null);
		String jsonDate = getAccessor().getJsonData(query);
		JSONObject item = new JSONObject(jsonDate);
		return createObject(item, UserFlat.class);
	}

	public ObjectList<UserBase> getUsersRecommendingRecipe(long recipeId, int start, int count) throws BribeliaCancelException, BribeliaApiException, JSONException {
		// Each number is turned into a decimal string. For example, recipeId 42, start 0 and count
		// 20 become recipeId=42, start=0 and count=20.
		ApiQuery query = new ApiQuery("getUsersRecommendingRecipe", null).addParam("recipeId", Long
				.toString(recipeId)).addParam("start", Integer.toString(start)).addParam("count", Integer
				.toString(count));
		String jsonDate = getAccessor().getJsonData(query);
		JSONObject item = new JSONObject(jsonDate);
		return createList(item, UserFlat.class);
	}

	/**
	 * %1$s and %2$s are positional, so userId always fills the first slot and value the second.
	 */
	private static final String BODY_USER_FOLLOW_PATTERN = "userId=%1$s&value=%2$s";

	public EdaApiResult followUser(long userId, boolean value) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
		// For example, userId 17 with value true formats to "userId=17&value=true". A long and a
		// boolean produce only digits, a minus sign or the letters of true/false, so no
		// percent-encoding step is applied.
		String body = String.format(BODY_USER_FOLLOW_PATTERN, userId, value);
		// The formatted string is attached as a form-encoded entity, and HTTP method code 3 is set
		// on the query.
		ApiQuery query = new ApiQuery("followUser", null).setHttpMethod(3)
				.setEntity(body, "application/x-www-form-urlencoded");
		String jsonDate = getAccessor().getJsonData(query);
		JSONObject item = new JSONObject(jsonDate);
		// The whole parsed response object is wrapped in an EdaApiResult rather than built by
		// createObject.
		return new EdaApiResult(item);
	}


	public Future<?> getFlatUserAsync(final long id, IQueryCallback callback) {
		OnlineQueryExecutor.QueryRunnable<UserFlat> runnable = new OnlineQueryExecutor.QueryRunnable<UserFlat>(callback) {
			@Override
			protected UserFlat execute() throws Exception {
				return OnlineUserProvider.this.getFlatUser(id);
			}
		};
		return executeQuery(runnable);
	}

	public Future<?> getCurrentUserAsync(IQueryCallback callback) {
		OnlineQueryExecutor.QueryRunnable<UserFlat> runnable = new OnlineQueryExecutor.QueryRunnable<UserFlat>(callback) {
			@Override
			protected UserFlat execute() throws Exception {
				return OnlineUserProvider.this.getCurrentUser();
			}
		};
		return executeQuery(runnable);
	}

	/**
	 * recipeId, start and count are final so the anonymous runnable can capture them for the
	 * deferred call.
	 */
	public Future<?> getUsersRecommendingRecipeAsync(final long recipeId, final int start, final int count, IQueryCallback callback) {
		OnlineQueryExecutor.QueryRunnable<ObjectList<UserBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<UserBase>>(callback) {
			@Override
			protected ObjectList<UserBase> execute() throws Exception {
				return OnlineUserProvider.this.getUsersRecommendingRecipe(recipeId, start, count);
			}
		};
		return executeQuery(runnable);
	}

	public Future<?> followUserAsync(final long userId, final boolean value, IQueryCallback callback) {
		OnlineQueryExecutor.QueryRunnable<EdaApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<EdaApiResult>(callback) {
			@Override
			protected EdaApiResult execute() throws Exception {
				return OnlineUserProvider.this.followUser(userId, value);
			}
		};
		return executeQuery(runnable);
	}
}
