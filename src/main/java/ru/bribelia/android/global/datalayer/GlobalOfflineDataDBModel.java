/*
 * Holds the schema for the tables shared by every offline database. The constructor builds an
 * ObjectLink table and a QueryCache table and stores them, as an unmodifiable map keyed by table
 * name, in a DatabaseDefinition. Lifecycle code reads the version and definition through the
 * getters and asks for update scripts given an older version. buildDefaultObjectTable is a static
 * starting point for object tables, with id and name columns.
 */
package ru.bribelia.android.global.datalayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bribelia.android.global.datalayer.FieldDefinition.Type;

public abstract class GlobalOfflineDataDBModel {
    public static final String TAG = "datalayer.GlobalOfflineDataDBModel";

    private final int GLOBAL_VERSION = 1;
    private final DatabaseDefinition GLOBAL_DB_DEFINITION = new DatabaseDefinition();

    public GlobalOfflineDataDBModel() {
        Map<String, TableDefinition> tablesDefinition = new HashMap<String, TableDefinition>();
        TableDefinition objectLink = new TableDefinition("ObjectLink");
        // All five ObjectLink columns are integers marked primaryKey and notNull, with
        // autoIncrement off.
        objectLink.addField(new FieldDefinition("id", Type.Integer, true, false, true));
        objectLink.addField(new FieldDefinition("classId", Type.Integer, true, false, true));
        objectLink.addField(new FieldDefinition("linkId", Type.Integer, true, false, true));
        objectLink.addField(new FieldDefinition("linkClassId", Type.Integer, true, false, true));
        objectLink.addField(new FieldDefinition("linkType", Type.Integer, true, false, true));
        tablesDefinition.put("ObjectLink", objectLink);
        TableDefinition queryCache = new TableDefinition("QueryCache");
        // The query column is the only primary, unique key; content must not be null, and the
        // timestamp, hit count and hash columns carry no constraints.
        queryCache.addField(new FieldDefinition("query", Type.Varchar, true, false, true).setUnique(true));
        queryCache.addField(new FieldDefinition("content", Type.Text, false, false, true));
        queryCache.addField(new FieldDefinition("dateAdded", Type.Integer));
        queryCache.addField(new FieldDefinition("dateLastAccessed", Type.Integer));
        queryCache.addField(new FieldDefinition("dateExpires", Type.Integer));
        queryCache.addField(new FieldDefinition("hitCount", Type.Integer));
        queryCache.addField(new FieldDefinition("hash", Type.Varchar));
        tablesDefinition.put("QueryCache", queryCache);
        // Callers of getGlobalDefinition cannot add or remove tables through this map, though the
        // TableDefinition objects in it are the same ones built above.
        GLOBAL_DB_DEFINITION.setTables(Collections.unmodifiableMap(tablesDefinition));
    }

    /**
     * Returns a new table with a non-null integer primary key "id" and a nullable varchar "name";
     * callers add their own columns afterwards.
     */
    public static TableDefinition buildDefaultObjectTable(String tableName) {
        TableDefinition tableDefinition = new TableDefinition(tableName);
        tableDefinition.addField(new FieldDefinition("id", Type.Integer, true, false, true));
        tableDefinition.addField(new FieldDefinition("name", Type.Varchar));
        return tableDefinition;
    }

    // DB lifecycle =================================================
    public int getGlobalVersion() {
        return GLOBAL_VERSION;
    }

    public DatabaseDefinition getGlobalDefinition() {
        return GLOBAL_DB_DEFINITION;
    }

    public List<String> getGlobalUpdateScripts(int oldVersion) {
        List<String> updateScripts =  new ArrayList<String>();
        int version = oldVersion + 1;
        return updateScripts;
    }
}
