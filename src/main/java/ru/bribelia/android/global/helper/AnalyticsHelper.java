/*
 * Reports analytics events to two backends at once: the shared Google Analytics tracker from
 * GlobalApplication and Yandex Metrica. The overloads all narrow down to the four-argument
 * sendEvent, and each one fixes the category or leaves out trailing arguments. The timing helpers
 * report a duration as an event value under the action "action_timing", with the measured
 * operation as the label. Screen views go only to the Analytics tracker.
 */
package ru.bribelia.android.global.helper;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.bribelia.android.global.GlobalApplication;

public class AnalyticsHelper {
    /**
     * Keys of the attribute map sent to Metrica; the category is not among them because Metrica
     * receives it as the event name.
     */
    public static final String attribute_label = "label";
    public static final String attribute_action = "action";
    public static final String attribute_value = "value";

    public static final String action_timing = "action_timing";

    /**
     * Categories and labels for timing events, which are passed as the category and as the name
     * argument of the timing helpers.
     */
    public static final String ut_category_api = "API";
    public static final String ut_category_common = "Common";


    public static final String ut_api_send_request = "Sending request";
    public static final String ut_api_full_request_roundup = "Full request (with retries)";
    public static final String ut_api_get_json_result = "Getting JSON result";

    public static final String ut_api_sync_roundup = "Synchronization roundup";
    public static final String ut_common_app_start = "Application start (time to content)";

    /**
     * Categories and actions for error and system events, used by sendErrorEvent and
     * sendSystemEvent.
     */
    public static final String e_category_errors = "Errors";

    public static final String e_category_system = "System";

    public static final String e_error_network = "Network";
    public static final String e_error_http = "HTTP";
    public static final String e_error_local = "Local";

    public static final String e_system_auth_success = "Authorization - success";
    public static final String e_system_auth_error = "Authorization - error";


    /**
     * Each null or empty part is left out of both the Analytics hit and the Metrica attributes.
     * For example, sendEvent("Errors", "HTTP", "404", null) gives a hit with category Errors,
     * action HTTP and label 404, and a Metrica event "Errors" with {action=HTTP, label=404}.
     */
    public static void sendEvent(String category, String action,
                                 String label, Long value) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        if (!TextUtils.isEmpty(category)) {
            builder.setCategory(category);
        }
        if (!TextUtils.isEmpty(action)) {
            builder.setAction(action);
            attributes.put(attribute_action, action);
        }
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
            attributes.put(attribute_label, label);
        }
        if (value != null) {
            builder.setValue(value);
            attributes.put(attribute_value, value);
        }
        GlobalApplication.getTracker().send(builder.build());
        // Metrica is called even when the category is empty, because only the builder calls are
        // guarded.
        YandexMetrica.reportEvent(category, attributes);
    }

    public static void sendEvent(String category, String action,
                                 String label) {
        sendEvent(category, action, label, null);
    }

    public static void sendEvent(String category, String action) {
        sendEvent(category, action, null);
    }

    public static void sendEvent(String category) {
        sendEvent(category, null);
    }


    public static void sendErrorEvent(String action) {
        sendEvent(e_category_errors, action);
    }

    public static void sendErrorEvent(String action, String label) {
        sendEvent(e_category_errors, action, label);
    }

    public static void sendErrorEvent(String action, String label, Long value) {
        sendEvent(e_category_errors, action, label, value);
    }


    public static void sendSystemEvent(String action) {
        sendEvent(e_category_system, action);
    }

    public static void sendSystemEvent(String action, String label) {
        sendEvent(e_category_system, action, label);
    }


    /**
     * The interval becomes the event value and the name becomes the label, all under the API
     * category.
     */
    public static void sendApiUserTiming(long interval, String name) {
        sendEvent(ut_category_api, action_timing, name, interval);
    }

    public static void sendApiUserTiming(long interval, String name, String label) {
        // Folds the name and label into one label string, for example name "Sending request" with
        // label "/x" gives "name: Sending request label: /x".
        sendEvent(ut_category_api, action_timing, "name: "+name+" label: "+label, interval);
    }

    public static void sendCommonUserTiming(long interval, String name) {
        sendEvent(ut_category_common, action_timing, name, interval);
    }

    public static void sendCommonUserTiming(long interval, String name, String label) {
        sendEvent(ut_category_common, action_timing, name, interval);
    }


    /**
     * A null name sends nothing. Otherwise the name stays set on the shared tracker, and a
     * screen-view hit is sent.
     */
    public static void sendScreenName(String name) {
        if(name != null){
            Tracker tracker = GlobalApplication.getTracker();
            tracker.setScreenName(name);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}
