/*
 * Base for providers that keep objects of one SQLite table on the device and relate them through
 * the shared ObjectLink table. The constructor fixes the table name and prepares the query for new
 * negative local ids. Helpers insert and delete rows and turn cursor rows into objects through
 * each class's Cursor constructor. Link methods add, remove, count and follow ObjectLink rows
 * keyed by id, classId, linkId, linkClassId and linkType, and queries are handed to the shared
 * OfflineQueryExecutor.
 */
package ru.bribelia.android.global.businesslayer.provider.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Future;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.DataProvider;
import ru.bribelia.android.global.datalayer.OfflineDataAccessor;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.util.ALog;

public abstract class OfflineDataProvider<T extends ObjectBase> extends DataProvider {
	public static final String TAG = "offline.OfflineDataProvider";

	public static final int LINK_TYPE_NONE = 0;
	public static final int LINK_TYPE_DEFAULT = 1;
	public static final int LINK_TYPE_FAVOURITE = 2;

	public static final String SQL_PATTERN_LINK_INSERT =
		"INSERT INTO ObjectLink"
		+ " ("
		+ "id,"
		+ "classId," 
		+ "linkId," 
		+ "linkClassId,"
		+ "linkType"
		+ ")" 
		+ " values (?,?,?,?,?)";

	/**
	 * Arguments in order are the joined table, classId, linkId, linkClassId and linkType; values
	 * are formatted into the text rather than bound, and the join keeps rows of that table whose
	 * id is the link's source id.
	 */
	public static final String SQL_PATTERN_GET_LINKED =
		"select linked.* from ObjectLink as o "
		+ "inner join %s as linked on o.id = linked.id "
		+ "where o.classId = %s and o.linkId = %s and o.linkClassId = %s "
		+ "and o.linkType = %s";

	/**
	 * Local ids are negative and go downward, so the next one is derived from the table's lowest
	 * id.
	 */
	public static final String SQL_PATTERN_GET_NEW_LOCAL_ID = "SELECT MIN(id) FROM %1$s";

	/**
	 * Удаление прямых и обратных записей в таблице связей.
	 */
	public static final String SQL_PATTERN_MUTUAL_LINKS_DELETE =
		"DELETE FROM ObjectLink "
		+ "WHERE (id=%1$s AND classId=%2$s AND linkId=%3$s AND linkClassId=%4$s AND linkType=%5$s) "
			+ "OR "
			+ "(linkId=%1$s AND linkClassId=%2$s AND id=%3$s AND classId=%4$s AND linkType=%5$s)";
	
	private final String mTableName;
	private final String mSqlGetLastLocalId;
	private final OfflineDataAccessor mAccessor;

	protected OfflineDataAccessor getAccessor() {
		return mAccessor;
	}

	public OfflineDataProvider(String tableName) {
		super();
		mTableName = tableName;
		mSqlGetLastLocalId = String.format(SQL_PATTERN_GET_NEW_LOCAL_ID, tableName);
		mAccessor = GlobalApplication.getOfflineDataAccessor();  
	}

	@Override
	public Future<?> executeQuery(Runnable runnable) {
		return OfflineQueryExecutor.getInstance().executeQuery(runnable);
	}

	@Override
	public Future<?> executeQueryInQueue(Runnable runnable) {
		return OfflineQueryExecutor.getInstance().executeQueryInQueue(runnable);
	}

	public String getTableName() {
		return mTableName;
	}

	public SQLiteDatabase getDatabase() {
		return GlobalApplication.getOfflineDataAccessor().getDatabase();
	}

