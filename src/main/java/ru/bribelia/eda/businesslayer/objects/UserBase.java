/*
 * Models a user profile (about text, city, avatar URL, sex and whether the current user follows
 * them) that can be loaded from a cursor or JSON and saved as ContentValues. Sex is held as an
 * integer in both sources and converted with Sex.valueOf on load and getValue on save.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;
import ru.bribelia.eda.CommonConstants.Sex;

public class UserBase extends ObjectBase {
	private static final long serialVersionUID = 2478147557984132627L;
	/**
	 * Returned by getClassId and assigned to classId by the no-argument constructor.
	 */
	public static final int CLASS_ID = -2;
	
	public UserBase(){
		super();
		
		classId = CLASS_ID;
	}
	
	public String about = "";
	public String city = "";
	public String avatarUrl = "";
	/**
	 * Null after the no-argument constructor or a cursor without data; toContentValues substitutes
	 * Sex.UNDEFINED in that case.
	 */
	public Sex sex;
	public boolean isFollowByCurrentUser;
		
	public UserBase(Cursor cursor) {
		super(cursor);
		
		CursorHandler ch = new CursorHandler(cursor);
		if (ch.existData){
			about = ch.getStringField("about");	
			city = ch.getStringField("city");
			avatarUrl = ch.getStringField("avatarUrl");
			sex = Sex.valueOf(ch.getIntField("sex"));
			isFollowByCurrentUser = ch.getBooleanField("isFollowByCurrentUser");
		} 
	}
	
	public UserBase(JSONObject item) throws JSONException {
		super(item);
		this.about = JsonHandler.getStringField(item, "about");
		this.city = JsonHandler.getStringField(item, "city");
		this.avatarUrl = JsonHandler.getStringField(item, "avatarUrl");
		this.sex = Sex.valueOf(JsonHandler.getIntField(item, "sex"));
		this.isFollowByCurrentUser = JsonHandler.getBooleanField(item, "isFollowByCurrentUser");
	}
	
	@Override
	public int getClassId() {
		return CLASS_ID;
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		
		cv.put("about", about);
		cv.put("city", city);
		cv.put("avatarUrl", avatarUrl);
		
		// Writing UNDEFINED instead of dereferencing null keeps toContentValues from throwing for
		// a user whose sex was never set.
		cv.put("sex", (sex == null ? Sex.UNDEFINED : sex).getValue());
		cv.put("isFollowByCurrentUser", isFollowByCurrentUser);
		
		return cv;
	}
}
