/*
 * Builds a comment from JSON and, when an "author" key exists, parses that nested object into a
 * UserFlat; otherwise author stays null.
 */
package ru.bribelia.eda.businesslayer.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFull extends CommentBase {
	
	private static final long serialVersionUID = -5929558174238761063L;

	public UserFlat author;
    
    public CommentFull(JSONObject o) throws JSONException {
		super(o);
        if (o.has("author")) {
            JSONObject objectJSON = o.getJSONObject("author");
            this.author = new UserFlat(objectJSON);
        }
	}
}
