/*
 * Provides tags from two sources: the local tag, ObjectLink and groupingTag tables, and JSON files
 * bundled as raw resources. Database reads run raw SQL and map cursors with createObjectList.
 * Resource reads turn a resource into a string, then a JSONTokener, then an ObjectList built by
 * reflection from each JSON object. getGroupingTagListAsync runs the resource version through the
 * base provider's executor. The inherited list, get and remove async methods are overridden to
 * return null without querying.
 */
package ru.bribelia.eda.businesslayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.fragments.TagFilterFragment;
import ru.bribelia.eda.businesslayer.objects.GroupingTag;
import ru.bribelia.eda.businesslayer.objects.TagBase;
import ru.bribelia.eda.businesslayer.objects.TagFlat;

public class OfflineTagProvider extends OfflineDataProvider<TagBase> {

    public static final String TAG = "businesslayer."+OfflineTagProvider.class.getSimpleName();

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile OfflineTagProvider sInstance = null;


    private OfflineTagProvider() {
        super("tag");
    }

    public static OfflineTagProvider getInstance() {
        if (sInstance == null) {
            synchronized (OfflineTagProvider.class) {
                if (sInstance == null) {
                    sInstance = new OfflineTagProvider();
                }
            }
        }
        return sInstance;
    }

    public ObjectList<TagFlat> getListForRecipe(long recipeId) {
        SQLiteDatabase db = getDatabase();
        // The recipe id fills the %s placeholder of SQL_PATTERN_GET_FLAT_TAG_LIST_FOR_RECIPE.
        Cursor c = db.rawQuery(String.format(SQL_PATTERN_GET_FLAT_TAG_LIST_FOR_RECIPE, recipeId),null);
        return createObjectList(c, TagFlat.class);
    }

    public ObjectList<GroupingTag> getGroupingTagList() {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.rawQuery(SQL_PATTERN_GET_GROUPING_TAGS,null);
        return createObjectList(c, GroupingTag.class);
    }

    public boolean insert(TagBase object) {
        return super.insert(getTableName(), object);
    }

    private static final String SQL_PATTERN_GET_FLAT_TAG_LIST = "select t.* from "
            +"tag as t left join "
            +"tag as tp on t.parentId = tp.id";


    /**
     * Starts from the recipe's ObjectLink rows and joins each linked tag, then that tag's parent,
     * whose name becomes parentTagName. Left joins keep a tag whose parentId matches no row,
     * leaving parentTagName NULL.
     */
    public static final String SQL_PATTERN_GET_FLAT_TAG_LIST_FOR_RECIPE = "select t.*, tp.name as parentTagName "
            +" from ObjectLink as o left join "
            +"tag as t on o.linkId = t.id left join "
            +"tag as tp on t.parentId = tp.id"
            +" where o.classId = 1"
            +" and o.id = %s and o.linkClassId = -1"
            +" and o.linkType = 1";


    /**
     * Used by the database overload of getGroupingTagList; rows come in ascending priority.
     */
    public static final String SQL_PATTERN_GET_GROUPING_TAGS = "select * from groupingTag order by priority";

    public static JSONTokener inputStreamToJson(InputStream is) throws IOException {
        return new JSONTokener(inputStreamToString(is));
    }

    /**
     * Reads line by line and appends a newline after each line, so the text ends in a newline even
     * when the input didn't. The stream is closed here once reading finishes.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        is.close();
        return sb.toString();
    }

    /**
     * The resource stream is handed on and closed by inputStreamToString.
     */
    public static JSONTokener getJsonFromResource(Context context, int resourceId) throws IOException {
        InputStream is = context.getResources()
                .openRawResource(resourceId);

        return inputStreamToJson(is);
    }


    /**
     * The list's maxCount and start come from the JSON object's top-level fields of those names.
     * Each entry of its "objects" array becomes one element, in array order.
     */
    protected <C extends TagBase> ObjectList<C> createList(JSONObject jsonObject, Class<C> clss) throws JSONException {
        ObjectList<C> objectList = new ObjectList<>(JsonHandler.getIntField(jsonObject, "maxCount"), JsonHandler.getIntField(jsonObject, "start"));
        JSONArray objectsArray = jsonObject.getJSONArray("objects");
        for (int i=0; i<objectsArray.length(); i++) {
            JSONObject jObject = objectsArray.getJSONObject(i);
            objectList.add(createObject(jObject, clss));
        }
        return objectList;
    }

    /**
     * Builds the object through the class's public constructor that takes a JSONObject. Reflection
     * failures, such as a missing constructor, are printed and give null, which createList still
     * adds to the list.
     */
    protected <C extends TagBase> C createObject(JSONObject jsonObject, Class<C> clss) throws JSONException {

        TagBase object;
        try {
            Constructor c = clss.getConstructor(JSONObject.class);
            object = (C)c.newInstance(jsonObject);
        } catch (Exception e) {
            if (e instanceof JSONException) throw (JSONException)e;
            e.printStackTrace();
            object = null;
        }
        return (C)object;
    }

    public ObjectList<GroupingTag> getGroupingTagList(Context context, TagFilterFragment.Type type) throws JSONException, IOException {
        ObjectList<GroupingTag> list = null;
        // RECIPE_LIST and SHOPPING_LIST read different raw JSON resources; any other type returns
        // null. Each resource must hold a JSON object at its top level, or the cast fails.
        switch (type) {
            case RECIPE_LIST:
                JSONObject gtJO = (JSONObject) getJsonFromResource(context, R.raw.filter_recipe_list_online).nextValue();
                list = createList(gtJO, GroupingTag.class);
                break;
            case SHOPPING_LIST:
                JSONObject scJO = (JSONObject) getJsonFromResource(context, R.raw.shopping_list_categories).nextValue();
                list = createList(scJO, GroupingTag.class);
                break;

        }
        return list;
    }

    /**
     * The runnable calls getGroupingTagList with the captured context and type and reports to the
     * callback. The Future from executeQuery is returned.
     */
    public Future<?> getGroupingTagListAsync(final Context context, final TagFilterFragment.Type type, final IQueryCallback callback) {

        final OnlineQueryExecutor.QueryRunnable<ObjectList<GroupingTag>> runnable = new OnlineQueryExecutor.QueryRunnable<ObjectList<GroupingTag>>(callback) {
            @Override
            protected ObjectList<GroupingTag> execute() throws Exception {
                return getGroupingTagList(context, type);
            }
        };
        return executeQuery(runnable);
    }

    /**
     * Returns null and starts no query, so callers get no Future here.
     */
    @Override
    @Deprecated
    public Future<?> getListAsync(int start, int count, IQueryCallback callback) {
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
}
