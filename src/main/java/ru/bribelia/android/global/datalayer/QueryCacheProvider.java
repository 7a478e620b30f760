/*
 * Stores query responses in the QueryCache table keyed by query text, with QueryCacheItem as the
 * row model. get returns a live entry and records the hit, and deletes an expired entry it finds.
 * put inserts only when get finds nothing, so an existing live key keeps its old row, gains a hit
 * and logs a warning. vacuum deletes rows whose expiry has passed, and the flush methods delete
 * all rows or the rows matching given parameters.
 */
package ru.bribelia.android.global.datalayer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.bribelia.android.global.util.ALog;

public class QueryCacheProvider {

    public static final String TAG = "global.datalayer.QueryCacheProvider";

    private SQLiteDatabase mDataBase;
    private String mTableName = "QueryCache";

    public static final int STRATEGY_LRU = 1; // Least Recently Used
    public static final int STRATEGY_LFU = 2; // Least Frequently Used
    public static final long CACHE_TIME_5M = 1000 * 60 * 5;
    public static final long CACHE_TIME_10M = 1000 * 60 * 10;
    public static final long CACHE_TIME_20M = 1000 * 60 * 20;
    public static final long CACHE_TIME_1H = 1000 * 60 * 60;
    public static final long CACHE_TIME_24H = 1000 * 60 * 60 * 24;
    public static final long DO_NOT_CACHE = 0;

    public static final int QUANTITY_QUOTA = 10000;

    public QueryCacheProvider(SQLiteDatabase pDataBase) {
        mDataBase = pDataBase;
    }

    // TODO: put updating of cursor AFTER every read into transaction
    public QueryCacheItem get(String query) {
        Cursor c = null;
        try {
            // String.valueOf turns a null query into the text "null" rather than matching SQL
            // NULL.
            c = mDataBase.query(mTableName, null, "query=?", new String[]{String.valueOf(query)}, null, null, null, null);
            if (c.getCount() > 0) {
                QueryCacheItem i = new QueryCacheItem(c);
                if (!i.isExpired()) {
                    i.setReadNow();
                    update(i);
                    return i;
                } else {
                    remove(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public int getCount() {
        int count = 0;
        Cursor c = mDataBase.rawQuery("select count(1) from " + mTableName, null);
        if (c != null) {
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }
        return count;
    }

    public void put(String query, String content) {
        this.put(query, content, null);
    }

    public void put(String query, String content, String hash) {
        this.put(new QueryCacheItem(query, content, hash));
    }

    public void put(QueryCacheItem i) {
        // The lookup has side effects: an expired old row is deleted here, so the insert below
        // replaces it, while a live one gets its hit count bumped.
        QueryCacheItem checkItem = get(i.query);
        if (checkItem == null) {
            mDataBase.insert(mTableName, null, i.getContentValues());
        } else {
            ALog.w(TAG, "This item is already in cache. You should delete it before putting. Query: " + i.query);
        }
    }

    public void update(QueryCacheItem i) {
        mDataBase.update(mTableName, i.getContentValues(), "query=?", new String[]{String.valueOf(i.query)});
    }

    public void remove(QueryCacheItem i) {
        try {
            mDataBase.delete(mTableName, "query=?", new String[]{String.valueOf(i.query)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void vacuum(int balancingStrategy, int keepedQuantity) {
        long now = new Date().getTime();
        // Compares the stored dateExpires directly, so a row with dateExpires 0 or less counts as
        // expired here.
        int expiredDeletedCount = mDataBase.delete(mTableName, "dateExpires<" + now, null);
        ALog.i(TAG, "Cache vacuum. Expired items deleted: " + expiredDeletedCount);
        // TODO: cut extras
        // TODO: use balancing strategy
        // TODO: wrap all cache queries in transaction
    }

    public void flush() {
        mDataBase.delete(mTableName, null, null);
    }

    /**
     * Builds one LIKE test per entry, joined with "and". For example, {id=5, type=news} deletes
     * only rows whose query contains both "id=5" and "type=news". An empty map leaves the where
     * clause empty, which makes SQLiteDatabase.delete remove every row. A % or _ in keys or values
     * acts as a LIKE wildcard.
     */
    public void flush(HashMap<String, String> params) {
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<String>();
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = (Map.Entry<String, String>) it.next();
            where.append("query like ?");
            whereArgs.add("%" + e.getKey() + "=" + e.getValue() + "%");
            if (it.hasNext()) where.append(" and ");
        }
        ALog.d(TAG, "Flushing query: " + where.toString());
        int flushedCount = mDataBase.delete(mTableName, where.toString(), whereArgs.toArray(new String[whereArgs.size()]));
        ALog.d(TAG, "    flushed " + flushedCount + " rows");
    }

}
