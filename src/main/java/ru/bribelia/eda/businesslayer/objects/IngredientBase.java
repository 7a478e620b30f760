/*
 * Holds the ingredient fields shared by IngredientFlat and IngredientFull. They are read from a
 * cursor row or a JSON object after ObjectBase reads its own part, and written back by
 * toContentValues. There is no no-arg constructor, so each subclass must pass a cursor or a JSON
 * object up.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class IngredientBase extends ObjectBase {

	private static final long serialVersionUID = -5336805095654220920L;

    /**
     * Returned by getClassId; unlike InstrumentBase, no constructor here assigns it to classId.
     */
    public static final int CLASS_ID = 3;

	/**
	 * String fields start as "" so an empty cursor row leaves non-null values.
	 */
	public String announce  = "";

	public String instrumentalName  = "";

	public String urlName  = "";

    public String groupingTagShortName  = "";


    @Override
    public int getClassId() {
        return CLASS_ID;
    }


	public IngredientBase(Cursor c) {
		super(c);
        CursorHandler ch = new CursorHandler(c);
        // Stops after ObjectBase's part when the row has no data, keeping the "" defaults.
        if (ch.existData == false) {
            return;
        }
        announce = ch.getStringField("announce");
        instrumentalName = ch.getStringField("instrumentalName");
        urlName = ch.getStringField("urlName");
        groupingTagShortName = ch.getStringField("groupingTagShortName");
	}


	public IngredientBase(JSONObject o) throws JSONException {
		super(o);
		announce = JsonHandler.getStringField(o, "announce");
		instrumentalName = JsonHandler.getStringField(o, "instrumentalName");
		urlName = JsonHandler.getStringField(o, "urlName");
        groupingTagShortName = JsonHandler.getStringField(o, "groupingTagShortName");
	}

    /**
     * Writes the same four columns the cursor constructor reads, on top of the base columns.
     */
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
		cv.put("announce", announce);
		cv.put("instrumentalName", instrumentalName);
		cv.put("urlName", urlName);
        cv.put("groupingTagShortName", groupingTagShortName);
		return cv;
    }

}
