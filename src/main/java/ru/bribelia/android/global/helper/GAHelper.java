/*
 * Sends Google Analytics events and user timings through the tracker that EasyTracker.getTracker()
 * returns, fetching it again on every call so this class holds no state of its own. Each static
 * method fixes one category constant and forwards the caller's action or timing name. Where an
 * overload leaves out a label or value, it passes null in its place. The string constants are the
 * category and name values callers are meant to pass in, but the methods accept any string, so
 * keeping to these constants is up to the caller.
 */
package ru.bribelia.android.global.helper;

import com.google.analytics.tracking.android.EasyTracker;

public class GAHelper {

	// Event categories names
	
	public static final String e_category_errors = "Errors";
	public static final String e_category_system = "System";

	// Event actions names
	
	public static final String e_error_local = "Local";
	public static final String e_error_network = "Network";
	public static final String e_error_http = "HTTP";
	
	public static final String e_system_auth_success = "Authorization - success";
	public static final String e_system_auth_error = "Authorization - error";
	
	
	// User Timing categories names

	public static final String ut_category_api = "API";
	public static final String ut_category_common = "Common";
	
	// User Timing variables names

	public static final String ut_api_send_request = "Sending request";
	public static final String ut_api_full_request_roundup = "Full request (with retries)";
	public static final String ut_api_get_json_result = "Getting JSON result";
	public static final String ut_api_sync_roundup = "Synchronization roundup";
	
	public static final String ut_common_app_start = "Application start (time to content)";

	public static void sendErrorEvent(String action) {
		EasyTracker.getTracker().sendEvent(e_category_errors, action, null, null);
	}

	public static void sendErrorEvent(String action, String label) {
		EasyTracker.getTracker().sendEvent(e_category_errors, action, label, null);
	}

	/**
	 * Only the error overloads carry a value, and it is a boxed Long so that null can stand for no
	 * value, which is what the shorter overloads pass.
	 */
	public static void sendErrorEvent(String action, String label, Long value) {
		EasyTracker.getTracker().sendEvent(e_category_errors, action, label, value);
	}

	
	public static void sendSystemEvent(String action) {
		EasyTracker.getTracker().sendEvent(e_category_system, action, null, null);
	}

	public static void sendSystemEvent(String action, String label) {
		EasyTracker.getTracker().sendEvent(e_category_system, action, label, null);
	}

	
	/**
	 * The time is passed unchanged as the timing interval and name becomes the timing variable,
	 * normally one of the ut_api_ constants; the one without a label sends null for it.
	 */
	public static void sendApiUserTiming(long time, String name) {
		EasyTracker.getTracker().sendTiming(ut_category_api, time, name, null);
	}
	
	public static void sendApiUserTiming(long time, String name, String label) {
		EasyTracker.getTracker().sendTiming(ut_category_api, time, name, label);
	}

	
	public static void sendCommonUserTiming(long time, String name) {
		EasyTracker.getTracker().sendTiming(ut_category_common, time, name, null);
	}
	
	public static void sendCommonUserTiming(long time, String name, String label) {
		EasyTracker.getTracker().sendTiming(ut_category_common, time, name, label);
	}
	
}
