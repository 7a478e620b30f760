/*
 * Sends photo requests for recipes to the online API: voting on a photo, deleting one, listing a
 * recipe's photos and uploading a photo file. Each blocking method builds an ApiQuery, gets a JSON
 * string from a data accessor and wraps the parsed object in an EdaApiResult or a photo list. Each
 * Async method puts the matching blocking call inside a QueryRunnable, with the caller's callback,
 * and hands it to the inherited executeQuery. The only shared state is the lazily created single
 * instance.
 */
package ru.bribelia.eda.businesslayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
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
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.businesslayer.objects.PhotoBase;
import ru.bribelia.eda.businesslayer.objects.PhotoFlat;
import ru.bribelia.eda.businesslayer.objects.PhotoFull;
import ru.bribelia.eda.datalayer.EdaApiResult;

public class OnlinePhotoProvider extends OnlineDataProvider<PhotoBase> {

    public static final String TAG = "businesslayer.OnlinePhotoProvider";

    /**
     * Uses positional format arguments, so like(42, true) yields
     * "objectId=42&classId=5&value=true". Values go into the body exactly as formatted, with no
     * URL encoding.
     */
    private static final String BODY_LIKE_PHOTO_PATTERN = "objectId=%1$s&classId=%2$s&value=%3$s";


    /**
     * Volatile so that a thread which reads a non-null value in getInstance also sees a fully
     * constructed provider.
     */
    private static volatile OnlinePhotoProvider sInstance;

    /**
     * Double-checked locking. The fast path reads the volatile field once into a local variable.
     * The second check, made under the class lock, stops two threads that both saw null from each
     * creating an instance.
     */
    public static OnlinePhotoProvider getInstance() {
        OnlinePhotoProvider localInstance = sInstance;
        if (localInstance == null) {
            synchronized (OnlinePhotoProvider.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    sInstance = localInstance = new OnlinePhotoProvider();
                }
            }
        }
        return localInstance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private OnlinePhotoProvider() {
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

    @Deprecated
    @Override
    public Future<?> getListAsync(int start, int count, IQueryCallback callback) {
        return null;
    }

    /**
     * Sends the vote as a form-encoded body to "voteup" and wraps the whole response object in an
     * EdaApiResult. The boolean is formatted as "true" or "false". A response that is not a JSON
     * object throws JSONException.
     */
    public EdaApiResult like(final long photoId, final boolean value) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
        final String body = String.format(BODY_LIKE_PHOTO_PATTERN, photoId, 5, value);
        final ApiQuery query = new ApiQuery("voteup", null).setHttpMethod(3).setEntity(body, "application/x-www-form-urlencoded");
        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return new EdaApiResult(item);
    }

    /**
     * The runnable calls like on whatever thread executeQuery uses. The returned Future is the one
     * executeQuery gives back.
     */
    public Future<?> likeAsync(final long photoId, final boolean value, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<EdaApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<EdaApiResult>(callback) {
            @Override
            protected EdaApiResult execute() throws Exception {
                return like(photoId, value);
            }
        };

        return executeQuery(runnable);
    }

    public EdaApiResult deleteRecipePhoto(final long photoId) throws BribeliaCancelException, BribeliaApiException, JSONException, UnsupportedEncodingException {
        // The id travels in the request body, so photo 7 gives "photoID=7".
        // OnlineRecipeProvider.deleteRecipePhoto instead sends it as a "photoId" query parameter
        // and returns a plain ApiResult.
        final String body = "photoID=" + Long.toString(photoId);
        final ApiQuery query = new ApiQuery("deleteRecipePhoto", null).setHttpMethod(3).setEntity(body, "application/x-www-form-urlencoded");
        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        return new EdaApiResult(item);
    }

    public Future<?> deleteRecipePhotoAsync(final long photoId, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<EdaApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<EdaApiResult>(callback) {
            @Override
            protected EdaApiResult execute() throws Exception {
                return deleteRecipePhoto(photoId);
            }
        };

        return executeQuery(runnable);
    }

    public ObjectList<PhotoBase> getRecipePhotos(final long recipeId) throws BribeliaCancelException, BribeliaApiException, JSONException {
        final ApiQuery query = new ApiQuery("getRecipePhotos", null).addParam("recipeId", Long.toString(recipeId));

        final String jsonData = getAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);

        // The list is typed as PhotoBase, but the inherited createList builds each item as a
        // PhotoFlat.
        return createList(item, PhotoFlat.class);
    }

    public Future<?> getRecipePhotosAsync(final long recipeId, final IQueryCallback callback) {
        final OnlineQueryExecutor.QueryRunnable<ObjectList<PhotoBase>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<PhotoBase>>(callback) {
            @Override
            protected ObjectList<PhotoBase> execute() throws Exception {
                return getRecipePhotos(recipeId);
            }
        };

        return executeQuery(runnable);
    }

    public EdaApiResult uploadRecipePhoto(long recipeId, File file, String fileContentType) throws BribeliaCancelException, BribeliaApiException, JSONException {
        ApiQuery query = new ApiQuery("uploadRecipePhoto", null)
                .setHttpMethod(3)
                .addParam("recipeId", Long.toString(recipeId))
                .setFileEntity(file, fileContentType);
        // Uses the application-wide accessor from EdaApplication rather than getAccessor(), unlike
        // the other methods here.
        String jsonData = EdaApplication.getOnlineDataAccessor().getJsonData(query);
        final JSONObject item = new JSONObject(jsonData);
        final EdaApiResult result = new EdaApiResult(item);
        // The "object" entry is optional. Only when it is present is result.object replaced by a
        // PhotoFull parsed from it.
        if (item.has("object")) {
            JSONObject json = item.getJSONObject("object");
            result.object = new PhotoFull(json);
        }
        return result;
    }

    public Future<?> uploadRecipePhotoAsync(final long recipeId, final File file, final String fileContentType, IQueryCallback callback) {
        // Typed as ApiResult because uploadRecipePhoto returns an EdaApiResult, which is assigned
        // here to ApiResult.
        final OnlineQueryExecutor.QueryRunnable<ApiResult> runnable = new OnlineQueryExecutor.QueryRunnable<ApiResult>(callback) {
            @Override
            protected ApiResult execute() throws Exception {
                return uploadRecipePhoto(recipeId, file, fileContentType);
            }
        };
        return executeQuery(runnable);
    }
}
