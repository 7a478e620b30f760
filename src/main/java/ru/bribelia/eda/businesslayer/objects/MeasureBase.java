/*
 * Holds a unit of measure with its name forms and short label, loaded from a database cursor or
 * from JSON and written back as ContentValues for storage. Both loading paths fall back to
 * getShortName when the short name is empty, which turns a known measure id into a localized
 * string from the app's resources. The no-arg constructor sets classId to CLASS_ID 4, and
 * getClassId returns the same value.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.EdaApplication;

public class MeasureBase extends ObjectBase {

    private static final long serialVersionUID = 8571492901336184817L;

    /**
     * Name fields start as empty strings, so an object built without data still has non-null
     * names.
     */
    public String nameForFive = "";
    public String nameForHalf = "";
    public String nameForTwo = "";
    public String shortName = "";
    /**
     * Read and written under the same key, "isDimentionless", so renaming the field must keep that
     * key in all three places.
     */
    public boolean isDimentionless;
    public static final int CLASS_ID = 4;

    public MeasureBase() {
        super();
        classId = CLASS_ID;
    }

    /**
     * Columns are read only when the cursor handler reports data, otherwise every field keeps its
     * default. The id comes from the "measureId" column and replaces any id that super(cursor)
     * assigned.
     */
    public MeasureBase(final Cursor cursor) {
        super(cursor);
        CursorHandler ch = new CursorHandler(cursor);
        if (ch.existData) {
            id = ch.getLongField("measureId");
            isDimentionless = ch.getBooleanField("isDimentionless");
            nameForFive = ch.getStringField("nameForFive");
            nameForHalf = ch.getStringField("nameForHalf");
            nameForTwo = ch.getStringField("nameForTwo");
            shortName = ch.getStringField("shortName");
            // An empty stored short name is replaced by the resource label for the id. For
            // example, id 14 gives the gram caption, while an id outside 12..28 leaves it empty.
            if (shortName.length() == 0) {
                shortName = getShortName(id);
            }
        }
    }

    /**
     * Unlike the cursor constructor, this one does not read an id column, so the short-name
     * fallback uses whatever id the base JSON constructor produced.
     */
    public MeasureBase(JSONObject json) throws JSONException {
        super(json);
        isDimentionless = JsonHandler.getBooleanField(json, "isDimentionless");
        nameForFive = JsonHandler.getStringField(json, "nameForFive");
        nameForHalf = JsonHandler.getStringField(json, "nameForHalf");
        nameForTwo = JsonHandler.getStringField(json, "nameForTwo");
        shortName = JsonHandler.getStringField(json, "shortName");
        if (shortName.length() == 0) {
            shortName = getShortName(id);
        }
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * Adds this class's columns on top of the base values, using the same key names that both
     * constructors read back.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = super.toContentValues();
        contentValues.put("isDimentionless", isDimentionless);
        contentValues.put("nameForFive", nameForFive);
        contentValues.put("nameForHalf", nameForHalf);
        contentValues.put("nameForTwo", nameForTwo);
        contentValues.put("shortName", shortName);

        return contentValues;
    }

    /**
     * Maps measure ids 12 through 28 to string resources. Any other id returns an empty string
     * without touching the application context. The long id is cast to int before matching, so
     * 4294967310 (2^32 + 14) is also treated as 14.
     */
    public static String getShortName(final long id) {
        String shortName;
        int shortNameRes;
        switch ((int) id) {
            case  12:
                shortNameRes = R.string.caption_ingredient_banana;
                break;
            case  13:
                shortNameRes = R.string.caption_ingredient_head;
                break;
            case  14:
                shortNameRes = R.string.caption_ingredient_gram;
                break;
            case  15:
                shortNameRes = R.string.caption_ingredient_denticle;
                break;
            case  16:
                shortNameRes = R.string.caption_ingredient_kilogram;
                break;
            case  17:
                shortNameRes = R.string.caption_ingredient_morsel;
                break;
            case  18:
                shortNameRes = R.string.caption_ingredient_liter;
                break;
            case  19:
                shortNameRes = R.string.caption_ingredient_mililiter;
                break;
            case  20:
                shortNameRes = R.string.caption_ingredient_on_knife;
                break;
            case  21:
                shortNameRes = R.string.caption_ingredient_flavor;
                break;
            case  22:
                shortNameRes = R.string.caption_ingredient_bundle;
                break;
            case  23:
                shortNameRes = R.string.caption_ingredient_glass;
                break;
            case  24:
                shortNameRes = R.string.caption_ingredient_tablespoon;
                break;
            case  25:
                shortNameRes = R.string.caption_ingredient_teaspoon;
                break;
            case  26:
                shortNameRes = R.string.caption_ingredient_thing;
                break;
            case  27:
                shortNameRes = R.string.caption_ingredient_pinch;
                break;
            case  28:
                shortNameRes = R.string.caption_ingredient_stem;
                break;
            default:
                shortName = "";
                return shortName;
        }
        // Resolved through the registry's application context, so the text follows the device's
        // current locale.
        shortName = EdaApplication.getRegistry().getApplicationContext().getString(shortNameRes);
        return shortName;
    }
}
