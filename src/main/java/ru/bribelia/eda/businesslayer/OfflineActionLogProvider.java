/*
 * Keeps a local SQLite log of pending object and link changes and turns it into the JSON sent for
 * synchronization. Callers record changes through addObject or addLink, which fill an
 * ActionLogObject or ActionLogLink and insert its ContentValues into the actionLog table. Each row
 * carries an actionLogType that getObjects and getLinks filter on, together with completed = 0.
 * getSynchronizationJson packs both pending lists with the registry's last sync date.
 * setSynchronized then flags rows dated before a given moment as completed, so later reads skip
 * them.
 */
package ru.bribelia.eda.businesslayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.OfflineDataAccessor;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.util.IsoDateParser;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;

public class OfflineActionLogProvider {

    public static final String TAG = "businesslayer.OfflineActionLogProvider";

    /**
     * Shared instance, volatile so that a thread which reads it as non-null in getInstance also
     * sees the fully built provider.
     */
    private static volatile OfflineActionLogProvider sInstance = null;

    private final OfflineDataAccessor mAccessor;

    /**
     * Used as the target of inserts and of the completed update; the two select statements name
     * the same table directly.
     */
    private final String mTableName = "actionLog";

    /**
     * Pending object entries are rows tagged with the OBJECT log type whose completed flag is
     * still 0, the flag that setSynchronized sets to 1.
     */
    private static final String SQL_GET_OBJECTS = "select * from actionLog where " +
        "actionLogType = " + CommonConstants.ActionLogType.OBJECT.getValue() + " and completed = 0";

    private static final String SQL_GET_LINKS = "select * from actionLog where " +
        "actionLogType = " + CommonConstants.ActionLogType.LINK.getValue() + " and completed = 0";

