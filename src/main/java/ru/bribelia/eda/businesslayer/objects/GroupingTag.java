package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

/**
 * Tag that also carries a color, stored as a packed ARGB int.
 */
public class GroupingTag extends TagBase {

	private static final long serialVersionUID = -8314424198311471278L;

	public int color;

    public GroupingTag(long id, String name, String shortName,
                       int priority, String color) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.priority = priority;
        // The hex value comes without '#', so it is prefixed here; Color.parseColor throws
        // IllegalArgumentException on a malformed string.
        this.color = Color.parseColor("#" + color);
    }

    public GroupingTag(JSONObject o) throws JSONException {
		super(o);
        color = Color.parseColor("#" + JsonHandler.getStringField(o, "color"));
	}

    public GroupingTag(Cursor c) {
        super(c);
        CursorHandler ch = new CursorHandler(c);
        if (ch.existData == false) {
            return;
        }
        // The cursor holds the packed ARGB int written by toContentValues.
        color = ch.getIntField("color");
    }

    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        // Writes the parsed int back, not the hex string; the cursor constructor reads it as an int.
        cv.put("color", color);
        return cv;
    }
}
