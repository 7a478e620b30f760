/*
 * Builds a photo from JSON whose author is a full UserFlat, parsed only when an "author" key is
 * present, otherwise author stays null.
 */
package ru.bribelia.eda.businesslayer.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFull extends PhotoBase {
    private static final long serialVersionUID = 1779455768955192623L;
    public UserFlat author;

    public PhotoFull(JSONObject json) throws JSONException {
        super(json);

        JSONObject item;
        if (json.has("author")) {
            item = json.getJSONObject("author");
            author = new UserFlat(item);
        }
    }
}
