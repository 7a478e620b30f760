/*
 * Reads typed column values by name from the current row of an Android Cursor. The constructor
 * places a non-empty cursor on its first row and sets existData. Each getter resolves the column
 * with getColumnIndex and falls back to 0, false, an empty string, null or an empty array when the
 * column is missing. Moving between rows is left to the caller, and the cursor is closed only by
 * destroyCursor.
 */
package ru.bribelia.android.global.datalayer.handler;

import android.database.Cursor;

import java.util.Date;

import ru.bribelia.android.global.helper.StringHelper;

public class CursorHandler {
	public static final String DEFAULT_DELIMETER = ",";
	public Boolean existData = false;
	
	private Cursor item;
	
	//------------------------------------------------------------------------------------------
	// init
	//------------------------------------------------------------------------------------------
	public CursorHandler(Cursor nextItem) {
		item = nextItem;

		if (item.getCount() > 0) {
			existData = true;
			// A cursor that was already moved past the start keeps its position, so the handler
			// can wrap a row the caller selected.
			if (item.isBeforeFirst()) {
				item.moveToFirst();
			}
		}
	}
	
	//------------------------------------------------------------------------------------------
	// Handlers
	//------------------------------------------------------------------------------------------
	
	public boolean hasField(String fieldName) {
		return item.getColumnIndex(fieldName) > -1;
	}
	
	/**
	 * Returns "" both for a missing column and for a SQL NULL value, never null, and the array
	 * getters build on that.
	 */
	public String getStringField(String fieldName) {
		String value = "";
		
		int index = item.getColumnIndex(fieldName);
		if (index > -1) {
			String tmp = item.getString(index);
			if (tmp != null) {
				value = tmp;
			}
		}
		return value;
	}
	
	public long getLongField(String fieldName) {
		long value = 0;
		
		int index = item.getColumnIndex(fieldName);
		if (index > -1) {
			value = item.getLong(index);
		}
		
		return value;
	}
	
	public int getIntField(String fieldName) {
		int value = 0;
		
		int index = item.getColumnIndex(fieldName);
		if (index > -1) {
			value = item.getInt(index);
		}
		
		return value;
	}
	
	public double getDoubleField(String fieldName) {
		double value = 0;
		
		int index = item.getColumnIndex(fieldName);
		if (index > -1) {
			value = item.getDouble(index);
		}
		
		return value;
	}
	
	/**
	 * Only a stored 1 counts as true; 0, 2 or -1 all give false.
	 */
	public boolean getBooleanField(String fieldName) {
		boolean value = false;
		
		int index = item.getColumnIndex(fieldName);
		if (index > -1) {
			int tmp = item.getInt(index); 
			value = (tmp == 1);
		}
		
		return value;
	}
	
	/**
	 * The stored number goes straight into Date(long), so it is read as milliseconds since the
	 * epoch; 1000 gives one second past it. A missing column gives null.
	 */
	public Date getUnixDateField(String fieldName) {
		Date value = null;
		
		int index = item.getColumnIndex(fieldName);
		if (index > -1) {
			long time = item.getLong(index);
			
			value = new Date(time);
		}
		
		return value;
	}
	
	/**
	 * Get date from ISO date string
	 * 
	 * @param fieldName - fieldname with date string
	 * @return Date or null if field doesn't exist
	 */
	public Date getIsoDateField(String fieldName) {
		Date value = null;
		
		int index = item.getColumnIndex(fieldName);
		if (index > -1) {
			String tmp = item.getString(index);
			value = StringHelper.isoStringToDate(tmp);
		}
		
		return value;
	}
	
	public int[] getIntArrayField(String fieldName) {
		return getIntArrayField(fieldName, DEFAULT_DELIMETER);
	}
	
	public int[] getIntArrayField(String fieldName, String delimeter) {
		int[] value = JsonHandler.DEFAULT_INT_ARRAY_VALUE;
		
		String tmp = getStringField(fieldName);
		if ((tmp != null) && (tmp.length() > 0)) {
			// split takes a regular expression and drops trailing empty tokens, so "1,2,3," yields
			// {1, 2, 3}. An inner empty or non-numeric token makes parseInt throw
			// NumberFormatException.
			String[] items = tmp.split(delimeter);
			
			value = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				value[i] = Integer.parseInt(items[i]);
			}
		}
		
		return value;
	}

	public String[] getStringArrayField(String fieldName) {
		return getStringArrayField(fieldName, DEFAULT_DELIMETER);
	}
	
	public String[] getStringArrayField(String fieldName, String delimeter) {
		String[] value = JsonHandler.DEFAULT_STRING_ARRAY_VALUE;
		
		String tmp = getStringField(fieldName);
		if ((tmp != null) && (tmp.length() > 0)) {
			// For example, "a,b" gives {"a", "b"}; a missing or empty column gives the shared
			// empty array.
			value = tmp.split(delimeter);
		}
		
		return value;
	}
		
	// ----------------------------------------------------------------------------------------------------
	// Actions
	// ----------------------------------------------------------------------------------------------------
	public void destroyCursor() {
		// Closes the wrapped cursor, so the getters cannot read from it afterwards.
		item.close();
	}

}
