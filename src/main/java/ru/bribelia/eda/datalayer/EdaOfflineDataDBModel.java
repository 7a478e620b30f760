/*
 * Describes the eda part of the offline SQLite schema on top of the inherited global model. The
 * constructor builds a fixed map of table definitions, most of them starting from the inherited
 * default object table and extended with typed columns. The map is exposed through
 * getEdaDefinition alongside version 6 from getEdaVersion. getEdaUpdateScripts returns the SQL
 * that moves a database from a given eda version up to 6, including creation of the fav_recipe
 * table, which is not in the base definition. EdaOfflineDataAccessor uses all three together to
 * create and migrate the database.
 */
package ru.bribelia.eda.datalayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bribelia.android.global.datalayer.DatabaseDefinition;
import ru.bribelia.android.global.datalayer.FieldDefinition;
import ru.bribelia.android.global.datalayer.GlobalOfflineDataDBModel;
import ru.bribelia.android.global.datalayer.TableDefinition;
import ru.bribelia.android.global.util.ALog;

public class EdaOfflineDataDBModel extends GlobalOfflineDataDBModel {

    public static final String TAG = "datalayer.EdaOfflineDataDBModel";

    /**
     * Matches the highest case in getEdaUpdateScripts, so a database already at 6 gets no scripts;
     * the accessor combines this value with the global version into one SQLite version number.
     */
    private final int EDA_DB_VERSION = 6;

    /**
     * Filled once in the constructor; its table map is read-only after that.
     */
    private final DatabaseDefinition EDA_DB_DEFINITION;

