/*
 * Holds a user's link to a social network (network ID, display name and profile URL), filled
 * either from a database row through CursorHandler or from a JSON object through JsonHandler, and
 * written back as ContentValues for storage. The cursor path and toContentValues use the column
 * linkToUserProfile for the URL, while the JSON path reads the key userProfileUrl.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class SocialNetworkBase extends ObjectBase {
	private static final long serialVersionUID = -8734574574511591277L;
	public int networkID;
	/**
	 * Both strings start empty, and the cursor constructor keeps these defaults when the handler
	 * reports no data.
	 */
	public String userDisplayName = "", userProfileUrl = "";
	
	public SocialNetworkBase(Cursor cursor) {
		super(cursor);
		CursorHandler ch = new CursorHandler(cursor);
		if (ch.existData){
			networkID = ch.getIntField("networkID");
			userDisplayName = ch.getStringField("userDisplayName");
			userProfileUrl = ch.getStringField("linkToUserProfile");
		}
	}
	
	public SocialNetworkBase(JSONObject socialNetwork) throws JSONException {
		super();
		
		this.networkID = JsonHandler.getIntField(socialNetwork, "networkID");
		this.userDisplayName = JsonHandler.getStringField(socialNetwork, "userDisplayName");
		this.userProfileUrl = JsonHandler.getStringField(socialNetwork, "userProfileUrl");
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		
		cv.put("networkID", networkID);
		cv.put("userDisplayName",userDisplayName);
		cv.put("linkToUserProfile", userProfileUrl);
		
		return cv;
	}

}
