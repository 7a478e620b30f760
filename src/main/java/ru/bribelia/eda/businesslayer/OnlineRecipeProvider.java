/*
 * Loads and changes recipes through the online API. Each blocking method builds an ApiQuery,
 * fetches a JSON string through the inherited accessor, and parses it with the RecipeParser
 * created in the constructor into RecipeFull objects or RecipeBase lists. Methods that change data
 * return either a status check or an EdaApiResult/ApiResult. Each Async method wraps its blocking
 * counterpart in a QueryRunnable carrying the caller's callback and submits it with the inherited
 * executeQuery. Two methods return RxJava Observables instead, and getFavoriteList also saves each
 * page it loads into OfflineRecipeProvider. The instance is a lazily created singleton, and all
 * parsing goes through its one parser.
 */
package ru.bribelia.eda.businesslayer;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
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
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.businesslayer.filter.RecipeFilter;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.businesslayer.objects.RecipeFull;
import ru.bribelia.eda.businesslayer.parser.RecipeParser;
import ru.bribelia.eda.datalayer.EdaApiResult;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class OnlineRecipeProvider extends OnlineDataProvider {
    public static final String TAG = "businesslayer.OnlineRecipeProvider";

    /**
     * Volatile so the double-checked read in getInstance never sees a partly constructed provider.
     */
    private static volatile OnlineRecipeProvider sInstance;

    private static final String BODY_ADD_COMMENT_PATTERN = "objectId=%1$s&classId=%2$s&text=%3$s";
    private static final String BODY_REPLY_COMMENT_PATTERN = "objectId=%1$s&classId=%2$s&text=%3$s&parentId=%4$s";
    /**
     * The pattern ends with a trailing "&". Rating recipe 10 with a value of 4 produces
     * "recipeId=10&rate=4&".
     */
    private static final String BODY_RATE_RECIPE_PATTERN = "recipeId=%1$s&rate=%2$s&";
    /**
     * Content type for restoreCookbook, whose body is a JSON array rather than form fields.
     */
    public static final String CONTENT_TYPE_APPLICTION_JSON = "application/json";

    /**
     * Created once in the constructor. Every parse here goes through it, so all methods share one
     * parser for the life of the singleton.
     */
    private RecipeParser recipeParser;


    /**
     * The fast path reads the volatile field once. The second check, made under the class lock,
     * ensures only one provider is built even when two threads see null together.
     */
    public static OnlineRecipeProvider getInstance() {
        OnlineRecipeProvider localInstance = sInstance;
        if (localInstance == null) {
            synchronized (OnlineRecipeProvider.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    sInstance = localInstance = new OnlineRecipeProvider();
                }
            }
        }
        return localInstance;
    }

    private OnlineRecipeProvider() {
        recipeParser = new RecipeParser();
    }

    public RecipeParser getRecipeParser() {
        return recipeParser;
    }

    /**
     * ApiQuery.buildGetQuery assembles the query from the given id. The parser turns the whole
     * response object into a RecipeFull, and a non-object response throws JSONException.
     */
    @Override
    public RecipeFull get(final long id) throws BribeliaCancelException, BribeliaApiException, JSONException {
        final ApiQuery query = ApiQuery.buildGetQuery(1, id);
        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return getRecipeParser().createObject(item, RecipeFull.class);
    }

    @Override
    public ObjectList<RecipeBase> getList(final int start, final int count) throws BribeliaCancelException, BribeliaApiException, JSONException {
        // Passes null tags, so no "tags" parameter is sent.
        return getList(start, count, null);
    }

    public ObjectList<RecipeBase> getList(final int start, final int count, final String tags) throws BribeliaCancelException, BribeliaApiException, JSONException {
        final ApiQuery query = ApiQuery.buildGetListQuery(1, start, count);
        query.addParam("classId", Integer.toString(1));
        query.addParam("start", Integer.toString(start));
        query.addParam("count", Integer.toString(count));
        // Null and empty strings both leave out the "tags" parameter. Any other value is passed
        // through as given.
        if (tags != null && tags.length() > 0) {
            query.addParam("tags", tags);
        }
        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return getRecipeParser().createList(item, RecipeBase.class);
    }

    /**
     * Runs restoreCookbook inside executeQuery. The Boolean it returns is the runnable's result.
     */
    public Future<?> restoreCookbookAsync(final List<Long> cookbookList, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<Boolean> runnable = new OnlineQueryExecutor.QueryRunnable<Boolean>(callback) {
            @Override
            protected Boolean execute() throws Exception {
                return restoreCookbook(cookbookList);
            }
        };

        return executeQuery(runnable);
    }

    /**
     * Sends the ids as a JSON array body. For example, [3, 7] becomes "[3,7]" and an empty list
     * becomes "[]". The result is true only when the response's "status" equals "ok". A missing
     * "status" key throws JSONException rather than returning false.
     */
    public Boolean restoreCookbook(final List<Long> cookbookList) throws UnsupportedEncodingException, BribeliaCancelException, BribeliaApiException, JSONException {
        final String body = idListToStr(cookbookList).toString();
        final ApiQuery query = new ApiQuery("restoreCookbook", null)
                .setHttpMethod(3)
                .setEntity(body, CONTENT_TYPE_APPLICTION_JSON);

        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return item.get("status").equals("ok");
    }

    /**
     * Returns a JSONArray despite its name. The caller turns it into text. Ids keep the list's
     * order.
     */
    private JSONArray idListToStr(List<Long> cookbookList) {
        final JSONArray array = new JSONArray();
        for (Long id : cookbookList) {
            array.put(id);
        }
        return array;
    }

    /**
     * Queries "getFavoriteFullRecipes" for the filter's user, start and count.
     * RecipeParser.getRecipeList parses the raw string directly, not a prebuilt JSONObject.
     */
    public ObjectList<RecipeFull> getRecipeFlatCreatedByUser(RecipeFilter recipeFilter) throws BribeliaCancelException, BribeliaApiException, JSONException {
        ApiQuery query = new ApiQuery("getFavoriteFullRecipes", null)
                .addParam("userId", Long.toString(recipeFilter.getUserId()))
                .addParam("start", Integer.toString(recipeFilter.getStart()))
                .addParam("count", Integer.toString(recipeFilter.getCount()));
        String jsonData = getAccessor().getJsonData(query);
        return getRecipeParser().getRecipeList(jsonData);

    }

    /**
     * The request runs only when a subscriber subscribes, and on the subscribing thread unless a
     * scheduler is applied downstream. The three checked exceptions from the load are passed to
     * subscriber.onError.
     */
    public Observable<ObjectList<RecipeFull>> getFavoriteList(final RecipeFilter recipeFilter) {
        return Observable
                .create(new Observable.OnSubscribe<ObjectList<RecipeFull>>() {
                    @Override
                    public void call(Subscriber<? super ObjectList<RecipeFull>> subscriber) {
                        try {
                            subscriber.onNext(getRecipeFlatCreatedByUser(recipeFilter));
                        } catch (BribeliaCancelException e) {
                            subscriber.onError(e);
                        } catch (BribeliaApiException e) {
                            subscriber.onError(e);
                        } catch (JSONException e) {
                            subscriber.onError(e);
                        }
                        subscriber.onCompleted();
                    }
                })
                .doOnNext(new Action1<ObjectList<RecipeFull>>() {
                    @Override
                    public void call(ObjectList<RecipeFull> recipeBases) {
                        // Runs before the subscriber's own onNext. It stores the loaded page in
                        // the offline provider at offset recipeFilter.getStart(), so a page loaded
                        // with start 20 is saved at 20.
                        OfflineRecipeProvider.getInstance().saveFavoriteRecipent(recipeBases, recipeFilter.getStart());
                    }
                });
    }

    /**
     * Pages the recipes for one user through "getRecipesCreatedByUser" with start and count
     * parameters, then parses the response into RecipeBase items.
     */
    public ObjectList<RecipeBase> getRecipesCreatedByUser(final long userId, final int start, final int count) throws BribeliaCancelException, BribeliaApiException, JSONException {
        final ApiQuery query = new ApiQuery("getRecipesCreatedByUser", null)
                .addParam("userId", Long.toString(userId))
                .addParam("start", Integer.toString(start))
                .addParam("count", Integer.toString(count));

        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return getRecipeParser().createList(item, RecipeBase.class);
    }

    /**
     * Same paging and parsing as getRecipesCreatedByUser, but against
     * "getRecipesRecommendedByUser".
     */
    public ObjectList<RecipeBase> getRecipesRecommendedByUser(final long userId, final int start, final int count) throws BribeliaCancelException, BribeliaApiException, JSONException {
        final ApiQuery query = new ApiQuery("getRecipesRecommendedByUser", null)
                .addParam("userId", Long.toString(userId))
                .addParam("start", Integer.toString(start))
                .addParam("count", Integer.toString(count));

        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return getRecipeParser().createList(item, RecipeBase.class);
    }

    public EdaApiResult rateRecipe(long recipeId, CommonConstants.RateType rate) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
        // The rate is sent as its numeric value field, not its enum name.
        final String body = String.format(BODY_RATE_RECIPE_PATTERN, recipeId, Integer.toString(rate.value));
        final ApiQuery query = new ApiQuery("rateRecipe", null).setHttpMethod(3).setEntity(body, "application/x-www-form-urlencoded");
        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return new EdaApiResult(item);
    }

    /**
     * Sends the photo id as a query parameter, with no request body and no HTTP method set, and
     * wraps the response in a plain ApiResult.
     */
    public ApiResult deleteRecipePhoto(final long photoId) throws BribeliaCancelException, BribeliaApiException, JSONException {
        final ApiQuery query = new ApiQuery("deleteRecipePhoto", null).addParam("photoId", Long.toString(photoId));
        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return new ApiResult(item);
    }

    /**
     * Start and count are always sent. The text query and tags are added only when they are
     * non-null and non-empty, so a call with both empty sends just the paging parameters.
     */
    public ObjectList<RecipeBase> search(final String query, final String tags, final int start, final int count) throws BribeliaCancelException, BribeliaApiException, JSONException {
        final ApiQuery apiQuery = new ApiQuery("search", null)
                .addParam("start", Integer.toString(start))
                .addParam("count", Integer.toString(count));
        if (query != null && query.length() > 0) {
            apiQuery.addParam("query", query);
        }
        if (tags != null && tags.length() > 0) {
            apiQuery.addParam("tags", tags);
        }

        final String jsonData = getAccessor().getJsonData(apiQuery);
        final JSONObject item = new JSONObject(jsonData);

        return getRecipeParser().createList(item, RecipeBase.class);
    }

    /**
     * Pages recipes for one ingredient, with ingredientId, start and count all sent as string
     * parameters.
     */
    public ObjectList<RecipeBase> getRecipeListByIngredient(long ingredientId, int start, int count) throws BribeliaCancelException, BribeliaApiException, JSONException {
        final ApiQuery apiQuery = new ApiQuery("getRecipeListByIngredient", null)
                .addParam("ingredientId", Long.toString(ingredientId))
                .addParam("start", Integer.toString(start))
                .addParam("count", Integer.toString(count));

        final String jsonData = getAccessor().getJsonData(apiQuery);
        final JSONObject item = new JSONObject(jsonData);

        return getRecipeParser().createList(item, RecipeBase.class);
    }

    @Override
    public Future<?> getAsync(final long id, final IQueryCallback callback) {
        // The runnable calls the blocking get on executeQuery's thread, and the caller's callback
        // is given to QueryRunnable.
        final OnlineQueryExecutor.QueryRunnable<RecipeFull> runnable = new OnlineQueryExecutor.QueryRunnable<RecipeFull>(callback) {
            @Override
            protected RecipeFull execute() throws Exception {
                RecipeFull recipeFull = get(id);
                return recipeFull;
            }
        };

        return executeQuery(runnable);
    }

    /**
     * Fetches one recipe only when subscribed, on the subscribing thread. Any exception from get,
     * checked or not, is passed to subscriber.onError.
     */
    public Observable<RecipeFull> getRecipeById(final long id) {
        return Observable.create(new Observable.OnSubscribe<RecipeFull>() {
            @Override
            public void call(Subscriber<? super RecipeFull> subscriber) {
                try {
                    subscriber.onNext(get(id));
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Future<?> getListAsync(final int start, final int count, final IQueryCallback callback) {
        // Passes null tags, which getList treats as no filter.
        return getListAsync(start, count, null, callback);
    }

    public Future<?> getListAsync(final int start, final int count, final String tags, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>>(callback) {
            @Override
            protected ObjectList<RecipeBase> execute() throws Exception {
                // Qualified with the outer instance so the three-argument getList, including tags,
                // runs inside the anonymous runnable.
                return OnlineRecipeProvider.this.getList(start, count, tags);
            }
        };

        return executeQuery(runnable);
    }

    public Future<?> getRecipesCreatedByUserAsync(final long userId, final int start, final int count, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>>(callback) {
            @Override
            protected ObjectList<RecipeBase> execute() throws Exception {
                // Runs the blocking user-recipes query with the captured id and paging values.
                return getRecipesCreatedByUser(userId, start, count);

            }
        };

        return executeQuery(runnable);
    }

    public Future<?> getRecipesRecommendedByUserAsync(final long userId, final int start, final int count, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>>(callback) {
            @Override
            protected ObjectList<RecipeBase> execute() throws Exception {
                // Runs the blocking recommended-recipes query with the captured id and paging
                // values.
                return getRecipesRecommendedByUser(userId, start, count);

            }
        };

        return executeQuery(runnable);
    }

    public Future<?> rateRecipeAsync(final long recipeId, final CommonConstants.RateType rate, final IQueryCallback callback) throws UnsupportedEncodingException {

        final OnlineQueryExecutor.QueryRunnable<EdaApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<EdaApiResult>(callback) {
            @Override
            protected EdaApiResult execute() throws Exception {
                // The rate enum is captured as final and formatted only when the runnable
                // executes.
                return rateRecipe(recipeId, rate);
            }
        };

        return executeQuery(runnable);
    }

    public Future<?> deleteRecipePhotoAsync(final long photoId, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<ApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<ApiResult>(callback) {
            @Override
            protected ApiResult execute() throws Exception {
                // Calls this class's query-parameter variant, not OnlinePhotoProvider's body-based
                // delete.
                return deleteRecipePhoto(photoId);
            }
        };
        return executeQuery(runnable);
    }

    public Future<?> searchAsync(final String query, final String tags, final int start, final int count, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>>(callback) {
            @Override
            protected ObjectList<RecipeBase> execute() throws Exception {
                // Null or empty query and tags are passed through and handled in search.
                return search(query, tags, start, count);
            }
        };
        return executeQuery(runnable);
    }

    public Future<?> getRecipeListByIngredientAsync(final long ingredientId, final int start, final int count, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<RecipeBase>>(callback) {
            @Override
            protected ObjectList<RecipeBase> execute() throws Exception {
                // Runs the blocking by-ingredient query with the captured id and paging values.
                return getRecipeListByIngredient(ingredientId, start, count);
            }
        };
        return executeQuery(runnable);
    }

    public boolean addToFavourites(long recipeId, boolean isInCookBook) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
        // For recipe 12 with isInCookBook true, the body is "recipeId=12&isInCookbook=true".
        String body = String.format("%s=%s&%s=%s", "recipeId", recipeId, "isInCookbook", isInCookBook);
        final ApiQuery query = new ApiQuery("updateInCookbook", null)
                .setHttpMethod(3)
                .setEntity(body, "application/x-www-form-urlencoded");
        final String jsonData = getAccessor().getJsonData(query);
        JSONObject json = new JSONObject(jsonData);
        // Returns true only for status "ok". A missing "status" key throws JSONException instead
        // of returning false.
        return json.getString("status").equals("ok");
    }
}
