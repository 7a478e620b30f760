/*
 * Describes a feed entry, built only from JSON. It reads a date and an integer type, then parses
 * nested photo, recipe and author objects, each only when its key is present, so absent keys leave
 * null fields.
 */
package ru.bribelia.eda.businesslayer.objects;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class FeedItem extends ObjectBase {

	private static final long serialVersionUID = -8486326644280478986L;

	/**
	 * Returned by getClassId below.
	 */
	public static final int CLASS_ID = -5;

    public Date date;
    public int type;
    public PhotoFlat photo;
    public RecipeFlat recipe;
    public UserFlat author;

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    public FeedItem(JSONObject o) throws JSONException {
        super(o);
        
        date = JsonHandler.getDateField(o, "date");
        type = JsonHandler.getIntField(o, "type");
        // With org.json, has() is also true for a JSON null value, and getJSONObject then throws
        // JSONException.
        if (o.has("photo")) {
            JSONObject objectJSON = o.getJSONObject("photo");
            this.photo = new PhotoFlat(objectJSON);
        }
        if (o.has("recipe")) {
            JSONObject objectJSON = o.getJSONObject("recipe");
            this.recipe = new RecipeFlat(objectJSON);
        }
        if (o.has("author")) {
            JSONObject objectJSON = o.getJSONObject("author");
            this.author = new UserFlat(objectJSON);
        }
    }
}
