/*
 * Represents a video with description, poster URL, playback URL and length, loaded from a cursor
 * or JSON and saved as ContentValues. The no-argument and JSON constructors set classId to
 * CLASS_ID, while the cursor constructor does so only when the handler reports data.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class VideoBase extends ObjectBase {
	private static final long serialVersionUID = -2537985074690758024L;
	public static final int CLASS_ID = 13;

	public VideoBase() {
		classId = CLASS_ID;
	}

	public String description = "";
	public String posterUrl = "";
	public String url = "";
    public int length;
	private int recipeId;
	
	public VideoBase(Cursor cursor) {
		super(cursor);
		
		CursorHandler ch = new CursorHandler(cursor);
		if (ch.existData){
			// Assigned after super(cursor), so it overrides any classId the parent constructor
			// set; like the other fields it is skipped when the handler reports no data.
			classId = CLASS_ID;
			description = ch.getStringField("description");
			length = ch.getIntField("length");
			
			posterUrl = ch.getStringField("posterUrl");
			url = ch.getStringField("url");
		}
	}
	
	public VideoBase(JSONObject item) throws JSONException {
		super(item);
		// Set after super(item) for the same reason, so CLASS_ID is the final value.
		classId = CLASS_ID;
		this.description = JsonHandler.getStringField(item, "description");
		this.length = JsonHandler.getIntField(item, "length");
		this.posterUrl = JsonHandler.getStringField(item, "posterUrl");
		this.url = JsonHandler.getStringField(item, "url");
	}
	
	@Override
	public int getClassId() {
		return CLASS_ID;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		
		cv.put("description", description);
		cv.put("length", length);
		
		cv.put("posterUrl", posterUrl);
		cv.put("url", url);
		
		return cv;
	}
	
	public void setRecipeId(int recipeId) {
		this.recipeId = recipeId;
	}
}
