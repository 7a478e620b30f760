/*
 * Adds author id, avatar URL and name to a comment, read from a cursor row or a JSON object after
 * CommentBase has read its fields. Storage uses the inherited CommentBase.toContentValues, which
 * has no author columns.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class CommentFlat extends CommentBase {

	private static final long serialVersionUID = -2584100873440683622L;

    public long authorId;

    public String authorAvatarUrl  = "";

    public String authorName  = "";


    /**
     * Goes through CommentBase(String), which also sets classId.
     */
    public CommentFlat(String commentFlatId) {
        super(commentFlatId);
    }
    
    public CommentFlat(Cursor c) {
        super(c);
        // Wraps the same cursor again; on an empty row the author fields keep 0 and "".
        CursorHandler ch = new CursorHandler(c);
        if (ch.existData == false) {
            return;
        }
        authorId = ch.getLongField("authorId");
        authorAvatarUrl = ch.getStringField("authorAvatarUrl");
        authorName = ch.getStringField("authorName");
    }

    public CommentFlat(JSONObject o) throws JSONException {
		super(o);
        authorId = JsonHandler.getLongField(o, "authorId");
        authorAvatarUrl = JsonHandler.getStringField(o, "authorAvatarUrl");
        authorName = JsonHandler.getStringField(o, "authorName");
    }
}
