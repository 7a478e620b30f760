/*
 * Describes one column of a table schema: its name, type name, constraint flags, default value and
 * optional size and precision. The nested enum supplies lowercase type names, so each constructor
 * that takes a Type hands its name to the matching String constructor.
 */
package ru.bribelia.android.global.datalayer;

public class FieldDefinition {
    public enum Type {
        None("none"),
        Blob("blob"),
        Boolean("boolean"),
        Char("char"),
        Date("date"),
        DateTime("datetime"),
        Integer("integer"),
        Numeric("numeric"),
        Real("real"),
        Text("text"),
        Varchar("varchar");

        private String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    // Common params
    public String name;
    /**
     * Kept as a plain string, so any type name is accepted, not only the enum's.
     */
    public String type;
    public boolean primaryKey;
    public boolean autoIncrement;
    public boolean notNull;
    /**
     * Default value, unique, size and precision stay null, false or zero unless they are set
     * directly or, for unique, through setUnique.
     */
    public Object defaultValue;
    public boolean unique;
    // Specific parameters
    public int size;
    public int precision;

    public FieldDefinition(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public FieldDefinition(String name, Type type) {
        this(name, type.getTypeName());
    }

    public FieldDefinition(String name, String type, boolean primaryKey, boolean autoIncrement, boolean notNull) {
        this(name, type);
        this.primaryKey = primaryKey;
        this.autoIncrement = autoIncrement;
        this.notNull = notNull;
    }

    public FieldDefinition(String name, Type type, boolean primaryKey, boolean autoIncrement, boolean notNull) {
        this(name, type.getTypeName(), primaryKey, autoIncrement, notNull);
    }

    /**
     * Returns this so the flag can be set inline inside addField, as for the QueryCache query
     * column.
     */
    public FieldDefinition setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }
}