    /**
     * Double-checked lazy creation: the unlocked read skips locking once the instance exists. The
     * second read inside the lock stops two threads that both saw null from each building a
     * provider.
     */
    public static OfflineActionLogProvider getInstance() {
        OfflineActionLogProvider localInstance = sInstance;
        if (localInstance == null) {
            synchronized (OfflineActionLogProvider.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    sInstance = localInstance = new OfflineActionLogProvider();
                }
            }
        }
        return localInstance;
    }

    /**
     * Holds the fields shared by both kinds of log entry; the subclasses add the ids and the
     * actionLogType tag that decides which select returns the row.
     */
    public static class ActionLogItem {

        /** @see CommonConstants.ActionType */
        public CommonConstants.ActionType action;

        public Date date;

        public boolean completed;

        public ActionLogItem() {}

        /**
         * Fills the fields from the cursor's current row only when the CursorHandler reports
         * existData; otherwise action and date stay null and completed stays false. The stored
         * integer is turned back into an enum with ActionType.valueOf.
         */
        public ActionLogItem(Cursor cursor) {
            CursorHandler cursorHandler = new CursorHandler(cursor);
            if (cursorHandler.existData) {
                action = CommonConstants.ActionType.valueOf(cursorHandler.getIntField("action"));
                date = cursorHandler.getIsoDateField("date");
                completed = cursorHandler.getBooleanField("completed");
            }
        }

        /**
         * Stores the action as its integer value and the date as an ISO string. action must be set
         * first, since a null action makes action.getValue() throw NullPointerException.
         */
        public ContentValues toContentValues() {

            ContentValues contentValues = new ContentValues();
            contentValues.put("action", action.getValue());
            contentValues.put("date", IsoDateParser.getIsoDate(date));
            contentValues.put("completed", completed);

            return contentValues;
        }

        /**
         * Uses the same keys and encodings as toContentValues; a JSONException is rethrown
         * unchecked, so callers need not declare it.
         */
        public JSONObject toJsonObject() {

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("action", action.getValue());
                jsonObject.put("date", IsoDateParser.getIsoDate(date));
                jsonObject.put("completed", completed);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return jsonObject;
        }
    }

    /**
     * Log entry for one object, identified by id and classId.
     */
    public static class ActionLogObject extends ActionLogItem {

        public long id;
        public int classId;

        public ActionLogObject() {}

        /**
         * The base constructor reads the shared columns, then a second CursorHandler over the same
         * row adds id and classId.
         */
        public ActionLogObject(Cursor cursor) {
            super(cursor);
            CursorHandler cursorHandler = new CursorHandler(cursor);
            if (cursorHandler.existData) {
                id = cursorHandler.getLongField("id");
                classId = cursorHandler.getIntField("classId");
            }
        }

        /**
         * Always writes the OBJECT log type, so the row is picked up by getObjects and never by
         * getLinks.
         */
        @Override
        public ContentValues toContentValues() {

            ContentValues contentValues = super.toContentValues();
            contentValues.put("id", id);
            contentValues.put("classId", classId);
            contentValues.put("actionLogType", CommonConstants.ActionLogType.OBJECT.getValue());

            return contentValues;
        }

        @Override
        public JSONObject toJsonObject() {

            JSONObject jsonObject = super.toJsonObject();

            try {
                jsonObject.put("id", id);
                jsonObject.put("classId", classId);
                jsonObject.put("actionLogType", CommonConstants.ActionLogType.OBJECT.getValue());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return jsonObject;
        }
    }

    /**
     * Log entry for a typed link from the object (classId, id) to the object (linkClassId,
     * linkId).
     */
    public static class ActionLogLink extends ActionLogItem {

        public long id;
        public int classId;
        public long linkId;
        public int linkClassId;

        /** @see CommonConstants.LinkType */
        public CommonConstants.LinkType linkType;

        public ActionLogLink() {}

        public ActionLogLink(Cursor cursor) {
            super(cursor);
            CursorHandler cursorHandler = new CursorHandler(cursor);
            if (cursorHandler.existData) {
                id = cursorHandler.getLongField("id");
                classId = cursorHandler.getIntField("classId");
                linkId = cursorHandler.getLongField("linkId");
                linkClassId = cursorHandler.getIntField("linkClassId");
                linkType = CommonConstants.LinkType.valueOf(cursorHandler.getIntField("linkType"));
            }
        }

        /**
         * Writes the LINK log type so that getLinks finds the row. linkType must be set, because
         * linkType.getValue() throws NullPointerException on null.
         */
        @Override
        public ContentValues toContentValues() {

            ContentValues contentValues = super.toContentValues();
            contentValues.put("id", id);
            contentValues.put("classId", classId);
            contentValues.put("linkId", linkId);
            contentValues.put("linkClassId", linkClassId);
            contentValues.put("linkType", linkType.getValue());
            contentValues.put("actionLogType", CommonConstants.ActionLogType.LINK.getValue());

            return contentValues;
        }

        @Override
        public JSONObject toJsonObject() {

            JSONObject jsonObject = super.toJsonObject();

            try {
                jsonObject.put("id", id);
                jsonObject.put("classId", classId);
                jsonObject.put("linkId", linkId);
                jsonObject.put("linkClassId", linkClassId);
                jsonObject.put("linkType", linkType.getValue());
                jsonObject.put("actionLogType", CommonConstants.ActionLogType.LINK.getValue());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return jsonObject;
        }
    }

    /**
     * Takes the application's offline data accessor once; every query and write of this provider
     * goes through its database.
     */
    public OfflineActionLogProvider(){
        mAccessor = EdaApplication.getOfflineDataAccessor();
    }

    public String getTableName() {
        return mTableName;
    }

    public OfflineDataAccessor getAccessor() {
        return mAccessor;
    }

    /**
     * Inserts with CONFLICT_IGNORE, so a row that breaks a table constraint is skipped without an
     * exception. Nothing reports the skip, since the insert result is dropped.
     */
    public void addObject(ActionLogObject actionLogObject) {
        SQLiteDatabase db = getAccessor().getDatabase();
        db.insertWithOnConflict(
            getTableName(),
            null,
            actionLogObject.toContentValues(),
            SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Builds a pending entry stamped with the current time, so getObjects includes it until
     * setSynchronized is called with a later date.
     */
    public void addObject(ObjectBase object, CommonConstants.ActionType action) {
        ActionLogObject actionLogObject = new ActionLogObject();
        actionLogObject.id = object.id;
        actionLogObject.classId = object.getClassId();
        actionLogObject.action = action;
        actionLogObject.completed = false;
        actionLogObject.date = new Date();
        addObject(actionLogObject);
    }

    /**
     * Wraps the class id and id in a new ObjectBase, so the entry is filled by the same path as
     * for a full object.
     */
    public void addObject(int classId, long id, CommonConstants.ActionType action) {
        addObject(new ObjectBase(classId, id), action);
    }

    /**
     * Reads classId and id straight from both objects; object1 becomes the linking side and
     * object2 the linked side.
     */
    public void addLink(ObjectBase object1, ObjectBase object2, CommonConstants.LinkType linkType, CommonConstants.ActionType action) {
        addLink(object1.classId, object1.id, object2.classId, object2.id, linkType, action);
    }

    /**
     * Handles conflicts the same way as addObject(ActionLogObject): a conflicting row is skipped
     * and the outcome is not returned.
     */
    public void addLink(ActionLogLink actionLogLink) {
        SQLiteDatabase db = getAccessor().getDatabase();
        db.insertWithOnConflict(
            getTableName(),
            null,
            actionLogLink.toContentValues(),
            SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Fills a link entry marked not completed and dated now, then inserts it.
     */
    public void addLink(
        int classId,
        long id,
        int linkClassId,
        long linkId,
        CommonConstants.LinkType linkType,
        CommonConstants.ActionType action) {
        ActionLogLink actionLogLink = new ActionLogLink();
        actionLogLink.id = id;
        actionLogLink.classId = classId;
        actionLogLink.linkId = linkId;
        actionLogLink.linkClassId = linkClassId;
        actionLogLink.linkType = linkType;
        actionLogLink.action = action;
        actionLogLink.date = new Date();
        actionLogLink.completed = false;
        addLink(actionLogLink);
    }

    /**
     * Reads every pending object entry into a list; an empty table gives an empty list. The cursor
     * is closed in finally, so it is released even if building an entry throws.
     */
    public List<ActionLogObject> getObjects() {

        SQLiteDatabase db = mAccessor.getDatabase();
        Cursor c = db.rawQuery(SQL_GET_OBJECTS, null);
        List<ActionLogObject> list = new ArrayList<ActionLogObject>();
        try {
            while (c.moveToNext()) {
                list.add(new ActionLogObject(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Converts the pending object entries, in query order, into a JSON array of their toJsonObject
     * forms.
     */
    public JSONArray getObjectsJsonArray() {
        List<ActionLogObject> list = getObjects();
        JSONArray jsonArray = new JSONArray();
        for (ActionLogObject actionLogObject: list) {
            jsonArray.put(actionLogObject.toJsonObject());
        }
        return jsonArray;
    }

    /**
     * Works like getObjects, but reads link entries and builds ActionLogLink items.
     */
    public List<ActionLogLink> getLinks() {

        SQLiteDatabase db = mAccessor.getDatabase();
        Cursor c = db.rawQuery(SQL_GET_LINKS, null);
        List<ActionLogLink> list = new ArrayList<ActionLogLink>();
        try {
            while (c.moveToNext()) {
                list.add(new ActionLogLink(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public JSONArray getLinksJsonArray() {
        List<ActionLogLink> list = getLinks();
        JSONArray jsonArray = new JSONArray();
        for (ActionLogLink actionLogLink: list) {
            jsonArray.put(actionLogLink.toJsonObject());
        }
        return jsonArray;
    }

    /**
     * Produces one JSON string of the form {"lastSyncDate": ISO date from the registry, "objects":
     * [pending object entries], "objectLinks": [pending link entries]}. With nothing pending, both
     * arrays are empty. A JSONException is rethrown unchecked.
     */
    public String getSynchronizationJson() {

        JSONObject j = new JSONObject();
        try {
            j.put("lastSyncDate", IsoDateParser.getIsoDate(((EdaRegistry) EdaApplication.getRegistry()).getLastSyncDate()));
            j.put("objects", getObjectsJsonArray());
            j.put("objectLinks", getLinksJsonArray());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return j.toString();
    }

    // marks entries older than toDate as completed
    public int setSynchronized(Date toDate) {

        // Applies to object and link rows alike, since the condition tests only the date. Rows
        // that are already completed also match and are counted in the returned number of updated
        // rows.
        SQLiteDatabase db = mAccessor.getDatabase();

        ContentValues cv = new ContentValues();
        cv.put("completed", 1);

        // The condition is built as the text date < "ISO form of toDate", so rows are compared by
        // their stored date strings written into the SQL rather than through a bound argument.
        return db.update(
            getTableName(),
            cv,
            String.format("%s < \"%s\"", "date", IsoDateParser.getIsoDate(toDate)),
            null);
    }

    /**
     * Throws IllegalStateException for a closed cursor and returns quietly for an open one.
     */
    protected void checkCursorOrThrow(Cursor cursor) {
        if (cursor.isClosed()) {
            throw new IllegalStateException("Cursor must be open.");
        }
    }
}
