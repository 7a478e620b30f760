/*
 * Reads and writes recipes in the local SQLite database as a lazily created singleton bound to the
 * "recipe" table. A full recipe is assembled by loading the base row and then asking the singleton
 * providers for author, videos, ingredients, tags, instruments and steps with the same id;
 * insertFull and deleteFull walk the same relations in the other direction. Flat lists come from
 * the SQL patterns with a paging clause appended and are turned into ObjectList pages by
 * createObjectList. Favourites live both as ObjectLink rows logged through
 * OfflineActionLogProvider and as rows in the "fav_recipe" table, while shopping-list changes go
 * to OfflineShoppingListProvider. Writes that touch several tables run inside one database
 * transaction, and Observable or Future wrappers run the same reads and inserts.
 */
package ru.bribelia.eda.businesslayer;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.businesslayer.filter.RecipeFilter;
import ru.bribelia.eda.businesslayer.objects.IngredientFlat;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;
import ru.bribelia.eda.businesslayer.objects.RecipeFull;
import ru.bribelia.eda.businesslayer.objects.StepFlat;
import ru.bribelia.eda.businesslayer.objects.TagFlat;
import ru.bribelia.eda.businesslayer.objects.UserBase;
import ru.bribelia.eda.businesslayer.objects.VideoFlat;

import rx.Observable;
import rx.Subscriber;

/**
 * Используется для сохранения, чтения рецептов из базы данных
 */
public class OfflineRecipeProvider extends OfflineDataProvider<RecipeBase> {

    public static final String TAG = "businesslayer.OfflineRecipeProvider";

    /**
     * Паттерн SQL для получения списка рецептов
     */
    public static final String SQL_PATTERN_GET_FLAT_RECIPE_LIST = "select r_ing.*, u.name as authorName, group_concat(t.name, \";\") as tagNames from ( select r.*, group_concat(i.name, \";\") as ingredientNames from recipe as r left join ObjectLink as ol_i on ol_i.id = r.id and ol_i.classId = 1 and ol_i.linkClassId = 3 and ol_i.linkType = 1 left join ingredient as i on i.id = ol_i.linkId group by r.id ) as r_ing left join ObjectLink as ol_t on ol_t.id = r_ing.id and ol_t.classId = 1 and ol_t.linkClassId = -1 and ol_t.linkType = 1 left join tag as t on t.id = ol_t.linkId left join ObjectLink as ol_user on ol_user.id = r_ing.id and ol_user.classId = 1 and ol_user.linkClassId = -2 and ol_user.linkType = 1 left join user as u on u.id = ol_user.linkId group by r_ing.id ";
    /**
     * Паттерн SQL для получения списка рецептов из корзины покупок
     */
    public static final String SQL_PATTERN_GET_RECIPES_IN_SHOPPING_LIST = "select risl.portionsCount as shoppingListPortionsCount, recipe_flat.* from recipeInShoppingList as risl left join (" + SQL_PATTERN_GET_FLAT_RECIPE_LIST + ") as recipe_flat on risl.recipeId = recipe_flat.id ";
    /**
     * Паттерн SQL для получения списка рецептов из избранного
     */
    public static final String SQL_PATTERN_GET_FAVOURITED_RECIPE_LIST = "select recipe_flat.* from ObjectLink as ol left join (" + SQL_PATTERN_GET_FLAT_RECIPE_LIST + ") as recipe_flat on ol.id = recipe_flat.id where ol.classId = 1 and ol.linkClassId = -2 and ol.linkType = " + CommonConstants.LinkType.FAVORITE.getValue() + " ";
    /**
     * Паттерн SQL для проверки того, есть ли рецепт в базе по ИД
     */
    public static final String SQL_PATTERN_DOES_RECIPE_EXIST = "select (count(*) > 0) as found from recipe as r where r.id = %1$d";
    /**
     * Паттерн SQL для ограничения кол-ва возвращаемых записей
     */
    public static final String SQL_PATTERN_LIMIT = "limit %1$s, %2$s";

    /**
     * volatile makes a thread that sees a non-null value in the unsynchronized first check also
     * see the fully constructed provider.
     */
    private static volatile OfflineRecipeProvider sInstance;

