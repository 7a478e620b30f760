/*
 * Holds fixed string labels for analytics events, grouped as category names and action names; only
 * the system and error categories have actions, while the UI and user-content categories stand
 * alone.
 */
package ru.bribelia.android.global.constants;

/**
 * 
 * Дополнительные константы для Google Analytics
 */
public class GATrackerConstants {

	/* UI Interaction */
	
	public static final String EVENT_CATEGORY_UI = "UI interaction";
	
	/* UGC */
	
	public static final String EVENT_CATEGORY_UGC = "User content generation";
	
	/* System interaction */
	
	public static final String EVENT_CATEGORY_SYSTEM = "System";
	
	public static final String EVENT_ACTION_SYSTEM_APP_SESSION_START = "Application session start";
	
	public static final String EVENT_ACTION_SYSTEM_WEBVIEW_STOP_URL_REACHED = "WebView - Stop URL reached";
	
	public static final String EVENT_ACTION_SYSTEM_AUTH_SUCCEEDED = "Auth succeeded";
	
	/* Errors */
	public static final String EVENT_CATEGORY_ERRORS = "Errors";
	
	/**
	 * The three error actions below belong to the error category declared just above them.
	 */
	public static final String EVENT_ACTION_ERROR_NETWORK = "Network error";
	
	public static final String EVENT_ACTION_ERROR_SERVER = "Server error";
	
	public static final String EVENT_ACTION_ERROR_CLIENT = "Client error";
	
	
}
