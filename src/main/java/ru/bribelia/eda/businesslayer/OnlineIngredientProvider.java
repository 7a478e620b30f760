/*
 * Loads the full record of a single ingredient by id from the server. get builds a generic get
 * query, reads the JSON through the inherited accessor and turns it into an IngredientFull;
 * getAsync wraps get in a QueryRunnable run by executeQuery, which reports to the given callback
 * and returns a Future. getInstance() provides the single shared instance.
 */
package ru.bribelia.eda.businesslayer;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.provider.online.OnlineDataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.ApiQuery;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.eda.businesslayer.objects.IngredientBase;
import ru.bribelia.eda.businesslayer.objects.IngredientFull;

public class OnlineIngredientProvider extends OnlineDataProvider<IngredientBase> {

  public static final String TAG = "businesslayer.OnlineIngredientProvider";
  private static volatile OnlineIngredientProvider sInstance;

  /**
   * Double-checked locking: the unlocked read of the volatile field serves later calls, and the
   * locked re-check keeps the first concurrent callers to one instance.
   */
  public static OnlineIngredientProvider getInstance() {
    OnlineIngredientProvider localInstance = sInstance;
    if (localInstance == null) {
      synchronized (OnlineIngredientProvider.class) {
        localInstance = sInstance;
        if (localInstance == null) {
          sInstance = localInstance = new OnlineIngredientProvider();
        }
      }
    }
    return localInstance;
  }

  private OnlineIngredientProvider() {
  }

  @Override
  public IngredientFull get(long id) throws BribeliaCancelException, BribeliaApiException, JSONException {
    // 3 is the class id of ingredients
    ApiQuery query = ApiQuery.buildGetQuery(3, id);
    String jsonData = getAccessor().getJsonData(query);
    // The whole response object is taken as the ingredient; createObject builds it as
    // IngredientFull.
    JSONObject item = new JSONObject(jsonData);
    return createObject(item, IngredientFull.class);
  }

  @Override
  @Deprecated
  public Future<?> getListAsync(int start, int count, IQueryCallback callback) {
    return null;
  }

  @Override
  public Future<?> getAsync(final long id, IQueryCallback callback) {
    OnlineQueryExecutor.QueryRunnable<IngredientFull> runnable = new OnlineQueryExecutor.QueryRunnable<IngredientFull>(callback) {
      @Override
      protected IngredientFull execute() throws Exception {
        return get(id);
      }
    };
    return executeQuery(runnable);
  }

  @Override
  @Deprecated
  public Future<?> removeAsync(long id, IQueryCallback callback) {
    return null;
  }
}
