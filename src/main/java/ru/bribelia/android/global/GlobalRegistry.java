/*
 * Abstract store for session, user and device state kept in the default SharedPreferences, plus
 * per-application configuration that subclasses supply through abstract getters. Each setter
 * writes one key with a synchronous commit(), and each getter falls back to a public DEFAULT_
 * constant when the key is absent. resetUserSession clears the user and session ids together,
 * while the device id and the last logged-in user survive it. Endpoint and ID-service values come
 * from string resources of the given context.
 */
package ru.bribelia.android.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import ru.bribelia.android.global.helper.DeviceHelper;

/**
 * Хранилище данных сессии пользователя, настроек и тп
 * 
 */
public abstract class GlobalRegistry {
	public static final String DEFAULT_SESSION_ID = "-1";
	public static final String DEFAULT_DEVICE_ID = "0000";
	public static final long DEFAULT_CURRENT_USER_ID = 0;
	public static final String DEFAULT_USER_SESSION_ID = "";
	private static final String PREF_DEVICE_ID = "deviceId";
	private static final String PREF_LASTLOGGED_IN_USER_ID = "lastLoggedInUserId";
	private static final String PREF_CURRENT_USER_ID = "currentUserId";
	private static final String PREF_USER_SESSION_ID = "userSessionId";
	private static final String PREF_SESSION_ID = "sessionId";
	private static final String PREF_SESSION_ID_CHANGED = "sessionIdChanged";
	public final static String TAG = "global.GlobalRegistry";
    private final SharedPreferences mPreferences;
    private final Context mContext;

    public GlobalRegistry(Context context) {
    	mContext = context;
    	mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public Context getApplicationContext() {
		return mContext;
	}
    
	public SharedPreferences getPreferences() {
		return mPreferences;
	}
	
	/**
	 * Writes defaults instead of removing keys, so afterwards the current user id, user session id
	 * and session id read the same as when nothing was stored; the last logged-in user id and the
	 * session-changed flag are left as they are.
	 */
	public void resetUserSession() {
		setCurrentUserId(DEFAULT_CURRENT_USER_ID);
		setUserSessionId(DEFAULT_USER_SESSION_ID);
		setSessionId(DEFAULT_SESSION_ID);
	}

	public String getSessionId() {
		return getPreferences().getString(PREF_SESSION_ID, DEFAULT_SESSION_ID);
	}

	public void setSessionId(String sessionId) {
		getPreferences().edit().putString(PREF_SESSION_ID, sessionId).commit();
	}
	
	/**
	 * Defaults to true when never written, so a fresh install reports the session id as changed.
	 */
	public boolean isSessionIdChanged() {
		return getPreferences().getBoolean(PREF_SESSION_ID_CHANGED, true);
	}
	
	public void setSessionIdChanged(boolean value) {
		getPreferences().edit().putBoolean(PREF_SESSION_ID_CHANGED, value).commit();
	}

	
	public abstract String getApiProtocolVersion();
	public abstract String getApplicationId();
	public abstract String getApplicationVersion();
	public abstract Uri getApiUri();
	public abstract String getApplicationName();
	public abstract String getSessionSecret();
	
	public abstract String getBugSenseKey();

	public String getDeviceId() {
		// The device id is generated lazily on first request and then persisted, so later calls
		// read the stored value instead of asking DeviceHelper again. If DeviceHelper yields null,
		// putString with null leaves the key absent, so DEFAULT_DEVICE_ID is returned and
		// generation is retried on the next call.
		if (getPreferences().getString(PREF_DEVICE_ID, null) == null) {
			setDeviceId(DeviceHelper.getDeviceId(getApplicationContext()));
		}
		return getPreferences().getString(PREF_DEVICE_ID, DEFAULT_DEVICE_ID);
	}

	public void setDeviceId(String deviceId) {
		getPreferences().edit().putString(PREF_DEVICE_ID, deviceId).commit();
	}
	
	public String getUserSessionId() {
		return getPreferences().getString(PREF_USER_SESSION_ID, DEFAULT_USER_SESSION_ID);
	}

	public void setUserSessionId(String sessionId) {
		getPreferences().edit().putString(PREF_USER_SESSION_ID, sessionId).commit();
	}
	
	public long getCurrentUserId() {
		return getPreferences().getLong(PREF_CURRENT_USER_ID, DEFAULT_CURRENT_USER_ID);
	}

	public void setCurrentUserId(long userId) {
		getPreferences().edit().putLong(PREF_CURRENT_USER_ID, userId).commit();
	}
	
	public long getLastLoggedInUserId() {
		// Also falls back to DEFAULT_CURRENT_USER_ID, so 0 means no user has been recorded.
		return getPreferences().getLong(PREF_LASTLOGGED_IN_USER_ID, DEFAULT_CURRENT_USER_ID);
	}

	public void setLastLoggedInUserId(long userId) {
		getPreferences().edit().putLong(PREF_LASTLOGGED_IN_USER_ID, userId).commit();
	}

	public String getScreenResolution() {
		return DeviceHelper.getDeviceScreenResolution(mContext);
	}

	public Uri getIdApiUri() {
		String protocol = mContext.getString(R.string.global_config_protocol_http),
			   host = mContext.getString(R.string.global_config_host_id_default),
			   path = mContext.getString(R.string.global_config_path_id_default);
		// Protocol and host are concatenated directly, so the protocol resource must carry its own
		// separator. A non-empty path is then appended as one encoded segment; an empty path
		// leaves the bare base URI.
		Uri uri = Uri.parse(protocol+host);
		if ((path != null) && (path.length() > 0)) {
			uri = uri.buildUpon().appendPath(path).build();
		}
		return uri;
	}
	
	/**
	 * Protocol (with its separator) and host of the secure ID service.
	 */
	public String getSecureIdProtocol() {
		return mContext.getString(R.string.global_config_protocol_https);
	}

	public String getSecureIdHost() {
		return mContext.getString(R.string.global_config_host_id_default);
	}

	public String getResizerSecret() {
		return "RESIZER_SECRET_PLACEHOLDER";
	}
}
