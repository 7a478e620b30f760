/*
 * Builds an instrument from JSON: the base class reads the shared fields, and a nested photo is
 * parsed only when a "photo" key exists, otherwise photo stays null.
 */
package ru.bribelia.eda.businesslayer.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentFull extends InstrumentBase {
    private static final long serialVersionUID = -5473669785093919758L;
    public PhotoFlat photo;

    public InstrumentFull(final JSONObject json) throws JSONException {
        super(json);
        JSONObject item;
        if (json.has("photo")) {
            item = json.getJSONObject("photo");
            photo = new PhotoFlat(item);
        }
    }
}
