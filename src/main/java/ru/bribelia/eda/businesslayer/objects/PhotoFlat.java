/*
 * Extends a photo with the author's id, name and avatar URL and a publication date, read after the
 * base photo fields from either a cursor row or JSON. There is no toContentValues override, so the
 * inherited one writes only the base photo columns and none of these author fields.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.database.Cursor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class PhotoFlat extends PhotoBase {
    private static final long serialVersionUID = -6432449209823258417L;
    public long authorId;
    public String authorAvatarUrl = "";
    public String authorName = "";
    public Date datePublished;

    public PhotoFlat(Cursor cursor) {
        super(cursor);

        CursorHandler ch = new CursorHandler(cursor);
        if (ch.existData) {
            authorId = ch.getLongField("authorId");
            authorAvatarUrl = ch.getStringField("authorAvatarUrl");
            authorName = ch.getStringField("authorName");
            // Cursor rows hold the date in Unix form, read through getUnixDateField, while the
            // JSON constructor uses getDateField instead.
            datePublished = ch.getUnixDateField("datePublished");
        }

    }

    public PhotoFlat(JSONObject json) throws JSONException {
        super(json);

        authorId = JsonHandler.getLongField(json, "authorId");
        authorAvatarUrl = JsonHandler.getStringField(json, "authorAvatarUrl");
        authorName = JsonHandler.getStringField(json, "authorName");
        datePublished = JsonHandler.getDateField(json, "datePublished");
    }
}
