package ru.bribelia.android.global.datalayer.handler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.helper.StringHelper;

/**
 * Static readers for JSON fields that return the defaults below when a field is absent or JSON
 * null.
 */
public class JsonHandler {
	public static final String TAG = "handler.JsonHandler";
	
	public static final String DEFAULT_STRING_VALUE = "";
	public static final long DEFAULT_LONG_VALUE = 0;
	public static final int DEFAULT_INT_VALUE = 0;
	public static final double DEFAULT_DOUBLE_VALUE = 0;
	public static final boolean DEFAULT_BOOLEAN_VALUE = false;
	public static final Date DEFAULT_DATE_VALUE = null;
	/**
	 * These empty arrays are shared instances, so callers must not rely on getting a fresh array.
	 */
	public static final String[] DEFAULT_STRING_ARRAY_VALUE = new String[0];
	public static final int[] DEFAULT_INT_ARRAY_VALUE = new int[0];
	
	//------------------------------------------------------------------------------------------
	// Handlers
	//------------------------------------------------------------------------------------------

	/**
	 * Get string value from JSONObject.
	 * 
	 * @param object - JSONObject
	 * @param fieldName - fieldname with data
	 * @return String value or default value if field doesn't exist
	 * @throws JSONException
	 */
	public static String getStringField(JSONObject object, String fieldName) throws JSONException {
		String value = DEFAULT_STRING_VALUE;

		// isNull is true both for a missing key and for an explicit JSON null.
		if (object.isNull(fieldName) == false) {
			value = object.getString(fieldName);
			// The literal text "null" is also mapped to the empty string.
			if ("null".contentEquals(value)) {
				value = DEFAULT_STRING_VALUE;
			}
		}

		return value;
	}
	
	/**
	 * Get long value from JSONObject.
	 * 
	 * @param object - JSONObject
	 * @param fieldName - fieldname with data
	 * @return long value or default value if field doesn't exist
	 * @throws JSONException
	 */
	public static long getLongField(JSONObject object, String fieldName) throws JSONException {
		long value = DEFAULT_LONG_VALUE;
		
		if (object.isNull(fieldName) == false) {
			// A present value that cannot be converted to a number still throws JSONException.
			value = object.getLong(fieldName);
		}
		
		return value;
	}
	
	/**
	 * Get int value from JSONObject.
	 * 
	 * @param object - JSONObject
	 * @param fieldName - fieldname with data
	 * @return integer value or default value if field doesn't exist
	 * @throws JSONException
	 */
	public static int getIntField(JSONObject object, String fieldName) throws JSONException {
		int value = DEFAULT_INT_VALUE;
		
		if (object.isNull(fieldName) == false) {
			value = object.getInt(fieldName);
		}
		
		return value;
	}
	
	/**
	 * Get double value from JSONObject.
	 * 
	 * @param object - JSONObject
	 * @param fieldName - fieldname with data
	 * @return double value or default value if field doesn't exist
	 * @throws JSONException
	 */
	public static double getDoubleField(JSONObject object, String fieldName) throws JSONException {
		double value = DEFAULT_DOUBLE_VALUE;
		
		if (object.isNull(fieldName) == false) {
			value = object.getDouble(fieldName);
		}
		
		return value;
	}
	
	/**
	 * Get boolean value from JSONObject.
	 * 
	 * @param object - JSONObject
	 * @param fieldName - fieldname with data
	 * @return boolean value or default value if field doesn't exist
	 * @throws JSONException
	 */
	public static boolean getBooleanField(JSONObject object, String fieldName) throws JSONException {
		boolean value = DEFAULT_BOOLEAN_VALUE;
		
		if (object.isNull(fieldName) == false) {
			value = object.getBoolean(fieldName);
		}
		
		return value;
	}
	
	/**
	 * Get date from ISO date string
	 * 
	 * @param object - JSONObject
	 * @param fieldName - fieldname with date string
	 * @return Date or null if field doesn't exist
	 * @throws JSONException
	 */
	public static Date getDateField(JSONObject object, String fieldName) throws JSONException {
		Date value = DEFAULT_DATE_VALUE;
		
		if (object.isNull(fieldName) == false) {
			String tmp = object.getString(fieldName);
			value = StringHelper.isoStringToDate(tmp);
		}
		
		return value;
	}
	
	public static int[] getIntArrayField(JSONObject object, String fieldName) throws JSONException {
		int[] value = DEFAULT_INT_ARRAY_VALUE;
		
		if (object.isNull(fieldName) == false) {
			// A present field that is not an array throws JSONException rather than returning the
			// default.
			JSONArray items = object.getJSONArray(fieldName);
			
			value = new int[items.length()];
			for (int i = 0; i < items.length(); i++) {
				value[i] = items.getInt(i);
			}
		}
		
		return value;
	}

	public static String[] getStringArrayField(JSONObject object, String fieldName) throws JSONException {
		String[] value = DEFAULT_STRING_ARRAY_VALUE;
		
		if (object.isNull(fieldName) == false) {
			JSONArray items = object.getJSONArray(fieldName);
			
			value = new String[items.length()];
			for (int i = 0; i < items.length(); i++) {
				value[i] = items.getString(i);
			}
		}
		
		return value;
	}
	
}
