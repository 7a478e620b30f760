/*
 * Plain user type that passes empty, JSON and cursor construction straight to UserBase without
 * adding fields.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFlat extends UserBase {
	private static final long serialVersionUID = -1682544418053383469L;
	
	public UserFlat() {
		super();
	}
	
	public UserFlat(JSONObject basic) throws JSONException {
		super(basic);
	}
	
	public UserFlat(Cursor c) {
		super(c);
	}
}
