/*
 * Reads and writes the ingredientInRecipe table, where each row ties an ingredient and a measure
 * to a recipe for a given number of portions. recalculatePortions runs a joined query for one
 * recipe and portions count and turns the cursor into IngredientInRecipe objects.
 * recalculatePortionsAsync wraps that call in an RxJava Observable and maps the result to
 * IngredientVO values through RecipeMapper. Only one instance can exist, created by getInstance,
 * because the constructor is private.
 */
package ru.bribelia.eda.businesslayer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.eda.businesslayer.domain.IngredientVO;
import ru.bribelia.eda.businesslayer.filter.RecalculateIngretientsFilter;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.providers.interfaces.IIngredientInRecipeProvider;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class OfflineIngredientInRecipeProvider extends OfflineDataProvider<IngredientInRecipe>
    implements IIngredientInRecipeProvider {

    public static final String TAG = "businesslayer.OfflineIngredientProvider";

    /**
     * Joins each recipe row to its measure and its ingredient; the left joins keep rows whose
     * measure or ingredient is missing, with null joined columns. The ids and names are aliased as
     * measure_id, measure_name, ingredient_id and ingredient_name so they do not clash with the
     * iir columns. Rows are sorted by ascending priority. %1$s is the recipe id and %2$s the
     * portions count.
     */
    private static final String SQL_PATTERN_RECALCULATE_PORTIONS = "select *, " +
        "m.id as measure_id, m.name as measure_name, " +
        "i.id as ingredient_id, i.name as ingredient_name " +
        "from ingredientInRecipe as iir " +
        "left join measure as m on iir.measureId = m.id " +
        "left join ingredient as i on iir.ingredientId = i.id " +
        "where iir.recipeId = %1$s and iir.portionsCount = %2$s " +
        "order by iir.priority asc";

    private static volatile OfflineIngredientInRecipeProvider sInstance = null;

    public static OfflineIngredientInRecipeProvider getInstance() {
        OfflineIngredientInRecipeProvider localInstance = sInstance;
        if (localInstance == null) {
            synchronized (OfflineIngredientInRecipeProvider.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    sInstance = localInstance = new OfflineIngredientInRecipeProvider();
                }
            }
        }
        return localInstance;
    }

    private OfflineIngredientInRecipeProvider() {
        super("ingredientInRecipe");
    }

    /**
     * Deletes every row of the recipe, for all portion counts; the id is passed as a bound
     * argument.
     */
    public void removeForRecipe(long recipeId) {
        SQLiteDatabase db = getDatabase();
        db.delete(getTableName(), "recipeId = ?", new String[]{Long.toString(recipeId)});
    }

    @Override
    public ObjectList<IngredientInRecipe> recalculatePortions(RecalculateIngretientsFilter recalculateIngretientsFilter) throws BribeliaCancelException, BribeliaApiException, JSONException {

        // The recipe id and portions count are written into the SQL text by String.format. For
        // recipe 7 and 4 portions, the filter reads where iir.recipeId = 7 and iir.portionsCount =
        // 4.
        SQLiteDatabase database = getDatabase();

        Cursor cursor = database.rawQuery(
            String.format(
                SQL_PATTERN_RECALCULATE_PORTIONS,
                recalculateIngretientsFilter.getRecipeId(),
                recalculateIngretientsFilter.getPortionsCount()),
            null);

        return createObjectList(cursor, IngredientInRecipe.class);
    }

    @Override
    public Observable<List<IngredientVO>> recalculatePortionsAsync(
        final RecalculateIngretientsFilter recalculateIngretientsFilter) {

        // Nothing runs until subscription. The query then executes on the subscribing thread
        // unless a scheduler is applied, and any exception from recalculatePortions is passed to
        // onError instead of being thrown.
        return Observable.create(new Observable.OnSubscribe<ObjectList<IngredientInRecipe>>() {
            @Override
            public void call(Subscriber<? super ObjectList<IngredientInRecipe>> subscriber) {
                try {
                	ObjectList<IngredientInRecipe> objectList = recalculatePortions(recalculateIngretientsFilter);
                    subscriber.onNext(objectList);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).map(new Func1<ObjectList<IngredientInRecipe>, List<IngredientVO>>() {
            @Override
            public List<IngredientVO> call(ObjectList<IngredientInRecipe> ingredientInRecipes) {
                // Converts the loaded rows into IngredientVO values for the subscriber.
                return RecipeMapper.ingredientInRecipeToIngredientVO(ingredientInRecipes);
            }
        });
    }

    /**
     * Inserts into ingredientInRecipe through the base class insert, passing this provider's table
     * name.
     */
    public boolean insert(ObjectBase object) {
        return super.insert(getTableName(), object);
    }
}