	/**
	 * Возвращает новый локальный id (отрицательное число).
	 */
	public long getNewLocalId() {
		// Stays -1 unless the table already holds a negative id: with all ids non-negative the
		// first local id is -1, and with a lowest id of -3 the result is -4.
		long result = NO_ID; 
		Cursor cursor = null;
		try {
			SQLiteDatabase database = getDatabase();
			cursor = database.rawQuery(mSqlGetLastLocalId, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long minId = cursor.getLong(0);
				if (minId < 0)
					result = minId - 1;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	public boolean setLink(ObjectBase id, ObjectBase linkId) {
		return setLink(id, linkId, LINK_TYPE_DEFAULT);
	}

	public boolean setLink(ObjectBase id, ObjectBase linkId, int linkType) {
		long intId = id.id;
		int intClassId = id.classId;
		long intLinkId = linkId.id;
		int intLinkClassId = linkId.classId;
		return setLink(intId, intClassId, intLinkId, intLinkClassId, linkType);
	}

	public boolean setLink(long intId, int intClassId, long intLinkId, int intLinkClassId, int linkType) {
		boolean result;
		try {
			SQLiteDatabase database = getDatabase();

			ContentValues cv = new ContentValues(5);
			cv.put("id", intId);
			cv.put("classId", intClassId);
			cv.put("linkId", intLinkId);
			cv.put("linkClassId", intLinkClassId);
			cv.put("linkType", linkType);
			// CONFLICT_IGNORE skips a row that clashes with an existing one instead of throwing,
			// and the insert's return value is not checked, so the method reports true unless an
			// SQLException is thrown.
			database.insertWithOnConflict("ObjectLink", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean setMutualLink(ObjectBase linkId1, ObjectBase linkId2) {
		return setMutualLink(linkId1, linkId2, LINK_TYPE_DEFAULT);
	}

	public boolean setMutualLink(ObjectBase linkId1, ObjectBase linkId2, int linkType) {
		return setMutualLink(linkId1.id, linkId1.classId, linkId2.id, linkId2.classId, linkType);
	}

	public boolean setMutualLink(long linkId1, int classId1, long linkId2, int classId2, int linkType) {
		boolean isSuccessful = false;

		SQLiteDatabase database = getDatabase();
		// Both directions go into one transaction; setLink catches its own SQLException and
		// returns false, and without setTransactionSuccessful the endTransaction call does not
		// commit the first insert.
		database.beginTransaction();
		try {
			if (setLink(linkId1, classId1, linkId2, classId2, linkType) && setLink(linkId2, classId2, linkId1, classId1, linkType)) {
				database.setTransactionSuccessful();
				isSuccessful = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			database.endTransaction();
		}
		return isSuccessful;
	}

	public boolean removeMutualLink(long linkId1, int classId1, long linkId2, int classId2, int linkType) {
		boolean isSuccessful = true;
		
		SQLiteDatabase database = getDatabase();
		// One DELETE removes the pair in both directions, e.g. 5/2 to 8/3 and 8/3 to 5/2 with the
		// same linkType; values are formatted in, and the result is false only if execSQL throws.
		String sql = String.format(SQL_PATTERN_MUTUAL_LINKS_DELETE, linkId1, classId1, linkId2, classId2, linkType);
		try {
			database.execSQL(sql);
		}
		catch (Exception e) {
			e.printStackTrace();
			isSuccessful = false;
		}
		
		return isSuccessful;
	}

	/**
	 * classId is required, and each other argument narrows the count only when non-null, e.g.
	 * classId 3 and linkId 7 give "select count(1) as count from ObjectLink where classId = 3 and
	 * linkId = 7"; the result is 0 when the handler finds no data.
	 */
	public int getLinkCount(Integer classId, Long id, Integer linkClassId, Long linkId, Integer linkType) {
		if (classId == null)
			throw new IllegalArgumentException("ClassId cannot be null.");
		
		SQLiteDatabase db = getDatabase();
		StringBuilder sb = new StringBuilder("select count(1) as count from ")
				.append("ObjectLink").append(" where classId").append(" = ").append(classId.toString());
		if (id != null)
			sb.append(" and ").append("id")
			.append(" = ").append(id.toString());
		if (linkClassId != null)
			sb.append(" and ").append("linkClassId")
			.append(" = ").append(linkClassId.toString());
		if (linkId != null)
			sb.append(" and ").append("linkId")
			.append(" = ").append(linkId.toString());
		if (linkType != null)
			sb.append(" and ").append("linkType")
			.append(" = ").append(linkType.toString());
		
		ALog.d(TAG, "Executing getLinkCount with query: " + sb.toString());
		
		Cursor c = db.rawQuery(sb.toString(), null);
		CursorHandler ch = new CursorHandler(c);
		int count = 0;
		if (ch.existData) {
			count = ch.getIntField("count");
			ch.destroyCursor();
		}
		
		return count;
	}

	/**
	 * Returns the rows of tableName linked to the object given by linkId and linkClassId through
	 * links of the given type from objects of classId; the cursor stays open for the caller to
	 * close.
	 */
	protected Cursor getLinked(String tableName, int classId, int linkClassId, long linkId, int linkType) {
		SQLiteDatabase database = getDatabase();
		ALog.d(TAG, "getLinked. SQL: " + String.format(SQL_PATTERN_GET_LINKED, tableName, classId, linkId, linkClassId, linkType));
		Cursor cursor = database.rawQuery(String.format(SQL_PATTERN_GET_LINKED, tableName, classId, linkId, linkClassId, linkType), null);
		return cursor;
	}

	protected boolean insert(String tableName, ObjectBase object) {
		// The default REPLACE overwrites a row that conflicts on a unique key instead of failing.
		return insert(tableName, object, SQLiteDatabase.CONFLICT_REPLACE);
	}

	protected boolean insert(String tableName, ObjectBase object, int conflictAlgorithm) {
		SQLiteDatabase database = getDatabase();
		long id = database.insertWithOnConflict(tableName, null, object.toContentValues(), conflictAlgorithm);
		// insertWithOnConflict returns -1 on failure, otherwise the new row id.
		return (id > -1);
	}

	protected int delete(String tableName, T object) {
		SQLiteDatabase db = getDatabase();
		// The id is bound as a string argument; the return is the number of rows removed, 0 if
		// none matched.
		int count = db.delete(tableName, "id = ?", new String[]{Long.toString(object.id)});
		return count;
	}

	protected int delete(String tableName, ObjectList<? extends T> objects) {
		SQLiteDatabase db = getDatabase();
		StringBuilder sb= new StringBuilder();
		// Joins the ids with commas, e.g. ids 4, -2 and 9 give "id in (4,-2,9)".
		for (int i = 0; i < objects.size(); i++) {
			T object = objects.get(i);
			sb.append(object.id);
			if (i != objects.size() - 1)
				sb.append(",");
		}
		// ids are numeric, so the list is put into the query directly
		int count = db.delete(tableName, "id in (" + sb.toString() + ")", null);
		return count;
	}

	protected int deleteAll(String tableName) {
		SQLiteDatabase db = getDatabase();
		// A null where clause removes every row of the table; the return is the number removed.
		int count = db.delete(tableName, null, null);
		return count;
	}

	protected <C extends ObjectBase> C createObject(Cursor cursor, Class<C> clss) {
		checkCursorOrThrow(cursor);
		C object;
		try {
			// Each class needs a public constructor taking a Cursor that reads the current row;
			// any reflection or constructor failure yields null instead of an exception.
			object = clss.getConstructor(Cursor.class).newInstance(cursor);
		}
		catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	protected <C extends ObjectBase> ObjectList<C> createObjectList(Cursor cursor, Class<C> clss) {
		checkCursorOrThrow(cursor);

		ObjectList<C> objectList = new ObjectList<C>();
		if (cursor.getCount() > 0) {
			// Rewinds before the loop so every row is read whatever the cursor's position; a row
			// whose object cannot be built is added as null.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				objectList.add(createObject(cursor, clss));
			}
		}
		objectList.start = 0;
		// The list claims the whole result, with start 0 and maxCount equal to the row count.
		objectList.maxCount = cursor.getCount();
		return objectList; 
	}

	protected void checkCursorOrThrow(Cursor cursor) {
		// Only a closed cursor is rejected here; a null cursor fails with a NullPointerException
		// on this call.
		if (cursor.isClosed())
			throw new IllegalStateException("Cursor must be open.");
	}
}
