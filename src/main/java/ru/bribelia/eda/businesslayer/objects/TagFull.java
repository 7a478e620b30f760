/*
 * Builds a tag from JSON and, when a parentTag object is present, nests it as a TagFlat.
 */
package ru.bribelia.eda.businesslayer.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TagFull extends TagBase {
	private static final long serialVersionUID = -1645578309614589094L;

	public TagFlat parentTag;
	
	public TagFull(JSONObject tag_full) throws JSONException {
		super(tag_full);

		// Without the key, parentTag stays null.
		if (tag_full.has("parentTag")){
			JSONObject o = tag_full.getJSONObject("parentTag");
			parentTag = new TagFlat(o);
		}
	}
}
