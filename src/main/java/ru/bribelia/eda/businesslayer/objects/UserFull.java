/*
 * Extends a user with follower, following, photo activity and recipe activity counts plus a list
 * of linked social networks. The JSON constructor fills all of these, while the cursor constructor
 * and toContentValues cover only the four counts, so socialNetworks is set only on objects parsed
 * from JSON.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class UserFull extends UserBase {
	private static final long serialVersionUID = 7927003450422947023L;
	
	public int followersCount;
	public int followingCount;
	public int photoActivityCount;
	public int recipeActivityCount;
	/**
	 * Null unless the JSON held a non-null socialNetworks array.
	 */
	public SocialNetworkFlat[] socialNetworks;
	
	public UserFull(JSONObject full) throws JSONException {
		super(full);

		this.followersCount = JsonHandler.getIntField(full, "followersCount");
		this.followingCount = JsonHandler.getIntField(full, "followingCount");
		this.photoActivityCount = JsonHandler.getIntField(full, "photoActivityCount");
		this.recipeActivityCount = JsonHandler.getIntField(full, "recipeActivityCount");
		
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// skips the array; an empty JSON array gives a zero-length array rather than null.
		if (!full.isNull("socialNetworks")){
			JSONArray values = full.getJSONArray("socialNetworks");
			socialNetworks = new SocialNetworkFlat[values.length()];
			for (int i = 0; i < values.length(); i++) {
				socialNetworks[i] = new SocialNetworkFlat(values.getJSONObject(i));					
			}
		}
	}
	
	public UserFull(Cursor cursor) {
		super(cursor);
		
		CursorHandler ch = new CursorHandler(cursor);
		if (ch.existData){
			followersCount = ch.getIntField("followersCount");
			followingCount = ch.getIntField("followingCount");
			photoActivityCount = ch.getIntField("photoActivityCount");
			recipeActivityCount = ch.getIntField("recipeActivityCount");
		} 
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		
		cv.put("followersCount", followersCount);
		cv.put("followingCount", followingCount);
		cv.put("photoActivityCount", photoActivityCount);
		cv.put("recipeActivityCount", recipeActivityCount);
		
		return cv;
	}

}
