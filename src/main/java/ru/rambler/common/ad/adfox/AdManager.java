/*
 * Keeps the AdFox user id in memory and in private SharedPreferences. init loads it once per
 * process. AdFoxDataLoader reads it through getUserId to send as a cookie and passes the server's
 * value back through setUserId, which writes to disk only when the value changes.
 */
package ru.rambler.common.ad.adfox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class AdManager {
	private static final String TAG = "AdManager";
	
	private static final boolean LOCAL_LOGV = false;

	private static final String PREFS_USER_ID = "UserID";
	private static final String ADFOX_PREFS = "AdFoxPrefs";

	private static boolean mIsInitialized = false;
	private static boolean mIsEmulator = false;
	private static SharedPreferences mPrefs = null;
	private static String mUserId = null;
	
	public static void init(Context context) {
		// Calls after the first are ignored, even with another Context. Before init mPrefs is
		// null, so setUserId changes only the in-memory value.
		if (!mIsInitialized) {
			mIsInitialized = true;
			checkForEmulator();
			initPrefs(context);
			loadUserId();
		}
	}
	
	private static void initPrefs(Context context) {
		mPrefs = context.getSharedPreferences(ADFOX_PREFS, Context.MODE_PRIVATE);
	}
	
	private static void clearPrefs() {
		if (mPrefs != null) {
			mPrefs.edit().clear().commit();
		}
	}
	
	private static void loadUserId() {
		if (mPrefs != null) {
			mUserId = mPrefs.getString(PREFS_USER_ID, null);
			Log.v(TAG, "LOADED: UID=" + (mUserId == null ? null : "***"));
		}
	}
	
	private static void saveUserId() {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(PREFS_USER_ID, mUserId);
			if (editor.commit()) {
				Log.v(TAG, "SAVED: UID=" + (mUserId == null ? null : "***"));
			} else {
				Log.v(TAG, "SAVING FAILED");
			}
		}
	}
	
	private static void checkForEmulator() {
		// Sets the emulator flag when the build product name contains "sdk".
		mIsEmulator = Build.PRODUCT.contains("sdk");
	}
	
	static boolean isEmulator() {
		return mIsEmulator;
	}
	
	static String getUserId() {
		return mUserId;
	}
	
	static void setUserId(String userId) {
		// Setting null clears every key in these prefs, not just the user id, and does so only if
		// an id was present.
		if (userId == null) {
			if (mUserId != null) {
				mUserId = null;
				clearPrefs();
			}
		} else if (!userId.equals(mUserId)) {
			mUserId = userId;
			saveUserId();
		}
	}

}
