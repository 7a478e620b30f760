/*
 * Describes a table as an ordered list of field definitions and builds its "create table if not
 * exists" statement. addField records primary-key field names next to the fields. buildCreateDDL
 * uses how many key names there are to decide whether the key is declared on the column or as a
 * separate table constraint.
 */
package ru.bribelia.android.global.datalayer;

import java.util.ArrayList;
import java.util.List;

import ru.bribelia.android.global.helper.StringHelper;

public class TableDefinition {
	public String name;
	public List<FieldDefinition> fields;
	public List<String> primaryKeyFields;
	
	
	public TableDefinition(String aName) {
		this(aName, new ArrayList<FieldDefinition>());
	}
	
	/**
	 * The given list is stored as is, and primaryKeyFields starts empty, so key fields already in
	 * that list are not counted; only addField registers keys.
	 */
	public TableDefinition(String aName, ArrayList<FieldDefinition> aFields) {
		name = aName;
		fields = aFields;
		primaryKeyFields = new ArrayList<String>();
	}
	
	public TableDefinition addField(FieldDefinition field) {
		fields.add(field);
		if (field.primaryKey) {
			primaryKeyFields.add(field.name);
		}
		return this;
	}
	
	public String buildCreateDDL() {
		FieldDefinition field;
		StringBuilder ddl = new StringBuilder();
		
		ddl.append("create table if not exists ");
		ddl.append(maskString(name));
		
		if (fields.size() > 0) {
			ddl.append(" (");
			
			for (int i = 0; i < fields.size(); i++) {
				field = fields.get(i);
				ddl.append(maskString(field.name)).append(" ").append(field.type);
				
				// Either value being positive emits both, so size 10 with precision 0 gives
				// "(10,0)".
				if ((field.size > 0) || (field.precision > 0)) {
					ddl.append("(").append(field.size).append(",").append(field.precision).append(")");
				}
				
				// describe key field in {columnDefinition}
				if (primaryKeyFields.size() == 1) {
					ddl.append(field.primaryKey ? " primary key" : "");
				}
				ddl.append(field.autoIncrement ? " autoincrement" : "");
				ddl.append(field.notNull ? " not null" : "");
				ddl.append(field.unique ? " unique" : "");
				if (field.defaultValue != null) {
					ddl.append(" default(").append(field.defaultValue.toString()).append(")");
				}
				
				if (i < fields.size() - 1) {
					ddl.append(", ");
				}
			}
			
			// describe key fields in {tableConstraint}
			if (primaryKeyFields.size() > 1) {
				// For example, keys a and b append ', primary key("a", "b")' after the last
				// column.
				ddl.append(", primary key(\"").append(StringHelper.implode(primaryKeyFields.toArray(), "\", \"")).append("\")");
			}
		}
		ddl.append(");");
		
		return ddl.toString();
	}

	/**
	 * Wraps the name in double quotes, so users becomes "users".
	 */
	private String maskString(String str) {
		StringBuilder tmp = new StringBuilder(str);
		
		tmp.insert(0, "\"");
		tmp.append("\"");
		
		return tmp.toString();
	}
}
