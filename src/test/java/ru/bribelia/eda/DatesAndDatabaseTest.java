/*
 * Checks the rules the data layer depends on. IsoDateParser must write UTC in a fixed width,
 * whatever the default zone, and must accept a set of ISO forms while returning null for anything
 * else. The app-start database must contain every column of both table definitions, including
 * those added by upgrade steps, and must carry the combined version number. Reopening the database
 * must keep stored rows.
 */
package ru.bribelia.eda;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.datalayer.FieldDefinition;
import ru.bribelia.android.global.datalayer.TableDefinition;
import ru.bribelia.android.global.util.IsoDateParser;
import ru.bribelia.eda.datalayer.EdaOfflineDataAccessor;
import ru.bribelia.eda.datalayer.EdaOfflineDataDBModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the data layer rests on: ISO dates (JSON, action log) and the offline database made at app start. */
@RunWith(RobolectricTestRunner.class)
public class DatesAndDatabaseTest {

    private static final Date MARCH_1 = new Date(1425200400000L); // 2015-03-01 09:00:00 UTC

    @Test
    public void isoDatesRoundTripInFixedWidthUtc() {
        TimeZone zone = TimeZone.getDefault();
        // Setting a non-UTC default zone shows that the output does not depend on it. The finally
        // block restores the zone so other tests see the original one.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            assertEquals("2015-03-01T09:00:00Z", IsoDateParser.getIsoDate(MARCH_1));
            assertEquals(MARCH_1, IsoDateParser.parse(IsoDateParser.getIsoDate(MARCH_1)));
            // The action log compares these strings in SQL: same width, text order = time order.
            String early = IsoDateParser.getIsoDate(new Date(1420427045000L));
            String late = IsoDateParser.getIsoDate(new Date(1448060400000L));
            assertEquals(early.length(), late.length());
            assertTrue(early.compareTo(late) < 0);
            // A null date gives a null string rather than an exception.
            assertNull(IsoDateParser.getIsoDate(null));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void parsesTheIsoFormsAndZonesAndRefusesTheRest() {
        // Every string here is the same instant. Explicit offsets are subtracted: 12:00 at +03:00
        // and 04:30 at -04:30 are both 09:00 UTC. A missing zone is read as UTC, and seconds and
        // milliseconds may be left out.
        for (String same : new String[]{"2015-03-01T09:00:00Z", "2015-03-01T09:00:00", "2015-03-01 09:00:00",
                "2015-03-01T09:00:00.000Z", "2015-03-01T12:00:00+03:00", "2015-03-01T12:00:00+0300",
                "2015-03-01T12:00:00+03", "2015-03-01T04:30:00-04:30", "2015-03-01T09:00Z"}) {
            assertEquals(same, MARCH_1, IsoDateParser.parse(same));
        }
        // A one-digit fraction ".5" is read as 500 ms.
        assertEquals(new Date(MARCH_1.getTime() + 500), IsoDateParser.parse("2015-03-01T09:00:00.5Z"));
        // A bare date is midnight UTC, which is 9 hours before 09:00 on the same day.
        assertEquals(new Date(MARCH_1.getTime() - 9 * 3600000L), IsoDateParser.parse("2015-03-01"));
        for (String bad : new String[]{null, "", "garbage", "01.03.2015", "2015-3-1", "2015-02-30T00:00:00Z",
                "2015-13-01T00:00:00Z", "2015-03-01T25:00:00Z", "2015-03-01T09:00:00 UTC"}) {
            // Bad input makes parse return null rather than throw. That covers null, empty and
            // non-ISO text, unpadded fields, impossible days, months and hours, and a trailing
            // zone name.
            assertNull(bad, IsoDateParser.parse(bad));
        }
    }

    @Test
    public void appStartCreatesEveryTableOfBothModelsAndKeepsThemOnRestart() {
        // The database is the one the application created at start-up.
        SQLiteDatabase db = GlobalApplication.getOfflineDataAccessor().getDatabase();
        EdaOfflineDataDBModel model = new EdaOfflineDataDBModel();
        // The global tables go in first and the Eda tables are added after them, so any Eda table
        // with the same name replaces the global entry.
        Map<String, TableDefinition> tables = new LinkedHashMap<>(model.getGlobalDefinition().getTables());
        tables.putAll(model.getEdaDefinition().getTables());
        for (TableDefinition table : tables.values()) {
            Set<String> columns = columns(db, table.name);
            for (FieldDefinition field : table.fields) {
                // The assertion message names the missing column as table.column.
                assertTrue(table.name + "." + field.name, columns.contains(field.name));
            }
        }
        // The model's upgrade steps run on a fresh database too (0 → 6).
        assertTrue(columns(db, "ingredientInRecipe").contains("priority"));
        assertTrue(columns(db, "user").contains("isFollowByCurrentUser"));
        assertTrue(columns(db, "ingredient").contains("quantity"));
        assertTrue(columns(db, "fav_recipe").contains("datePublished"));
        // The stored version must equal the model's global version times 10002 plus its Eda
        // version.
        assertEquals(model.getGlobalVersion() * 10002 + model.getEdaVersion(), db.getVersion());

        // The next process start opens the same file and keeps what is stored.
        db.execSQL("insert into recipeInShoppingList (recipeId, portionsCount) values (?, ?)", new Object[]{7, 4});
        // A new accessor opens the same database file. The row inserted above must still be there,
        // which shows that opening does not rebuild the tables.
        db = new EdaOfflineDataAccessor((GlobalApplication) RuntimeEnvironment.getApplication()).getDatabase();
        Cursor c = db.rawQuery("select portionsCount from recipeInShoppingList where recipeId = ?", new String[]{"7"});
        assertTrue(c.moveToFirst());
        assertEquals(4, c.getInt(0));
        c.close();
        db.close();
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("pragma table_info(\"" + table + "\")", null);
        Set<String> columns = new HashSet<>();
        while (c.moveToNext()) {
            columns.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        // An unknown table gives no rows, so an empty set fails the test with the table's name.
        assertTrue("table " + table, !columns.isEmpty());
        return columns;
    }
}