    /**
     * Возвращает единственный экземпляр класса
     *
     * @return Экземпляр класса
     */
    public static OfflineRecipeProvider getInstance() {
        if (sInstance == null) {
            synchronized (OfflineRecipeProvider.class) {
                // Checked again under the class lock because another thread may have created the
                // instance between the first check and acquiring the lock.
                if (sInstance == null) {
                    sInstance = new OfflineRecipeProvider();
                }
            }
        }
        return sInstance;
    }

    public OfflineRecipeProvider() {
        // The table name given here is what getTableName returns, so getBase and
        // delete(RecipeBase) both target "recipe".
        super("recipe");
    }

    /**
     * Возвращает Observable рецепта по ИД
     *
     * @param id ИД рецепта
     * @return Observable
     */
    public Observable<RecipeFull> getRecipeById(final long id) {
        return Observable.create(new Observable.OnSubscribe<RecipeFull>() {
            @Override
            public void call(Subscriber<? super RecipeFull> subscriber) {
                // Runs on the subscribing thread when subscribed and emits the single result of
                // get(id), or passes any exception to onError.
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
    public RecipeFull get(long id) {
        ALog.d(TAG, "Get full recipe");
        // The result is compared by reference with the shared empty instance; only a real recipe
        // gets its related lists filled from the other providers, so a missing id returns the
        // empty instance untouched.
        RecipeFull result = (RecipeFull) getBase(id);
        if (result != RecipeFull.RECIPE_FULL_EMPTY) {
            result.author = OfflineUserProvider.getInstance().getAuthorForRecipe(id);
            result.videos = OfflineVideoProvider.getInstance().getListForRecipes(id);
            result.ingredients = OfflineIngredientProvider.getInstance().getListForRecipe(id);
            result.tags = OfflineTagProvider.getInstance().getListForRecipe(id);
            result.instruments = OfflineInstrumentProvider.getInstance().getListForRecipe(id);
            result.steps = OfflineStepProvider.getInstance().getListForRecipe(id);
        }
        return result;
    }

    public RecipeBase getBase(long id) {
        SQLiteDatabase db = getDatabase();
        // The id is formatted with %d, so only its decimal digits go into the SQL text, e.g. id 42
        // gives "select * from recipe where id = 42".
        String query = String.format("select * from %1$s where %2$s = %3$d", getTableName(), "id", id);
        Cursor cursor = db.rawQuery(query, null);
        return RecipeFull.newInstance(cursor);
    }

    /**
     * Возвращает список плоских рецептов
     *
     * @param start      Стартовая позиция
     * @param count      Кол-во
     * @return Экземпляр ObjectList
     * @throws Exception При чтении данных из БД или парсинге данных
     */
    @Override
    public ObjectList<RecipeFlat> getList(int start, int count) throws Exception {
        SQLiteDatabase db = getDatabase();
        // The pattern concatenates ingredient names in a subquery grouped per recipe before
        // joining tags and author, so tag rows do not repeat ingredient names: joining 3
        // ingredients and 2 tags in one step would give 6 rows and each name twice. SQLite reads
        // "limit a, b" as offset a and row count b, so start 20 and count 10 skip 20 recipes and
        // return at most 10.
        String query = SQL_PATTERN_GET_FLAT_RECIPE_LIST + String.format(SQL_PATTERN_LIMIT, start, count);
        Cursor cursor = db.rawQuery(query, null);
        return createObjectList(cursor, RecipeFlat.class);
    }

    /**
     * Возвращает Observable со списком рецептов из избранного
     *
     * @param recipeFilter Фильтр рецептов
     * @return Observable
     */
    public Observable<ObjectList<RecipeFull>> getFavouritedRecipeList(final RecipeFilter recipeFilter) {
        return Observable.create(new Observable.OnSubscribe<ObjectList<RecipeFull>>() {
            @Override
            public void call(Subscriber<? super ObjectList<RecipeFull>> subscriber) {
                try {
                    // Unlike getFavouritedListObservable, this reads whole rows from the
                    // "fav_recipe" table and builds RecipeFull objects, using only the filter's
                    // start and count.
                    ObjectList<RecipeFull> result = getFavouritedRecipeList(recipeFilter.getStart(), recipeFilter.getCount());
                    subscriber.onNext(result);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Возвращает Observable plane списка рецептов в соответствии с фильтром
     *
     * @param recipeFilter Фильтр рецептов
     * @return Observable
     */
    public Observable<ObjectList<RecipeFlat>> getFavouritedListObservable(final RecipeFilter recipeFilter) {
        return Observable.create(new Observable.OnSubscribe<ObjectList<RecipeFlat>>() {
            @Override
            public void call(Subscriber<? super ObjectList<RecipeFlat>> subscriber) {
                try {
                    // Reads favourites through their ObjectLink rows joined to the flat recipe
                    // query, so the items are RecipeFlat with concatenated ingredient, tag and
                    // author names.
                    ObjectList<RecipeFlat> result = getFavouritedList(recipeFilter);
                    subscriber.onNext(result);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Проверяет есть ли рецепт в БД
     *
     * @param id ИД рецепта
     * @return True/false
     */
    private boolean checkRecipeExists(long id) {
        SQLiteDatabase db = getDatabase();
        // count(*) > 0 always yields exactly one row, so "found" is 1 when at least one recipe row
        // has this id and 0 otherwise.
        Cursor c = db.rawQuery(String.format(SQL_PATTERN_DOES_RECIPE_EXIST, id), null);
        CursorHandler ch = new CursorHandler(c);
        boolean result = false;
        // If the cursor reports no data, result stays false.
        if (ch.existData) {
            result = ch.getBooleanField("found");
            ch.destroyCursor();
        }
        return result;
    }

    /**
     * Возвращает plane список рецептов из базы данных, в соответствии с фильтром
     *
     * @param recipeFilter Фильтр рецептов
     * @return Экземпляр ObjectList
     * @throws Exception При чтении данных из БД или парсинге данных
     */
    private ObjectList<RecipeFlat> getFavouritedList(RecipeFilter recipeFilter) throws Exception {
        SQLiteDatabase db = getDatabase();
        // Only the limit pattern holds format specifiers, so start 0 and count 20 append "limit 0,
        // 20" to the favourites query.
        String query = String.format(SQL_PATTERN_GET_FAVOURITED_RECIPE_LIST + SQL_PATTERN_LIMIT, recipeFilter.getStart(), recipeFilter.getCount());
        ALog.d(TAG, "getFavouritedList. Query: " + query);
        Cursor cursor = db.rawQuery(query, null);
        ALog.d(TAG, "    returned rows: " + cursor.getCount());
        // setMaxCount is false, so maxCount becomes the row count only when fewer rows than
        // requested came back.
        return createObjectList(cursor, RecipeFlat.class, false, recipeFilter.getCount());
    }

    /**
     * Считывает рецепты из таблицы избранного
     *
     * @param start Стартовая позиция
     * @param count Кол-во
     * @return Список рецептов
     * @throws Exception Ошибка создания
     */
    public ObjectList<RecipeFull> getFavouritedRecipeList(int start, int count) throws Exception {
        SQLiteDatabase db = getDatabase();
        // Uses the "limit count offset start" form, the same paging as "limit start, count": count
        // 20 and start 40 return rows 41 to 60 of fav_recipe.
        String query = String.format("select * from %s limit %d offset %d", "fav_recipe", count, start);
        ALog.d(TAG, "getFavouritedList. Query: " + query);
        Cursor cursor = db.rawQuery(query, null);
        ALog.d(TAG, "    returned rows: " + cursor.getCount());
        return createObjectList(cursor, RecipeFull.class, false, count);
    }

    /**
     * Builds one page of objects from every row of the cursor and marks whether the end of the
     * data was reached, which callers read through maxCount.
     */
    protected <C extends ObjectBase> ObjectList<C> createObjectList(Cursor c, Class<C> clss, boolean setMaxCount, int requestedCount) {
        checkCursorOrThrow(c);
        ObjectList<C> objectList = new ObjectList<C>();
        if (c.getCount() > 0) {
            // Positions the cursor before the first row so the moveToNext loop visits every row
            // from the first.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                objectList.add(createObject(c, clss));
            }
        }

        // The page is always labelled as starting at 0, whatever offset the query used.
        objectList.start = 0;
        // A page shorter than requested means no more rows follow; requestedCount 0 or less never
        // counts as the end.
        boolean endIsReached = requestedCount > 0 && c.getCount() < requestedCount;
        // Example: requesting 10 and getting 7 rows gives maxCount 7; getting all 10 gives
        // Integer.MAX_VALUE, meaning more may follow. setMaxCount true forces maxCount to the row
        // count.
        objectList.maxCount = setMaxCount || endIsReached ? c.getCount() : Integer.MAX_VALUE;

        return objectList;
    }

    /**
     * Сохраняет listRecipe в локальной БД
     *
     * @param recipeList Список избранных рецептов
     * @return True/false
     */
    public boolean saveFavoriteRecipent(ObjectList<RecipeFull> recipeList, int start) {
        SQLiteDatabase db = getDatabase();
        // All inserts of the page share one transaction: if anything throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the whole page back.
        db.beginTransaction();
        try {
            insertListRecipeToFavorites(recipeList, start);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
        // Returns true whenever no exception escapes; an SQLException is printed and rethrown to
        // the caller.
        return true;
    }

    /**
     * Добавляет рецепт в избранное
     *
     * @param recipe                 Рецепт
     * @param ingredientsInRecipe Ингредиенты рецепта по порциям
     * @return Успех/неудача
     */
    public boolean addToFavourites(RecipeFull recipe, ObjectList<IngredientInRecipe> ingredientsInRecipe) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {

            // The recipe and its relations are written only when no recipe row with this id exists
            // yet, so a stored recipe keeps its saved relations.
            if (!checkRecipeExists(recipe.id)) {
                insertFull(recipe);
            }

            ALog.d(TAG, "addToFavourites. Saving ingredients by portions...");
            // Per-portion ingredient rows are saved before the favourite link and log entry, all
            // inside the same transaction.
            addIngredientToRecipe(recipe.id, ingredientsInRecipe);
            // The favourite link and the action log entry both use the current user id from the
            // registry.
            long id = ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUserId();
            ALog.d(TAG, "addToFavourites. Saving favourite link...");
            // The link class and link type here match those isInFavourites and
            // removeFromFavourites use, so those calls find this link.
            setMutualLink(recipe.id, 1, id, -2, CommonConstants.LinkType.FAVORITE.getValue());

            ALog.d(TAG, "addToFavourites. Saving aciton log entry...");
            // The ADDED log entry is written in the same transaction as the link, so both are kept
            // or both are rolled back.
            OfflineActionLogProvider.getInstance().addLink(1, recipe.id, -2, id, CommonConstants.LinkType.FAVORITE, CommonConstants.ActionType.ADDED);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Stores each per-portion ingredient row for the recipe together with its measure; a null list
     * stores nothing.
     */
    private void addIngredientToRecipe(long recipeId, ObjectList<IngredientInRecipe> ingredientsInRecipe) {

        OfflineIngredientInRecipeProvider mIngredientInRecipeProvider = OfflineIngredientInRecipeProvider.getInstance();
        OfflineMeasureProvider mMeasureProvider = OfflineMeasureProvider.getInstance();

        if(ingredientsInRecipe != null) {
            for(int i = 0;i < ingredientsInRecipe.size();i++) {
                IngredientInRecipe iir = ingredientsInRecipe.get(i);
                // The list item's own id is copied into ingredientId and its measure's id into
                // measureId before the row is inserted.
                iir.recipeId = recipeId;
                iir.ingredientId = iir.id;
                iir.measureId = iir.measure.id;
                // Priority is 1-based list order, so the first ingredient gets 1 and the third
                // gets 3.
                iir.priority = i + 1;
                mIngredientInRecipeProvider.insert(iir);
                mMeasureProvider.insert(iir.measure);
            }
        }
    }

    /**
     * Uses the non-logging removal for each id, so no DELETED entries reach the action log.
     */
    public void removeAllRecipeFromFavorite(List<Long> recipeList){

        for (Long recipeId: recipeList){
            removeFromFavourites(recipeId, false);
        }

    }

    /**
     * Удаляет рецепт из избранного
     *
     * @param recipeId id рецепта
     */
    public void removeFromFavourites(long recipeId) {
        removeFromFavourites(recipeId, true);
    }

    /**
     * @param logDeletion false for recipes the server already holds (restoreCookbook): a DELETED
     *                    log entry would make the next sync remove them from the server's cookbook
     */
    private void removeFromFavourites(long recipeId, boolean logDeletion) {

        // Without a current user the links and log entries use id 1 instead.
        UserBase currentUser = ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUser();
        long id;
        if (currentUser != null) {
            id = currentUser.id;
        } else {
            id = 1;
        }

        ALog.d(TAG, "removeFromFavourites. Removing favourite link...");
        // Takes the same link arguments addToFavourites uses for this user when it creates the
        // link.
        removeMutualLink(recipeId, 1, id, -2, CommonConstants.LinkType.FAVORITE.getValue());

        ALog.d(TAG, "removeFromFavourites. Removing videos...");

        ALog.d(TAG, "removeFromFavourites. Removing IngredientsInRecipe...");
        OfflineIngredientInRecipeProvider mIngredientProvider = OfflineIngredientInRecipeProvider.getInstance();
        // The recipe row and its other relations stay in the database; only the favourite link and
        // the per-portion ingredient rows are removed.
        mIngredientProvider.removeForRecipe(recipeId);

        if (logDeletion) {
            ALog.d(TAG, "removeFromFavourites. Saving aciton log entry...");
            OfflineActionLogProvider.getInstance().addLink(1, recipeId, -2, id, CommonConstants.LinkType.FAVORITE, CommonConstants.ActionType.DELETED);
        }

    }

    /**
     * Позволяет узнать, находится ли рецепт в избранном или нет
     *
     * @param recipeId ИД рецепта
     * @return True/false
     */
    public boolean isInFavourites(long recipeId) {
        // Passes null where a link id would go and tests the link count for the recipe with the
        // favourite link type; any count above zero means favourited.
        int linkCount = getLinkCount(1, recipeId, -2, null, CommonConstants.LinkType.FAVORITE.getValue());
        return linkCount > 0;
    }

    /**
     * Возврящает (сущность рецепта с кол-вом порций из shoppingList) список рецептов со страничной выборкой.
     * Включает имена ингредиентов, тегов и автора.
     *
     * @param start      Стартовая позиция
     * @param count      Кол-во
     * @return Экземпляр ObjectList
     */
    public ObjectList<RecipeFlat> getRecipesInShoppingList(int start, int count){
        SQLiteDatabase db = getDatabase();
        // The shopping-list pattern starts from recipeInShoppingList and left-joins the flat
        // recipe query, so each row also carries shoppingListPortionsCount; start 0 and count 10
        // append "limit 0, 10".
        String query = String.format(SQL_PATTERN_GET_RECIPES_IN_SHOPPING_LIST + SQL_PATTERN_LIMIT, start, count);
        ALog.d(TAG, "getRecipesInShoppingList. SQL: " + query);
        Cursor cursor = db.rawQuery(query, null);
        return createObjectList(cursor, RecipeFlat.class);
    }

    /**
     * Добавляет рецепт с ингредиентами в список покупок.
     *
     * @param recipe         Рецепт
     * @param ingredientsInRecipe Ингредиенты, которые добавляются в ShoppingList
     */
    public void addToShoppingList(RecipeFull recipe, int portionsCount, ObjectList<IngredientInRecipe> ingredientsInRecipe) {
        SQLiteDatabase db = getDatabase();
        OfflineIngredientProvider mIngredientProvider = OfflineIngredientProvider.getInstance();
        db.beginTransaction();
        try {

            // The recipe is stored with insertFull first if absent, so the ingredient list read
            // below exists for it.
            if (!checkRecipeExists(recipe.id)) {
                insertFull(recipe);
            }

            // Pairs ingredients by position: the i-th stored ingredient id is written into the
            // i-th passed entry. With 5 stored and 3 passed, only the first 3 are set, and min
            // keeps either list from being indexed past its end.
            ObjectList<IngredientFlat> ingredients = mIngredientProvider.getListForRecipe(recipe.id);
            int count = Math.min(ingredients.size(), ingredientsInRecipe.size());

            for(int i = 0;i < count;i++){
                ingredientsInRecipe.get(i).ingredientId = ingredients.get(i).id;
            }

            ALog.d(TAG, "addToShoppingList. Saving recipe to shopping list link...");
            // The shopping-list rows are written inside this method's transaction, so a failure
            // also rolls back any insertFull done above.
            OfflineShoppingListProvider.getInstance().addRecipe(recipe.id, portionsCount, ingredientsInRecipe);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }

    }

    public void removeFromShoppingList(long recipeId) {

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ALog.d(TAG, "removeFromShoppingList. Removing recipe to shopping list link and corresponding IngredientsInRecipe...");
            // Wrapped in a transaction so the link and the ingredient rows are removed together or
            // not at all.
            OfflineShoppingListProvider.getInstance().removeRecipe(recipeId);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Вставляет рецепт и связанные с ним автора, ингредиенты, видео, шаги и теги в БД
     *
     * @param recipe Рецепт
     * @return Кол-во успешно вставленных записей
     */
    public int insertFull(RecipeFull recipe) {
        OfflineUserProvider mUserProvider = OfflineUserProvider.getInstance();
        OfflineIngredientProvider mIngredientProvider = OfflineIngredientProvider.getInstance();
        OfflineStepProvider mStepProvider = OfflineStepProvider.getInstance();
        OfflineTagProvider mTagProvider = OfflineTagProvider.getInstance();
        OfflineVideoProvider videoProvider = OfflineVideoProvider.getInstance();
        OfflineMeasureProvider mMeasureProvider = OfflineMeasureProvider.getInstance();

        // Counts rows and links written: 1 for the recipe plus 2 for each related object (its row
        // and its link). A recipe with an author, 3 ingredients, 2 steps and 1 tag gives 1 + 2 + 6
        // + 4 + 2 = 15.
        int counter = 0;

        ALog.d(TAG, "insertFull. Saving recipe...");
        insert(recipe);
        ++counter;

        ALog.d(TAG, "insertFull. Saving author...");
        if (recipe.author != null) {
            mUserProvider.insert(recipe.author);
            // setMutualLink(recipe, related object) creates the ObjectLink that the flat list
            // query and the per-recipe lists of the other providers join on.
            setMutualLink(recipe, recipe.author);
            counter += 2;
        }

        ALog.d(TAG, "insertFull. Saving ingredients and measures...");
        if (recipe.ingredients != null) {
            // Stored ingredients of this recipe and their links are deleted first, so saving the
            // recipe again leaves no earlier ingredient rows linked to it.
            removeIngredient(recipe, mIngredientProvider);
            int maxId = mIngredientProvider.getMaxIngredientId();
            for (IngredientFlat i : recipe.ingredients) {
                // measureId is set from the nested measure before the insert so the stored
                // ingredient row refers to its measure.
                i.measureId = i.measure.id;
                maxId++;
                mIngredientProvider.insert(i);
                mMeasureProvider.insert(i.measure);
                setMutualLink(recipe, i);
                counter += 2;
            }
        }

        ALog.d(TAG, "insertFull. Saving videos..");
        if (recipe.videos != null) {
            for (VideoFlat video : recipe.videos) {
                videoProvider.insert(video);
                setMutualLink(recipe, video);
                counter += 2;
            }
        }

        ALog.d(TAG, "insertFull. Saving steps...");
        if (recipe.steps != null) {
            for (StepFlat s : recipe.steps) {
                mStepProvider.insert(s);
                setMutualLink(recipe, s);
                counter += 2;
            }
        }

        ALog.d(TAG, "insertFull. Saving tags...");
        if (recipe.tags != null) {
            for (TagFlat t : recipe.tags) {
                mTagProvider.insert(t);
                setMutualLink(recipe, t);
                counter += 2;
            }
        }

        return counter;
    }

    // Удаляет ранее сохранённые ингредиенты рецепта и их связи
    private void removeIngredient(RecipeFull recipe, OfflineIngredientProvider mIngredientProvider) {
        ObjectList<IngredientFlat> objectList = mIngredientProvider.getListForRecipe(recipe.id);
        for(IngredientFlat ingredientFlat: objectList){
            removeMutualLink(recipe.id, recipe.getClassId(), ingredientFlat.id, ingredientFlat.getClassId(), 1);
            mIngredientProvider.delete(ingredientFlat.id);
        }
    }

    /**
     * Добавляет рецепт в базу
     *
     * @param recipe  Рецепт
     * @return True/false
     */
    public boolean insert(RecipeBase recipe) {
        // Writes only the recipe row; authors, ingredients and other relations need insertFull.
        return insert("recipe", recipe);
    }

    /**
     * Вставляет Список избранных рецептов с сервера в локальную БД
     *
     * @param recipeList Полный список избранных рецептов
     */
    public void insertListRecipeToFavorites(List<RecipeFull> recipeList, int start) {
        // Start 0 means the first page of a fresh server list, so the whole fav_recipe table is
        // cleared first; later pages are appended to it.
        if(start == 0){
            deleteAll("fav_recipe");
        }
        for (RecipeFull recipeBase : recipeList) {
            // Every recipe goes into fav_recipe, but insertFull runs only for recipes that have no
            // row in the recipe table yet.
            insert("fav_recipe", recipeBase);
            if(!checkRecipeExists(recipeBase.id)) {
                insertFull(recipeBase);
            }
        }
    }

    /**
     * Добавляет рецепт в базу
     *
     * @param recipe   Рецепт
     * @param callback Callback
     */
    public Future<?> insertAsync(final RecipeBase recipe, IQueryCallback callback) {
        // The insert runs later through executeQuery, and its boolean result goes to the callback
        // wrapped by QueryRunnable.
        OnlineQueryExecutor.QueryRunnable<Boolean> runnable = new OnlineQueryExecutor.QueryRunnable<Boolean>(callback) {
            @Override
            protected Boolean execute() throws Exception {
                return OfflineRecipeProvider.this.insert(recipe);
            }
        };

        return executeQuery(runnable);
    }

    /**
     * Удаляет рецепт и связанные записи
     *
     * @param recipe Рецепт
     */
    public int deleteFull(RecipeFull recipe) {
        OfflineStepProvider mStepProvider = OfflineStepProvider.getInstance();
        int counter = 0;

        ALog.d(TAG, "deleteFull. Removing recipe...");
        // The counter starts with the rows removed from the recipe table and adds one for each
        // link removed.
        counter += delete(recipe);

        ALog.d(TAG, "deleteFull. Removing author link...");
        if (recipe.author != null) {
            // Related authors, videos, ingredients and tags lose only their link to this recipe;
            // their own rows are kept.
            removeMutualLink(recipe.id, recipe.getClassId(), recipe.author.id, recipe.author.getClassId(), 1);
            ++counter;
        }

        ALog.d(TAG, "deleteFull. Removing videos...");
        if (recipe.videos != null) {
            for (VideoFlat video : recipe.videos) {
                removeMutualLink(recipe.id, recipe.getClassId(), video.id, video.getClassId(), 1);
                ++counter;
            }
        }

        ALog.d(TAG, "deleteFull. Removing ingredients and measures links...");
        if (recipe.ingredients != null) {
            for (IngredientFlat i : recipe.ingredients) {
                removeMutualLink(recipe.id, recipe.getClassId(), i.id, i.getClassId(), 1);
                ++counter;
            }
        }

        ALog.d(TAG, "deleteFull. Removing steps...");
        if (recipe.steps != null) {
            // Steps are the only related rows deleted outright; the rows the step provider reports
            // are added to the counter before their links are removed.
            counter += mStepProvider.delete(recipe.steps);
            for (StepFlat s : recipe.steps) {
                removeMutualLink(recipe.id, recipe.getClassId(), s.id, s.getClassId(), 1);
                ++counter;
            }
        }

        ALog.d(TAG, "deleteFull. Removing tag links...");
        if (recipe.tags != null) {
            for (TagFlat t : recipe.tags) {
                removeMutualLink(recipe.id, recipe.getClassId(), t.id, t.getClassId(), 1);
                ++counter;
            }
        }

        return counter;
    }

    /**
     * Удаляет рецепт по ИД без связанных с ним записей
     *
     * @param recipe Рецепт
     * @return Кол-во затронутых записей
     */
    public int delete(RecipeBase recipe) {
        // Deletes from the table set in the constructor, removing only the recipe row.
        return delete(getTableName(), recipe);
    }

    /**
     * Возвращает рецепт по ИД (полный)
     *
     * @param id       ИД рецепта
     * @param callback Callback
     * @return Рецепт
     */
    @Override
    public Future<?> getAsync(final long id, IQueryCallback callback) {
        // Loads the full recipe through get(id) when executeQuery runs the task and hands the
        // RecipeFull, possibly the empty instance, to the callback.
        OnlineQueryExecutor.QueryRunnable<RecipeFull> runnable = new OnlineQueryExecutor.QueryRunnable<RecipeFull>(callback) {
            @Override
            protected RecipeFull execute() throws Exception {
                return OfflineRecipeProvider.this.get(id);
            }
        };

        return executeQuery(runnable);
    }

    /**
     * Не реализован, всегда возвращает null
     *
     * @param start      Стартовая позиция
     * @param count      Кол-во
     * @param callback   Callback
     */
    @Override
    @Deprecated
    public Future<?> getListAsync(int start, int count, IQueryCallback callback) {
        return null;
    }

    /**
     * Не реализован, всегда возвращает null
     *
     * @param id       ИД рецепта
     * @param callback Callback
     */
    @Override
    @Deprecated
    public Future<?> removeAsync(long id, IQueryCallback callback) {
        return null;
    }
}