    public EdaOfflineDataDBModel() {
        super();

        EDA_DB_DEFINITION = new DatabaseDefinition();

        // HashMap keeps no insertion order, so anything iterating these tables sees them in no
        // fixed order; each key equals the table name given to its definition.
        Map<String, TableDefinition> aMap = new HashMap<String, TableDefinition>();
        // Each chain starts from the inherited buildDefaultObjectTable, and because addField
        // returns a TableDefinition, the columns can be chained.
        aMap.put("tag", buildDefaultObjectTable("tag")
            .addField(new FieldDefinition("parentId", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("shortName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("genetiveName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("priority", FieldDefinition.Type.Integer)));

        // getFavTableDefinition repeats this column list, so the recipe and fav_recipe layouts
        // match only while both lists are edited together.
        aMap.put("recipe", buildDefaultObjectTable("recipe")
            .addField(new FieldDefinition("urlName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("datePublished", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("note", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("portionsCount", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("portionsMin", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("timeToCook", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("needToBePrepared", FieldDefinition.Type.Boolean))
            .addField(new FieldDefinition("cookedCount", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("recommendedCount", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("editorsChoice", FieldDefinition.Type.Boolean))
            .addField(new FieldDefinition("photoUrl", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("siteUrl", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("userLiked", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("commentCount", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("photoCount", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("portions", FieldDefinition.Type.Varchar)));

        // measureId and quantity for ingredients are not declared here; they come from the version
        // 6 migration script.
        aMap.put("ingredient", buildDefaultObjectTable("ingredient")
            .addField(new FieldDefinition("urlName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("instrumentalName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("announce", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("recipesCount", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("description", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("searchName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("groupingTagShortName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("hasDescription", FieldDefinition.Type.Boolean)));

        aMap.put("instrument", buildDefaultObjectTable("instrument")
            .addField(new FieldDefinition("urlName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("announce", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("description", FieldDefinition.Type.Varchar)));

        aMap.put("measure", buildDefaultObjectTable("measure")
            .addField(new FieldDefinition("nameForTwo", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("nameForFive", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("nameForHalf", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("isDimentionless", FieldDefinition.Type.Boolean))
            .addField(new FieldDefinition("shortName", FieldDefinition.Type.Varchar)));

        aMap.put("photo", buildDefaultObjectTable("photo")
            .addField(new FieldDefinition("url", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("copyright", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("likeCount", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("userLiked", FieldDefinition.Type.Boolean)));

        // photoUrl for steps is added by the version 4 script rather than here.
        aMap.put("step", buildDefaultObjectTable("step")
            .addField(new FieldDefinition("description", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("priority", FieldDefinition.Type.Integer)));

        // isFollowByCurrentUser is added by the version 3 script rather than here.
        aMap.put("user", buildDefaultObjectTable("user")
            .addField(new FieldDefinition("city", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("about", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("avatarUrl", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("sex", FieldDefinition.Type.Integer)));

        aMap.put("video", buildDefaultObjectTable("video")
            .addField(new FieldDefinition("description", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("url", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("posterUrl", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("length", FieldDefinition.Type.Integer)));

        aMap.put("groupingTag", buildDefaultObjectTable("groupingTag")
            .addField(new FieldDefinition("genetiveName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("shortName", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("priority", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("color", FieldDefinition.Type.Varchar)));

        aMap.put("comment", buildDefaultObjectTable("comment")
            .addField(new FieldDefinition("text", FieldDefinition.Type.Varchar))
            .addField(new FieldDefinition("parentId", FieldDefinition.Type.Integer)));

        // menu declares no columns beyond the default object table.
        aMap.put("menu", buildDefaultObjectTable("menu"));

        // This table starts from a bare TableDefinition, so only the listed columns are declared;
        // ingredientId is marked unique, and the priority column comes from the version 2 script.
        aMap.put("ingredientInRecipe", new TableDefinition("ingredientInRecipe")
            .addField(new FieldDefinition("recipeId", FieldDefinition.Type.Integer, true, false, true))
            .addField(new FieldDefinition("ingredientId", FieldDefinition.Type.Integer, false, false, true).setUnique(true))
            .addField(new FieldDefinition("measureId", FieldDefinition.Type.Integer, false, false, true))
            .addField(new FieldDefinition("portionsCount", FieldDefinition.Type.Integer, false, false, true))
            .addField(new FieldDefinition("quantity", FieldDefinition.Type.Real)));

        // Unlike ingredientInRecipe, ingredientId here takes the same flags as recipeId and has no
        // unique mark, and a status column is added; priority again comes from the version 2
        // script.
        aMap.put("ingredientInShoppingList", new TableDefinition("ingredientInShoppingList")
            .addField(new FieldDefinition("recipeId", FieldDefinition.Type.Integer, true, false, true))
            .addField(new FieldDefinition("ingredientId", FieldDefinition.Type.Integer, true, false, true))
            .addField(new FieldDefinition("measureId", FieldDefinition.Type.Integer, false, false, true))
            .addField(new FieldDefinition("portionsCount", FieldDefinition.Type.Integer, false, false, true))
            .addField(new FieldDefinition("quantity", FieldDefinition.Type.Real))
            .addField(new FieldDefinition("status", FieldDefinition.Type.Integer)));

        // Built from the default object table with only a status column added, unlike the two
        // shopping-list link tables around it.
        aMap.put("otherInShoppingList", buildDefaultObjectTable("otherInShoppingList")
            .addField(new FieldDefinition("status", FieldDefinition.Type.Integer)));

        aMap.put("recipeInShoppingList", new TableDefinition("recipeInShoppingList")
            .addField(new FieldDefinition("recipeId", FieldDefinition.Type.Integer, true, false, true))
            .addField(new FieldDefinition("portionsCount", FieldDefinition.Type.Integer, false, false, true)));

        // actionLog declares its own id column instead of using the default object table.
        aMap.put("actionLog", new TableDefinition("actionLog")
            .addField(new FieldDefinition("id", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("classId", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("action", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("date", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("completed", FieldDefinition.Type.Boolean))
            .addField(new FieldDefinition("linkId", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("linkClassId", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("actionLogType", FieldDefinition.Type.Integer))
            .addField(new FieldDefinition("linkType", FieldDefinition.Type.Integer)));

        // unmodifiableMap makes the table map read-only to every holder of the definition, and
        // aMap is a local that goes out of scope here, so no writable reference is kept.
        EDA_DB_DEFINITION.setTables(Collections.unmodifiableMap(aMap));
    }

    public int getEdaVersion() {
        return EDA_DB_VERSION;
    }

    public DatabaseDefinition getEdaDefinition() {
        return EDA_DB_DEFINITION;
    }

    /**
     * Builds migration SQL by entering the switch one past the stored version and falling through
     * every later case. For example, currentEdaVersion 3 selects case 4 and yields the step
     * photoUrl column, the fav_recipe table and the two ingredient columns, four statements in
     * order. A version of 6 or more reaches default and returns an empty list.
     */
    public List<String> getEdaUpdateScripts(int currentEdaVersion) {
        List<String> scripts = new ArrayList<String>();
        // Cases fall through so every later migration step is applied as well
        switch (currentEdaVersion + 1) {
        // Versions 0 and 1 both land here, so both get the priority columns first.
        case 1:case 2:
            ALog.d(TAG, "Upgrading DB from " + currentEdaVersion + " to 2");
            scripts.add("alter table ingredientInRecipe add column priority integer");
            scripts.add("alter table ingredientInShoppingList add column priority integer");
        case 3:
            scripts.add("alter table user add column isFollowByCurrentUser boolean");
        case 4:
            scripts.add("alter table step add column photoUrl varchar");
        case 5:
            // fav_recipe is created only through this migration, so any database below version 5
            // gains it by passing through here.
            scripts.add(getFavTableDefinition().buildCreateDDL());
        case 6:
            scripts.add("alter table ingredient add column measureId integer");
            // The column type is the string form of FieldDefinition.Type.Real appended into the
            // SQL, rather than a literal type name.
            scripts.add("alter table ingredient add column quantity " + FieldDefinition.Type.Real);
        default:
            break;
        }

        return scripts;
    }

    /**
     * Builds a table holding an _id integer column with all three flags set and a name varchar
     * column; it is static, so it needs no model instance.
     */
    public static TableDefinition buildDefaultObjectTableAuto(String tableName) {
        final TableDefinition t = new TableDefinition(tableName);
        t.addField(new FieldDefinition("_id", FieldDefinition.Type.Integer, true, true, true));
        t.addField(new FieldDefinition("name", FieldDefinition.Type.Varchar));
        return t;
    }

    /**
     * fav_recipe pairs the _id column from buildDefaultObjectTableAuto with a separate unique id
     * column, followed by the same columns the recipe table adds; this definition becomes DDL only
     * in the version 5 migration.
     */
    private TableDefinition getFavTableDefinition() {
        return buildDefaultObjectTableAuto("fav_recipe")
                .addField(new FieldDefinition("id", FieldDefinition.Type.Integer, false, false, true).setUnique(true))
                .addField(new FieldDefinition("urlName", FieldDefinition.Type.Varchar))
                .addField(new FieldDefinition("datePublished", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("note", FieldDefinition.Type.Varchar))
                .addField(new FieldDefinition("portionsCount", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("portionsMin", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("timeToCook", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("needToBePrepared", FieldDefinition.Type.Boolean))
                .addField(new FieldDefinition("cookedCount", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("recommendedCount", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("editorsChoice", FieldDefinition.Type.Boolean))
                .addField(new FieldDefinition("photoUrl", FieldDefinition.Type.Varchar))
                .addField(new FieldDefinition("siteUrl", FieldDefinition.Type.Varchar))
                .addField(new FieldDefinition("userLiked", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("commentCount", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("photoCount", FieldDefinition.Type.Integer))
                .addField(new FieldDefinition("portions", FieldDefinition.Type.Varchar));
    }
}
