/*
 * Creates and migrates the app's SQLite database from EdaOfflineDataDBModel. An uninitialised
 * database first gets the global and then the eda tables. The stored version, which packs both
 * model versions into one number, is compared with the model's; the global and then the eda update
 * scripts still missing are queued and run, and the new packed version is stored.
 */
package ru.bribelia.eda.datalayer;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.datalayer.OfflineDataAccessor;
import ru.bribelia.eda.R;

public class EdaOfflineDataAccessor extends OfflineDataAccessor{

    public static final String TAG = "datalayer.EdaOfflineDataAccessor";

    public EdaOfflineDataAccessor(GlobalApplication context) {
        super(context, context.getString(R.string.config_db_name));
    }

    /**
     * Packs two versions into one number as global * 10002 + eda; for example, global 3 and eda 6
     * give 30012. Decoding only works while the eda version stays below 10002.
     */
    private static final int GLOBAL_DB_VERSION_INCREMENT = 10002;

    @Override
    protected void checkAndActualizeDataBase(SQLiteDatabase db) {
        EdaOfflineDataDBModel model = new EdaOfflineDataDBModel();

        /* Create the tables if the database is empty */
        if (!isDBInitialized()) {
            createTables(db, model.getGlobalDefinition());
            createTables(db, model.getEdaDefinition());
        }

        /* Compare the installed version with the model version */
        int currentDbVersion = db.getVersion();
        int modelDbVersion = model.getGlobalVersion() * GLOBAL_DB_VERSION_INCREMENT + model.getEdaVersion();
        if (currentDbVersion != modelDbVersion) {
            /* Then check which update scripts to run */
            List<String> scripts = new ArrayList<String>();
            // Unpacking 30012 gives floor(30012 / 10002) = 3 for global and 30012 % 10002 = 6 for
            // eda; a stored version of 0 gives 0 for both, so every script is queued.
            int currentGlobalVersion = (int)Math.floor(currentDbVersion*1.0f/GLOBAL_DB_VERSION_INCREMENT);
            if (currentGlobalVersion < model.getGlobalVersion()) {
                scripts.addAll(model.getGlobalUpdateScripts(currentGlobalVersion));
            }

            int currentEdaVersion = currentDbVersion % GLOBAL_DB_VERSION_INCREMENT;
            if (currentEdaVersion < model.getEdaVersion()) {
                scripts.addAll(model.getEdaUpdateScripts(currentEdaVersion));
            }

            /* Run update scripts */
            updateScripts(db, scripts);
            // The version is written only after updateScripts returns, so if it throws, the old
            // number stays stored.
            int newVersion = model.getGlobalVersion() * GLOBAL_DB_VERSION_INCREMENT + model.getEdaVersion();

            db.setVersion(newVersion);
        }
    }
}
