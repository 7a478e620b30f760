/*
 * Asks the server to recompute a recipe's ingredient amounts for a chosen number of portions.
 * Unlike the other providers it implements IIngredientInRecipeProvider instead of extending
 * OnlineDataProvider, so it takes the accessor from EdaApplication and parses the response with
 * RecipeParser. The Rx variant runs the blocking call when subscribed and maps the parsed list to
 * IngredientVO values through RecipeMapper.
 */
package ru.bribelia.eda.businesslayer;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONException;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.ApiQuery;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.businesslayer.domain.IngredientVO;
import ru.bribelia.eda.businesslayer.filter.RecalculateIngretientsFilter;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.parser.RecipeParser;
import ru.bribelia.eda.businesslayer.providers.interfaces.IIngredientInRecipeProvider;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class OnlineIngredientInRecipeProvider implements IIngredientInRecipeProvider {

  public static final String TAG = "businesslayer.OnlineIngredientProvider";
  private static volatile OnlineIngredientInRecipeProvider sInstance;

  /**
   * Same double-checked locking singleton as the other providers, relying on sInstance being
   * volatile.
   */
  public static OnlineIngredientInRecipeProvider getInstance() {
    OnlineIngredientInRecipeProvider localInstance = sInstance;
    if (localInstance == null) {
      synchronized (OnlineIngredientInRecipeProvider.class) {
        localInstance = sInstance;
        if (localInstance == null) {
          sInstance = localInstance = new OnlineIngredientInRecipeProvider();
        }
      }
    }
    return localInstance;
  }

  private OnlineIngredientInRecipeProvider() {
  }

  @Override
  public ObjectList<IngredientInRecipe> recalculatePortions(RecalculateIngretientsFilter recalculateIngretientsFilter) throws
          BribeliaCancelException, BribeliaApiException, JSONException {
    ApiQuery query = new ApiQuery("recalculatePortions", null)
            .addParam("recipeId", Long.toString(recalculateIngretientsFilter.getRecipeId()));
    // A portions count of zero or less is left out of the query, so the request then carries only
    // the recipe id.
    if (recalculateIngretientsFilter.getPortionsCount() > 0) {
      query.addParam("portionsCount", Integer.toString(recalculateIngretientsFilter.getPortionsCount()));
    }
    String jsonData = EdaApplication.getOnlineDataAccessor().getJsonData(query);
    return RecipeParser.getIngredientInRecipe(jsonData);
  }

  @Override
  public Observable<List<IngredientVO>> recalculatePortionsAsync(final RecalculateIngretientsFilter recalculateIngretientsFilter) {
    Observable<ObjectList<IngredientInRecipe>> observable = Observable.create(new Observable.OnSubscribe<ObjectList<IngredientInRecipe>>() {
      @Override
      public void call(final Subscriber<? super ObjectList<IngredientInRecipe>> subscriber) {
        try {
          final ObjectList<IngredientInRecipe> objectList = recalculatePortions(recalculateIngretientsFilter);
          subscriber.onNext(objectList);
        } catch (Exception e) {
          subscriber.onError(e);
        }
        subscriber.onCompleted();
      }
    });

    // The map step converts each emitted ObjectList; it does not run when the source signals an
    // error.
    return observable.map(new Func1<ObjectList<IngredientInRecipe>, List<IngredientVO>>() {
      @Override
      public List<IngredientVO> call(ObjectList<IngredientInRecipe> ingredientInRecipes) {
        return RecipeMapper.ingredientInRecipeToIngredientVO(ingredientInRecipes);
      }
    });
  }

  /**
   * Runs a runnable through the shared OnlineQueryExecutor and returns the Future it gives back.
   */
  protected Future<?> executeQuery(Runnable runnable) {
    return OnlineQueryExecutor.getInstance().executeQuery(runnable);
  }

  /**
   * Like executeQuery, but submits through executeQueryInQueue of the shared executor.
   */
  protected Future<?> executeQueryInQueue(Runnable runnable) {
    return OnlineQueryExecutor.getInstance().executeQueryInQueue(runnable);
  }
}
