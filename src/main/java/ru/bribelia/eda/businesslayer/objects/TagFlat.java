/*
 * Extends a tag with the name of its parent tag, read from a cursor column or JSON key that are
 * both called parentTagName. toContentValues is inherited from TagBase, so parentTagName is not
 * among the values it writes.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class TagFlat extends TagBase {
	private static final long serialVersionUID = -169875137097845297L;
	/**
	 * Stays empty when the cursor holds no data.
	 */
	public String parentTagName = "";
	
    public TagFlat(Cursor cursor) {
        super(cursor);
        CursorHandler ch = new CursorHandler(cursor);
        if (ch.existData) {
			parentTagName = ch.getStringField("parentTagName");
		}
    }
    
    public TagFlat(JSONObject tag_flat)throws JSONException {
        super(tag_flat);
        this.parentTagName = JsonHandler.getStringField(tag_flat, "parentTagName");
    }
    
}
