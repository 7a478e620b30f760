/*
 * Reads and edits the offline shopping list kept in SQLite. Recipes live in recipeInShoppingList,
 * their ingredient rows in ingredientInShoppingList and user-added items in otherInShoppingList.
 * One lazily created instance serves every caller. Each method takes the database from the base
 * provider, works on it directly and turns cursors into object lists with createObjectList.
 * addRecipe writes the recipe row before its ingredients, while removeRecipe and clearAll delete
 * across tables inside one transaction so the tables change together.
 */
package ru.bribelia.eda.businesslayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.objects.IngredientInShoppingList;
import ru.bribelia.eda.businesslayer.objects.OtherInShoppingList;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;

public class OfflineShoppingListProvider extends OfflineDataProvider<ObjectBase> {

    public static final String TAG = "businesslayer."+OfflineShoppingListProvider.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile OfflineShoppingListProvider sInstance = null;

    /**
     * Each item is joined to its ingredient, its measure and the tag named by the ingredient's
     * groupingTagShortName, then sorted by that tag's priority. Measure and ingredient ids and
     * names get aliases because the joined tables share those column names. An item whose
     * ingredient matches no tag gets a NULL priority, which SQLite sorts first in ascending order.
     * The placeholders form SQLite's "limit offset, count": start 20 and count 10 skip 20 rows and
     * return the next 10.
     */
    private static final String SQL_PATTERN_GET_INGREDIENTS_BY_TAG = "select *, m.*, i.* " +
            ", t.priority" +
            ", m.id as measure_id, m.name as measure_name" +
            ", i.id as ingredient_id, i.name as ingredient_name" +
            // last, so the item's own quantity is read rather than the ingredient row's one
            ", iisl.quantity" +
            " from ingredientInShoppingList as iisl" +
            " left join measure as m on iisl.measureId = m.id left join ingredient as i on iisl.ingredientId = i.id" +
            " left join tag as t on t.shortName = i.groupingTagShortName" +
            " order by t.priority asc" +
            " limit %1$s, %2$s";

    /**
     * Sorts by recipe, then by the priority that addRecipe sets from each ingredient's position,
     * so each recipe's items keep the recipe's order. Paging works as in the grouping-tag query.
     */
    private static final String SQL_PATTERN_GET_INGREDIENTS_BY_RECIPE = "select iisl.*, m.*, i.* " +
            ", m.id as measure_id, m.name as measure_name" +
            ", i.id as ingredient_id, i.name as ingredient_name" +
            " from ingredientInShoppingList as iisl" +
            " left join measure as m on iisl.measureId = m.id left join ingredient as i on iisl.ingredientId = i.id" +
            " order by iisl.recipeId asc, priority asc" +
            " limit %1$s, %2$s";

    private static final String SQL_USER_INGREDIENT_SELECT_ALL = "SELECT * FROM otherInShoppingList";
    private static final String SQL_USER_INGREDIENT_CLEAR_ALL = "DELETE FROM otherInShoppingList";

    private static final String SQL_WHERE_BY_ID_PATTERN = "id=%1$s";

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static OfflineShoppingListProvider getInstance() {
        if (sInstance == null) {
            synchronized (OfflineShoppingListProvider.class) {
                if (sInstance == null) {
                    sInstance = new OfflineShoppingListProvider();
                }
            }
        }
        return sInstance;
    }

    private OfflineShoppingListProvider() {
        super(null);
    }

    public ObjectList<RecipeFlat> getRecipes(int start, int count) {
        // Shopping-list recipes are read by the recipe provider, not from this class's tables.
        return OfflineRecipeProvider.getInstance().getRecipesInShoppingList(start, count);
    }

