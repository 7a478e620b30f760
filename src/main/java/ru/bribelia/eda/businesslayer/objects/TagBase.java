/*
 * Describes a tag with the fields genetiveName, shortName and priority, built empty, from a cursor
 * row or from JSON, and flattened to ContentValues under the same three column names the cursor
 * constructor reads.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class TagBase extends ObjectBase { 
	private static final long serialVersionUID = 6573453574447608547L;
	/**
	 * Returned by getClassId and assigned to classId only in the no-argument constructor.
	 */
	public static final int CLASS_ID = -1;
	public  String genetiveName = "", shortName = "";
	public int priority;

	public TagBase(){
		super();
		classId = CLASS_ID;
	}
	public TagBase(Cursor cursor){
		super(cursor);
		
		CursorHandler ch = new CursorHandler(cursor);
		// The cursor values are read only when the handler reports data; otherwise the
		// empty-string and zero defaults stay.
		if (ch.existData){
			genetiveName = ch.getStringField("genetiveName");
			priority = ch.getIntField("priority");
			shortName = ch.getStringField("shortName");
		}
	}
	public TagBase(JSONObject tag)throws JSONException{
		super(tag);
		this.genetiveName = JsonHandler.getStringField(tag, "genetiveName");
		this.priority = JsonHandler.getIntField(tag, "priority");
		this.shortName = JsonHandler.getStringField(tag, "shortName");
	}

	public int getClassId() {
		return CLASS_ID;
	}
	
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		
		cv.put("genetiveName", genetiveName);
		cv.put("priority", priority);
		cv.put("shortName", shortName);
		
		return cv;
	}
}
