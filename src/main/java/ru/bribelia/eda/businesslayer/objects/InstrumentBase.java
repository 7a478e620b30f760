/*
 * Holds the shared fields of a kitchen instrument: announce, description and URL name. They are
 * filled from nothing, a cursor row or a JSON object, and written back by toContentValues over
 * ObjectBase's columns.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class InstrumentBase extends ObjectBase {

	private static final long serialVersionUID = -8575250301761538099L;

	/**
	 * getClassId returns this value; only the no-arg constructor also stores it in classId.
	 */
	public static final int CLASS_ID = 10;

	public String announce = "";

	public String description = "";

	public String urlName = "";


    public InstrumentBase() {
        classId = CLASS_ID;
    }


	@Override
	public int getClassId() {
		return CLASS_ID;
	}

	public InstrumentBase(Cursor c) {
		super(c);
		CursorHandler ch = new CursorHandler(c);
		// An empty row leaves the three strings at "".
		if (ch.existData == false) {
			return;
		}
		announce = ch.getStringField("announce");
		description = ch.getStringField("description");
		urlName = ch.getStringField("urlName");
	}

	public InstrumentBase(JSONObject o) throws JSONException {
		super(o);
		announce = JsonHandler.getStringField(o, "announce");
		description = JsonHandler.getStringField(o, "description");
		urlName = JsonHandler.getStringField(o, "urlName");
	}

	/**
	 * Writes the three columns read by the cursor constructor.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		cv.put("announce", announce);
		cv.put("description", description);
		cv.put("urlName", urlName);
		return cv;
	}
}