    public ObjectList<IngredientInShoppingList> getIngredientsByGroupingTag(int start, int count) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.rawQuery(String.format(SQL_PATTERN_GET_INGREDIENTS_BY_TAG, start, count), null);
        return createObjectList(c, IngredientInShoppingList.class);
    }

    public ObjectList<IngredientInShoppingList> getIngredientsByRecipe(int start, int count) {
        SQLiteDatabase db = getDatabase();
        ALog.d(TAG,"getIngredients. SQL: "+String.format(SQL_PATTERN_GET_INGREDIENTS_BY_RECIPE, start, count));
        Cursor c = db.rawQuery(String.format(SQL_PATTERN_GET_INGREDIENTS_BY_RECIPE, start, count), null);
        ALog.d(TAG,"count: "+c.getCount());
        return createObjectList(c, IngredientInShoppingList.class);
    }

    /**
     * Registers the recipe first, then inserts one shopping-list row per ingredient and stores
     * each ingredient's measure through OfflineMeasureProvider. These steps run outside a
     * transaction, so rows written before a failure remain.
     */
    public void addRecipe(long recipeId, int portionsCount, ObjectList<IngredientInRecipe> ingredientsInRecipe) {
        SQLiteDatabase db = getDatabase();
        OfflineMeasureProvider mMeasureProvider = OfflineMeasureProvider.getInstance();

        markAddingRecipe(recipeId, portionsCount);

        for (int i=0; i<ingredientsInRecipe.size(); i++) {
            IngredientInRecipe iir = ingredientsInRecipe.get(i);
            // Priority is the 1-based position in the given list: the third ingredient gets 3,
            // which getIngredientsByRecipe sorts on.
            iir.priority = i+1;
            db.insertWithOnConflict("ingredientInShoppingList", null, iir.toContentValues(), SQLiteDatabase.CONFLICT_FAIL);
            mMeasureProvider.insert(iir.measure);
        }
    }

    /**
     * Writes only the recipeInShoppingList row with its portion count; isRecipeInShoppingList
     * looks for this row.
     */
    public void markAddingRecipe(long recipeId, int portionsCount) {
        ContentValues cv = new ContentValues();
        cv.put("recipeId", recipeId);
        cv.put("portionsCount",portionsCount);
        getDatabase().insertWithOnConflict("recipeInShoppingList", null, cv, SQLiteDatabase.CONFLICT_FAIL);
    }

    /**
     * Deletes the recipe row and its ingredient rows in one transaction and returns true when any
     * row of either kind went away; 0 recipes and 3 ingredients still gives true. If a delete
     * throws, the trace is printed and the transaction ends unmarked, so both deletes roll back
     * and false is returned.
     */
    public boolean removeRecipe(long recipeId) {
        SQLiteDatabase db = getDatabase();
        int recipesRemovedCount, ingredientsRemovedCount;
        db.beginTransaction();
        boolean result = false;
        try {
            ALog.d(TAG, "removeRecipe. Removing recipe: delete from recipeInShoppingList where recipeId = " + Long.toString(recipeId));
            recipesRemovedCount = db.delete("recipeInShoppingList", String.format("recipeId = %s", recipeId), null);
            ALog.d(TAG, "removeRecipe. Removing ingredients: delete from ingredientInShoppingList where recipeId = " + Long.toString(recipeId));
            ingredientsRemovedCount = db.delete("ingredientInShoppingList", String.format("recipeId = %s", recipeId),null);
            ALog.d(TAG, "removeRecipe. Removed "+recipesRemovedCount+" recipes and "+ingredientsRemovedCount+" ingredients.");

            db.setTransactionSuccessful();
            result = (recipesRemovedCount + ingredientsRemovedCount) > 0;
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Matches on both ingredient id and recipe id, so only that recipe's row for the ingredient
     * changes. Returns true when a row was updated.
     */
    public boolean update(IngredientInShoppingList object) {
        ContentValues iislcv = object.toContentValues();
        boolean result = getDatabase().update("ingredientInShoppingList", iislcv,
                "ingredientId = ? AND recipeId = ?",
                new String[]{Long.toString(object.ingredientId), Long.toString(object.recipeId)})>0;

        return result;
    }

    public boolean isRecipeInShoppingList(long recipeId) {
        SQLiteDatabase db = getDatabase();
        // count(1) yields exactly one row, so simpleQueryForLong returns the number of matching
        // rows.
        SQLiteStatement statement = db.compileStatement("select count(1) from recipeInShoppingList where recipeId = "+recipeId);
        return statement.simpleQueryForLong() > 0;
    }

    // Local ids are negative: the new one goes below the current minimum, or is -1.
    public long getUserIngredientNewLocalId() {
        // Example: ids -1 and -3 give a minimum of -3 and a new id of -4. A minimum of zero or
        // above leaves -1.
        long result = -1;
        Cursor cursor = null;
        try {
            String sql = String.format("SELECT MIN(%1$s) FROM %2$s", "id", "otherInShoppingList");
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor.getCount() == 0) return result;
            cursor.moveToFirst();
            long minId = cursor.getLong(0);
            if (minId < 0) {
                result = minId - 1;
            }
        }finally {
            if (cursor!=null) cursor.close();
        }
        return result;
    }

    public void addUserIngredient(OtherInShoppingList ingredient) {
        insert("otherInShoppingList", ingredient);
    }


    /**
     * Returns false when no row has the object's id.
     */
    public boolean updateUserIngredient(OtherInShoppingList object) {
        String where = String.format(SQL_WHERE_BY_ID_PATTERN, object.id);
        ContentValues cv = object.toContentValues();
        boolean result = getDatabase().update("otherInShoppingList", cv, where, null) > 0;
        return result;
    }

    public ObjectList<OtherInShoppingList> getUserIngredients() {
        Cursor cursor = getDatabase().rawQuery(SQL_USER_INGREDIENT_SELECT_ALL, null);
        return createObjectList(cursor, OtherInShoppingList.class);
    }

    /**
     * Empties all three shopping-list tables in one transaction: either all are cleared or, if a
     * statement throws, none is.
     */
    public void clearAll() {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            db.execSQL("delete from recipeInShoppingList");
            db.execSQL("delete from ingredientInShoppingList");
            db.execSQL(SQL_USER_INGREDIENT_CLEAR_ALL);
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Wraps getIngredientsByGroupingTag in a QueryRunnable that reports to the callback and
     * returns the Future from the base provider's executeQuery. start and count are final so the
     * anonymous class can capture them.
     */
    public Future<?> getIngredientsByGroupingTagAsync(final int start, final int count, IQueryCallback callback) {

        final OnlineQueryExecutor.QueryRunnable<ObjectList<IngredientInShoppingList>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<IngredientInShoppingList>>(callback) {
            @Override
            protected ObjectList<IngredientInShoppingList> execute() throws Exception {
                return getIngredientsByGroupingTag(start, count);
            }
        };
        return executeQuery(runnable);
    }


}
