/*
 * Opens or creates a private SQLite database through the application and lets subclasses bring its
 * schema up to date. The constructor calls initialize(), which opens the database and at once
 * passes it to the abstract checkAndActualizeDataBase. That hook therefore runs during the
 * superclass constructor, before the subclass's own fields are set. createTables and updateScripts
 * are helpers for that hook, each running its statements in one transaction. removeDatabase
 * deletes the file and goes through initialize() again.
 */
package ru.bribelia.android.global.datalayer;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.util.ALog;

public abstract class OfflineDataAccessor {

    private final GlobalApplication mApplication;
    private final String mDataBaseName;

    public static final String DATABASE_NAME_DEFAULT = "bribelia.sqlite";
    public static final String TAG = "global.datalayer.OfflineDataAccessor";

    /**
     * Replaced by removeDatabase and initialize. It is volatile so other threads reading it see
     * the new reference.
     */
    private volatile SQLiteDatabase mDatabase;

    public OfflineDataAccessor(GlobalApplication pApplication, String pDataBaseName) {
        mApplication = pApplication;
        mDataBaseName = pDataBaseName;
        initialize();
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public String getDataBaseName() {
        return mDataBaseName;
    }

    public int getDatabaseVersion() {
        return getDatabase().getVersion();
    }

    /**
     * initialize() runs even when no file existed, so afterwards a fresh, checked database is
     * always open.
     */
    public void removeDatabase() {
        File database = mApplication.getDatabasePath(getDataBaseName());
        if (database.exists()) {
            mDatabase = null;
            database.delete();
        }
        initialize();
    }

    protected GlobalApplication getApplication() {
        return mApplication;
    }

    protected abstract void checkAndActualizeDataBase(SQLiteDatabase pDatabase);

    /**
     * On an SQLException the transaction ends without being marked successful, so every table from
     * this call rolls back. The error is only printed, and the caller is not told.
     */
    protected void createTables(SQLiteDatabase pDatabase, DatabaseDefinition pDatabaseDefinition) {
        pDatabase.beginTransaction();
        try {
            for (TableDefinition tableDefinition : pDatabaseDefinition.getTables().values()) {
                pDatabase.execSQL(tableDefinition.buildCreateDDL());
            }
            pDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            pDatabase.endTransaction();
        }

    }

    protected void updateScripts(SQLiteDatabase pDatabase, List<String> scripts) {
        pDatabase.beginTransaction();
        try {
            for (String script : scripts) {
                pDatabase.execSQL(script);
            }
            pDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            pDatabase.endTransaction();
        }
    }

    /**
     * Synchronized so a removeDatabase running at the same time as another initialize cannot
     * interleave the open and the schema check.
     */
    private synchronized void initialize() {
        mDatabase = getApplication().openOrCreateDatabase(getDataBaseName(), Context.MODE_PRIVATE, null);
        checkAndActualizeDataBase(getDatabase());
    }

    /**
     * Needs more than one table. A database holding a single table, or none, reports false.
     */
    public boolean isDBInitialized() {
        Cursor c = getDatabase().rawQuery("select count(1) from sqlite_master where type='table'", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        ALog.d(TAG, "Initializing DB. " + count + " tables found");
        return count > 1;
    }

}
