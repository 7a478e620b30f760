/*
 * Step type that adds nothing to StepBase: its constructors pass JSON or a cursor straight up, and
 * toContentValues returns the parent's values unchanged.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class StepFlat extends StepBase {
	private static final long serialVersionUID = -2511506819981114434L;

	public StepFlat(JSONObject step) throws JSONException {
		super(step);
	}

	public StepFlat(Cursor cursor) {
		super(cursor);
	}

	@Override
	public ContentValues toContentValues() {
		return super.toContentValues();
	}

}
