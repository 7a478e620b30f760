package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class PhotoBase extends ObjectBase {
    private static final long serialVersionUID = 1581071084055165966L;
    public String copyright = "";
    public int likeCount;
    public boolean userLiked;
    public static final int CLASS_ID = 5;
    public String url = "";
    public String siteUrl = "";

    /**
     * Unlike the loading constructors, this one sets classId explicitly. The other two leave
     * classId to whatever ObjectBase does.
     */
    public PhotoBase() {
        classId = CLASS_ID;
    }

    public PhotoBase(final Cursor cursor) {
        super(cursor);

        CursorHandler ch = new CursorHandler(cursor);
        // Fields are filled only when the cursor has data. An empty cursor leaves empty strings,
        // zero likes and userLiked false.
        if (ch.existData) {
            copyright = ch.getStringField("copyright");
            likeCount = ch.getIntField("likeCount");
            userLiked = ch.getBooleanField("userLiked");
            url = ch.getStringField("url");
            siteUrl = ch.getStringField("siteUrl");
        }
    }

    public PhotoBase(JSONObject json) throws JSONException {
        super(json);

        copyright = JsonHandler.getStringField(json, "copyright");
        likeCount = JsonHandler.getIntField(json, "likeCount");
        userLiked = JsonHandler.getBooleanField(json, "userLiked");
        url = JsonHandler.getStringField(json, "url");
        siteUrl = JsonHandler.getStringField(json, "siteUrl");
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = super.toContentValues();
        contentValues.put("copyright", copyright);
        contentValues.put("likeCount", likeCount);
        contentValues.put("userLiked", userLiked);
        contentValues.put("url", url);
        contentValues.put("siteUrl", siteUrl);
        return contentValues;
    }
}
