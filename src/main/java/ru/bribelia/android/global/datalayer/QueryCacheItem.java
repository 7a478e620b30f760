/*
 * Holds one cached query response as a row: query text, content, hash, millisecond timestamps and
 * hit count. It converts to ContentValues and back from a Cursor, and the column names match the
 * field names.
 */
package ru.bribelia.android.global.datalayer;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;

public class QueryCacheItem {

    /**
     * 600000 ms, which is ten minutes.
     */
    public static final long DEFAULT_EXPIRE_PERIOD_MS = 1000 * 60 * 10;

    public String query;
    public String content;
    public String hash;
    public long dateAdded;
    public long dateLastAccessed;
    public long dateExpires;
    public int hitCount;

    public static final String HASH_DEFAULT = "";

    public QueryCacheItem(String query, String content) {
        this(query, content, HASH_DEFAULT, 0);
    }

    public QueryCacheItem(String query, String content, String hash) {
        this(query, content, hash, 0);
    }

    /**
     * Rejects only when both query and content are null or empty, so (null, "x") is accepted. For
     * example, an expirePeriod of 60000 at time T expires at T+60000, while 0 gives T+600000.
     */
    public QueryCacheItem(String query, String content, String hash, long expirePeriod) { //expirePeriod <=0 - expire with system default
        if ((query == null || query.contentEquals(""))
                && (content == null || content.contentEquals(""))) {
            throw new IllegalArgumentException("Cache item must contain Query and Content");
        }
        long mNow = new Date().getTime();
        this.query = query;
        this.content = content;
        this.hash = hash;
        this.dateAdded = mNow;
        if (expirePeriod > 0) {
            this.dateExpires = mNow + expirePeriod;
        } else {
            this.dateExpires = mNow + DEFAULT_EXPIRE_PERIOD_MS;
        }
    }

    /**
     * Throws when CursorHandler reports no data. Otherwise it fills every field from the column of
     * the same name.
     */
    public QueryCacheItem(Cursor c) {
        CursorHandler ch = new CursorHandler(c);
        if (!ch.existData) throw new IllegalArgumentException("Cursor contains no data");
        query = ch.getStringField("query");
        content = ch.getStringField("content");
        dateAdded = ch.getLongField("dateAdded");
        dateLastAccessed = ch.getLongField("dateLastAccessed");
        dateExpires = ch.getLongField("dateExpires");
        hitCount = ch.getIntField("hitCount");
        hash = ch.getStringField("hash");
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("query", query);
        cv.put("content", content);
        cv.put("dateAdded", dateAdded);
        cv.put("dateLastAccessed", dateLastAccessed);
        cv.put("dateExpires", dateExpires);
        cv.put("hitCount", hitCount);
        cv.put("hash", hash);
        return cv;
    }

    public boolean isExpired() {
        return isExpired(new Date());
    }

    /**
     * When dateExpires is not positive, expiry falls back to dateAdded plus ten minutes. The
     * comparison is strict, so an item is still valid at exactly its expiry millisecond.
     */
    public boolean isExpired(Date toDate) {
        // TODO: handle hashes here, too
        long expireDate = 0L;
        if (dateExpires > 0) expireDate = dateExpires;
        else expireDate = dateAdded + DEFAULT_EXPIRE_PERIOD_MS;
        return toDate.getTime() > expireDate;
    }

    /**
     * Changes only this object. QueryCacheProvider.update writes the change to the database.
     */
    public void setReadNow() {
        this.hitCount++;
        this.dateLastAccessed = new Date().getTime();
    }
}
