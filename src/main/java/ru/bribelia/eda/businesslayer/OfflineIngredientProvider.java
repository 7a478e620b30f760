/*
 * Gives offline access to the ingredient table and to the ingredient lists tied to a recipe.
 * getListForRecipe reads the ingredients linked to a recipe through ObjectLink, together with
 * their measure data. getListForRecipeAsync runs that query in an RxJava Observable and maps the
 * rows to IngredientVO values. getIngredientsInRecipe reads the per-portion rows of
 * ingredientInRecipe, while getMaxIngredientId, delete and insert work on the ingredient table
 * directly.
 */
package ru.bribelia.eda.businesslayer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.eda.businesslayer.domain.IngredientVO;
import ru.bribelia.eda.businesslayer.filter.RecalculateIngretientsFilter;
import ru.bribelia.eda.businesslayer.objects.IngredientBase;
import ru.bribelia.eda.businesslayer.objects.IngredientFlat;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class OfflineIngredientProvider extends OfflineDataProvider<IngredientBase> {

    public static final String TAG = "businesslayer.OfflineIngredientProvider";

    /**
     * max(id) yields a single row, and getMaxIngredientId reads its first column.
     */
    private static final String SQL_MAX_INGREDIENT_ID = "select max(id) from ingredient";

    private static volatile OfflineIngredientProvider sInstance = null;

    public static OfflineIngredientProvider getInstance() {
        OfflineIngredientProvider localInstance = sInstance;
        if (localInstance == null) {
            synchronized (OfflineIngredientProvider.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    sInstance = localInstance = new OfflineIngredientProvider();
                }
            }
        }
        return localInstance;
    }

    public OfflineIngredientProvider() {
        super("ingredient");
    }

    @Override
    /** Not implemented. */
    public ObjectList<IngredientFlat> getList(int start, int count) {
        return null;
    }

    public ObjectList<IngredientFlat> getListForRecipe(long recipeId) {

        SQLiteDatabase database = getDatabase();
        // The recipe id is written into the pattern by String.format, so recipe 12 gives the
        // condition o.id = 12.
        Cursor cursor = database.rawQuery(
            String.format(SQL_PATTERN_GET_FLAT_INGREDIENT_LIST_FOR_RECIPE, recipeId),
            null);

        return createObjectList(cursor, IngredientFlat.class);
    }

    public int getMaxIngredientId(){
        // Starts at 0 and keeps the value from the last row read; with the one aggregate row, that
        // is the largest id. When the cursor has no rows, the method returns 0.
        Cursor cursor = getDatabase().rawQuery(SQL_MAX_INGREDIENT_ID, null);
        int id = 0;
        if (cursor.getCount() > 0) {
            // Puts the cursor before the first row, so moveToNext visits every row from the start.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex(cursor.getColumnNames()[0]));
            }
        }
        cursor.close();
        return id;
    }

    /**
     * Reads only the recipe id from the filter and ignores the portions count. The work happens
     * when the Observable is subscribed, and the result reaches the subscriber as IngredientVO
     * values.
     */
    public Observable<List<IngredientVO>> getListForRecipeAsync(final RecalculateIngretientsFilter recalculateIngretientsFilter) {

        return Observable.create(new Observable.OnSubscribe<ObjectList<IngredientFlat>>() {
            @Override
            public void call(Subscriber<? super ObjectList<IngredientFlat>> subscriber) {
                subscriber.onNext(getListForRecipe(recalculateIngretientsFilter.getRecipeId()));
                subscriber.onCompleted();
            }
        }).map(new Func1<ObjectList<IngredientFlat>, List<IngredientVO>>() {
            @Override
            public List<IngredientVO> call(ObjectList<IngredientFlat> ingredientFlats) {
                return RecipeMapper.ingredientFlatToIngredientVO(ingredientFlats);
            }
        });

    }

    /**
     * Follows ObjectLink rows from the recipe (o.id) to ingredients (o.linkId) for the fixed class
     * and link-type values in the condition. The inner join on measure drops any ingredient whose
     * measure row is missing. Measure id and name are aliased m_id and m_name beside the
     * ingredient columns. hasDescription holds the description when present and 0 when it is null.
     */
    public static final String SQL_PATTERN_GET_FLAT_INGREDIENT_LIST_FOR_RECIPE = "select " +
        "i.*, " +
        "m.id as 'm_id', m.name as 'm_name', " +
        "m.nameForTwo, m.nameForFive, m.nameForHalf, " +
        "m.isDimentionless, m.shortName, " +
        "ifnull(i.description, 0) as hasDescription " +
        "from ObjectLink as o " +
        "left join ingredient as i on o.linkId = i.id " +
        "inner join measure as m  on i.measureId=m.id " +
        "where o.classId = 1 and o.id = %s and o.linkClassId = 3 and o.linkType = 1";

    /**
     * Returns true when at least one row was removed; the id is placed directly in the where text.
     */
    public boolean delete(long id){
        return getDatabase().delete("ingredient", "id=" + id, null) > 0;
    }

    /**
     * Unlike recalculatePortions in OfflineIngredientInRecipeProvider, this query has no joins and
     * no ordering. Rows come back without measure or ingredient names and in no defined order.
     */
    private static final String SQL_PATTERN_GET_INGREDIENTS_IN_RECIPE = "select * from ingredientInRecipe where recipeId = %s and portionsCount = %s";

    public ObjectList<IngredientInRecipe> getIngredientsInRecipe(long recipeId, int portionsCount) {
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(
            String.format(SQL_PATTERN_GET_INGREDIENTS_IN_RECIPE, recipeId, portionsCount),
            null);
        return createObjectList(cursor, IngredientInRecipe.class);
    }

    /**
     * Inserts into the ingredient table through the base class insert.
     */
    public boolean insert(ObjectBase object) {
        return super.insert(getTableName(), object);
    }
}
