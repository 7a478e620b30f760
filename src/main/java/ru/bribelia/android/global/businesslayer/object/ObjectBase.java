/*
 * Base entity with a numeric class id, a numeric id and a name. It can be built from JSON or from
 * a database cursor, and written back to JSON, to ContentValues or to a reflective debug string.
 * getClassId() throws in this class, so any subclass constructed with classId 0 must override it.
 */
package ru.bribelia.android.global.businesslayer.object;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

/**
 * базовый класс для объектов, представляющих собой какую-либо сущность
 * 
 */

public class ObjectBase implements Serializable {
	private static final long serialVersionUID = -7487238806076497192L;
	public static final String EMPTY_STRING = "";
	public int classId;
	public long id;
	public String name = EMPTY_STRING;

	public ObjectBase() {
		super();
	}

	public ObjectBase(int classId, long id) {
		super();
		// A classId of 0 falls back to getClassId(); in this base class that call throws
		// UnsupportedOperationException.
		this.classId = (classId == 0 ? this.getClassId() : classId);
		this.id = id;
	}

	public ObjectBase(JSONObject item) throws JSONException {
		this(JsonHandler.getIntField(item, "classId"), JsonHandler.getLongField(item, "id"));
		this.name = JsonHandler.getStringField(item, "name");
	}

	public ObjectBase(Cursor cursor) {
		this();
		CursorHandler ch = new CursorHandler(cursor);
		// With no row data, all three fields keep their defaults: classId 0, id 0 and an empty
		// name.
		if (ch.existData) {
			this.classId = ch.getIntField("classId");
			this.id = ch.getLongField("id");
			this.name = ch.getStringField("name");
		}
	}

	public int getClassId() {
		throw new UnsupportedOperationException("This class ("+this.getClass().getCanonicalName()+") have no getClassId() implementation.");
	}
	
	public String toJSONString() {
		return toJSONString(false);
	}

	public String toJSONString(boolean allowEmptyFields) {
		// Returns null when serialization throws JSONException.
		String json = null;
		try {
			json = toJSONObject(allowEmptyFields).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
		
	public JSONObject toJSONObject(boolean allowEmptyFields) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("classId", classId);
		// Unless allowEmptyFields is set, id is written only when positive and name only when
		// non-empty, while classId is always written; for example, classId 5, id 0 and name ""
		// give {"classId":5}.
		if (allowEmptyFields || id > 0) {
			json.put("id", id);
		}
		if (allowEmptyFields || name.length() > 0) {
			json.put("name", name);
		}
		return json;
	}

	public ContentValues toContentValues() {
		// Holds only id and name; classId is not put into the row.
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		return values;
	}

    @Override
    public String toString() {
    	String str = "";
    	Class<?> cl = this.getClass();
    	Field fieldlist[] = cl.getFields();
    	str = cl.getSimpleName() + "@" + hashCode() + "[";
    	try {
	    	// Lists every public field, including inherited ones, and ends each entry with a
	    	// comma, as in name='a', before the closing bracket. Any reflection exception stops
	    	// the loop, and the partly built text is still returned.
	    	for (Field fld : fieldlist) {
	    		str += fld.getName() + "=";
	    		if (fld.getType().getSimpleName().contentEquals("String")) {
	    			str += "'"+(String)fld.get(this)+"',";
	    		} else {
	    			str += fld.get(this)+",";
	    		}
	    	}
    	} catch(Exception e) {}
    	str += "]";

		return str;
    }
}
