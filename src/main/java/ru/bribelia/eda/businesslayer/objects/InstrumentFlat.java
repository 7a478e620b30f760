/*
 * Adds a photo URL to an instrument, read from a cursor row or JSON after InstrumentBase. Storage
 * goes through the inherited toContentValues, which has no photoUrl column.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class InstrumentFlat extends InstrumentBase {

	private static final long serialVersionUID = -2658473662277278763L;

	public String photoUrl  = "";


	public InstrumentFlat(Cursor c) {
		super(c);
		CursorHandler ch = new CursorHandler(c);
		// An empty row keeps photoUrl at "".
		if (ch.existData == false) {
			return;
		}
		photoUrl = ch.getStringField("photoUrl");
	}

    public InstrumentFlat(JSONObject o) throws JSONException {
		super(o);
		photoUrl = JsonHandler.getStringField(o, "photoUrl");
    }
}
