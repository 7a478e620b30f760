package ru.bribelia.android.global.datalayer;

import java.util.Collections;
import java.util.Map;

/**
 * Holds the table definitions of a database, keyed by table name; the map is empty until set.
 */
public class DatabaseDefinition {
	private Map<String, TableDefinition> tables = Collections.emptyMap();

	public DatabaseDefinition() {
	}

	public Map<String, TableDefinition> getTables() {
		return tables;
	}

	public void setTables(Map<String, TableDefinition> tables) {
		// Keeps the given map itself, not a copy; null is stored as is and replaces the empty
		// default.
		this.tables = tables;
	}
}
