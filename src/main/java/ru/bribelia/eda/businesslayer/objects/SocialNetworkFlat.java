/*
 * Builds a social network entry from JSON only, with no fields or behaviour beyond those inherited
 * from SocialNetworkBase.
 */
package ru.bribelia.eda.businesslayer.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkFlat extends SocialNetworkBase {
	private static final long serialVersionUID = -6185919036420334972L;

	public SocialNetworkFlat(JSONObject socialNetwork) throws JSONException {
		super(socialNetwork);
	}

}
