/*
 * Video type with no extra state: both constructors delegate to VideoBase and toContentValues
 * returns the parent's values unchanged.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFlat extends VideoBase {
	private static final long serialVersionUID = 6465683136110976977L;

	public VideoFlat(JSONObject item) throws JSONException {
		super(item);
	}

	public VideoFlat(Cursor cursor) {
		super(cursor);
	}
	
	@Override
	public ContentValues toContentValues() {
		return super.toContentValues();
	}
}
