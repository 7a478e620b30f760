/*
 * Models a comment and moves its fields between three forms: fresh objects, a database cursor row,
 * and a JSON object. The cursor and JSON constructors first let ObjectBase read its own fields,
 * then read the comment columns by name. toContentValues goes the other way, extending the base
 * ContentValues with the comment columns. CommentFlat and CommentFull build on these constructors.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class CommentBase extends ObjectBase {

	private static final long serialVersionUID = -8358076756233990091L;

	/**
	 * getClassId returns this constant; the no-arg constructor also stores it in the inherited
	 * classId field.
	 */
	public static final int CLASS_ID = -3;

	public Date datePublished;

	public String commentId;

	public String parentId;

	public String text = "";

	public boolean userComplained;

	public boolean userLiked;

	public int likeCount;

	public boolean isDeletable;


    /**
     * The other constructors that set fields start here or in ObjectBase, so classId is assigned
     * explicitly only on this path.
     */
    public CommentBase() {
        classId = CLASS_ID;
    }

    public CommentBase(String commentId) {
        this();
        this.commentId = commentId;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * When CursorHandler reports no data, the object keeps its defaults: text "", false flags,
     * zero likeCount and null references.
     */
    public CommentBase(Cursor c) {
        super(c);
        CursorHandler ch = new CursorHandler(c);
        if (ch.existData == false) {
            return;
        }
        // commentId comes from the column named "id", both here and in the JSON constructor.
        commentId = ch.getStringField("id");
        // Read as a unix date, the counterpart of toContentValues storing datePublished.getTime().
        datePublished = ch.getUnixDateField("datePublished");
        parentId = ch.getStringField("parentId");
        text = ch.getStringField("text");
        userComplained = ch.getBooleanField("userComplained");
        userLiked = ch.getBooleanField("userLiked");
        likeCount = ch.getIntField("likeCount");
        isDeletable = ch.getBooleanField("isDeletable");
    }

    /**
     * Reads the same keys as the cursor constructor. Which missing keys throw JSONException
     * depends on JsonHandler.
     */
    public CommentBase(JSONObject o) throws JSONException {
        super(o);
        commentId = JsonHandler.getStringField(o, "id");
        datePublished = JsonHandler.getDateField(o, "datePublished");
        parentId = JsonHandler.getStringField(o, "parentId");
        text = JsonHandler.getStringField(o, "text");
        userComplained = JsonHandler.getBooleanField(o, "userComplained");
        userLiked = JsonHandler.getBooleanField(o, "userLiked");
        likeCount = JsonHandler.getIntField(o, "likeCount");
        isDeletable = JsonHandler.getBooleanField(o, "isDeletable");
    }


    @Override
    public ContentValues toContentValues() {
        // Base columns come first; the comment columns below are added to the same ContentValues.
        ContentValues cv = super.toContentValues();

        // Stores null when datePublished is null, e.g. for objects built with the
        // commentId constructor or from an empty cursor.
        cv.put("datePublished", datePublished == null ? null : datePublished.getTime());
        cv.put("parentId", parentId);
        cv.put("text", text);
        cv.put("userComplained", userComplained);
        cv.put("userLiked", userLiked);
        cv.put("likeCount", likeCount);
        cv.put("isDeletable", isDeletable);

        return cv;
    }
}
