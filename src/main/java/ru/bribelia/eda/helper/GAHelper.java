/*
 * Gives the app one place to send Google Analytics page views, events and user timings through the
 * tracker returned by EasyTracker.getTracker(), which is fetched on every call rather than held
 * here. Page paths come from the pv_ constants, some of which are String.format templates whose
 * %1$s slot getPagePath fills with an object id before sendPageView sends the result. Each event
 * helper fixes one category and forwards the action plus an optional label, sending null for
 * whatever an overload omits; the timing helpers do the same with the API and Common categories.
 * Nothing checks that an action or name constant belongs to the category of the method it is
 * passed to.
 */
package ru.bribelia.eda.helper;

import com.google.analytics.tracking.android.EasyTracker;

public class GAHelper {

	// PageView paths
	
	public static final String pv_splashscreen = "splashscreen";

	/**
	 * Fixed paths have no placeholder and can go straight to sendPageView; passing one through
	 * getPagePath returns it unchanged, because String.format ignores surplus arguments.
	 */
	public static final String pv_generic_activity = "generic";
	public static final String pv_generic_fragment_activity = "generic/fragment";
	public static final String pv_generic_fragment_list_activity = "generic/fragment_list";
	public static final String pv_generic_fragment_tabs_activity = "generic/fragment_tabs";
	public static final String pv_generic_fragment_map_activity = "generic/fragment_map";
	public static final String pv_generic_fragment_pager_activity = "generic/fragment_pager";
	
	public static final String pv_about = "about";
	public static final String pv_license = "license";

	public static final String pv_login = "login";
	
	public static final String pv_recipes = "recipes";
	/**
	 * Templates containing %1$s must go through getPagePath first: with object id 42 this one
	 * becomes recipe/42, while sending it unformatted would record the literal %1$s.
	 */
	public static final String pv_recipe = "recipe/%1$s";
	public static final String pv_recipe_ingredients = "recipe/%1$s/ingredients";
	public static final String pv_recipe_instructions = "recipe/%1$s/instructions";
	public static final String pv_recipe_comments = "recipe/%1$s/comments";
	public static final String pv_recipe_comments_answer = "recipe/%1$s/comments/answer";
	public static final String pv_recipe_photos = "recipe/%1$s/photos";
	public static final String pv_recipe_info = "recipe/%1$s/info";
	public static final String pv_recipe_rate = "recipe/%1$s/rate";

	public static final String pv_ingredient = "ingredient/%1$s";
	public static final String pv_ingredient_recipes = "ingredient/%1$s/recipes";

	public static final String pv_favourites = "favourites";
	public static final String pv_shopping_list_by_recipes = "shopping_list/by_recipes";
	public static final String pv_shopping_list_by_ingredients = "shopping_list/by_ingredients";

	public static final String pv_user = "user/%1$s";
	public static final String pv_user_recipes_added = "user/%1$s/recipes/added";
	public static final String pv_user_recipes_recommended = "user/%1$s/recipes/recommended";
	
	/**
	 * The current-user paths have no id slot, unlike the user/%1$s paths, so they need no
	 * formatting.
	 */
	public static final String pv_user_current = "user/current";
	public static final String pv_user_feed = "user/%1$s/feed";
	public static final String pv_user_feed_recipes = "user/%1$s/feed/recipes";
	public static final String pv_user_feed_photos = "user/%1$s/feed/photos";
	public static final String pv_user_current_subscription_feed = "user/current/subscription_feed";
	
	public static final String pv_user_subscription_feed = "user/%1$s/subscription_feed";
	
	// Event categories names
	
	public static final String e_category_ugc = "User content generation";
	public static final String e_category_ui = "UI interaction";
	public static final String e_category_sharing = "Sharing";
	public static final String e_category_errors = "Errors";
	public static final String e_category_system = "System";

	// Event actions names
	
	public static final String e_ugc_recipe_voted_done = "Recipe voted done";
	public static final String e_ugc_recipe_voted_like = "Recipe voted like";
	public static final String e_ugc_recipe_voted_none = "Recipe voted none";
	public static final String e_ugc_recipe_added_to_favourites = "Recipe added to favourites";
	public static final String e_ugc_recipe_removed_from_favourites = "Recipe removed from favourites";
	public static final String e_ugc_recipe_added_to_shopping_list = "Recipe added to shopping list";
	public static final String e_ugc_recipe_removed_from_shopping_list = "Recipe removed from shopping list";

	public static final String e_ugc_ingredient_bought = "Buy ingredient";
	public static final String e_ugc_clear_shopping_list = "Clear shopping list";
	public static final String e_ugc_buy_all_and_clear_shopping_list = "Buy all and clear shopping list";
	
	public static final String e_ugc_comment_added = "Comment added";
	public static final String e_ugc_comment_deleted = "Comment deleted";
	public static final String e_ugc_comment_like_set = "Comment like set";
	public static final String e_ugc_comment_like_unset = "Comment like unset";
	public static final String e_ugc_comment_claimed = "Comment claimed";
	
	public static final String e_ugc_photo_added = "Photo added";
	public static final String e_ugc_photo_deleted = "Photo deleted";
	public static final String e_ugc_photo_like_set = "Photo like set";
	public static final String e_ugc_photo_like_unset = "Photo like unset";
	
	public static final String e_ugc_subscribe = "Subscribe";
	public static final String e_ugc_unsubscribe = "Unsubscribe";

	/**
	 * Sharing actions name what was shared, for use with sendSharingEvent.
	 */
	public static final String e_share_recipe = "Recipe";
	public static final String e_share_shopping_list = "Shopping list";
	public static final String e_share_photo = "Photo";

	/**
	 * UI actions for sendUIEvent; the text before the dash names the kind of interaction, Click or
	 * Choose.
	 */
	public static final String e_ui_click_recalculate_portions = "Click - Recalculate portions";
	public static final String e_ui_click_stop_recalculate_portions = "Click - Stop recalculate portions";
	public static final String e_ui_choose_portions_count = "Choose - Portions count";
	public static final String e_ui_click_recipe_revove_from_sl_in_recipe = "Click - Recipe remove from shopping list on recipe card";
	public static final String e_ui_click_recipe_revove_from_sl_in_sl = "Click - Recipe remove from shopping list in shopping list";
	public static final String e_ui_click_recipe_video = "Click - Recipe video";
	
	/**
	 * The same error and system action strings as the global helper, plus the synchronize start,
	 * success and error actions.
	 */
	public static final String e_error_local = "Local";
	public static final String e_error_network = "Network";
	public static final String e_error_http = "HTTP";
	
	public static final String e_system_auth_success = "Authorization - success";
	public static final String e_system_auth_error = "Authorization - error";
	public static final String e_system_sync_start = "Synchronize - start";
	public static final String e_system_sync_success = "Synchronize - success";
	public static final String e_system_sync_error = "Synchronize - error";
	
	
	// User Timing categories names

	public static final String ut_category_api = "API";
	public static final String ut_category_common = "Common";
	
	// User Timing variables names

	public static final String ut_api_send_request = "Sending request";
	public static final String ut_api_full_request_roundup = "Full request (with retries)";
	public static final String ut_api_get_json_result = "Getting JSON result";
	public static final String ut_api_sync_roundup = "Synchronization roundup";
	
	public static final String ut_common_app_start = "Application start (time to content)";
    
	/**
	 * Fills the %1$s slot of a pv_ template with the id in decimal, since %s renders the boxed
	 * long; for pv_recipe_comments and id 7 it returns recipe/7/comments.
	 */
	public static String getPagePath(String page_path, long object_id) {
		return String.format(page_path, object_id);
	}

	/**
	 * The second id only appears if the template has a %2$s slot; every template in this class has
	 * at most %1$s, so with them the result holds only object_id_a.
	 */
	public static String getPagePath(String page_path, long object_id_a,
			long object_id_b) {
		return String.format(page_path, object_id_a, object_id_b);
	}

	/**
	 * A null path is dropped without sending anything, so a caller whose page has no path can pass
	 * null; the path is not otherwise checked or formatted here.
	 */
	public static void sendPageView(String page_path) {
		if (page_path != null) {
			EasyTracker.getTracker().sendView(page_path);
		}
	}

	
	/**
	 * The category is fixed to e_category_ugc and the one-argument overload sends null for the
	 * label; none of the UGC, sharing or UI helpers carries a value.
	 */
	public static void sendUGCEvent(String action) {
		EasyTracker.getTracker().sendEvent(e_category_ugc, action, null, null);
	}

	public static void sendUGCEvent(String action, String label) {
		EasyTracker.getTracker().sendEvent(e_category_ugc, action, label, null);
	}

	
	public static void sendSharingEvent(String action) {
		EasyTracker.getTracker().sendEvent(e_category_sharing, action, null, null);
	}

	public static void sendSharingEvent(String action, String label) {
		EasyTracker.getTracker().sendEvent(e_category_sharing, action, label, null);
	}

	
	public static void sendUIEvent(String action) {
		EasyTracker.getTracker().sendEvent(e_category_ui, action, null, null);
	}

	public static void sendUIEvent(String action, String label) {
		EasyTracker.getTracker().sendEvent(e_category_ui, action, label, null);
	}

	
	/**
	 * Only the error helpers take a value, and it is a boxed Long so that null can mean no value.
	 */
	public static void sendErrorEvent(String action) {
		EasyTracker.getTracker().sendEvent(e_category_errors, action, null, null);
	}

	public static void sendErrorEvent(String action, String label) {
		EasyTracker.getTracker().sendEvent(e_category_errors, action, label, null);
	}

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
	 * time is passed unchanged as the timing interval under the API category, with name as the
	 * timing variable, normally a ut_api_ constant.
	 */
	public static void sendApiUserTiming(long time, String name) {
		EasyTracker.getTracker().sendTiming(ut_category_api, time, name, null);
	}
	
	public static void sendApiUserTiming(long time, String name, String label) {
		EasyTracker.getTracker().sendTiming(ut_category_api, time, name, label);
	}

	
	/**
	 * Works like the API timing helpers but under the Common category, for names such as
	 * ut_common_app_start.
	 */
	public static void sendCommonUserTiming(long time, String name) {
		EasyTracker.getTracker().sendTiming(ut_category_common, time, name, null);
	}
	
	public static void sendCommonUserTiming(long time, String name, String label) {
		EasyTracker.getTracker().sendTiming(ut_category_common, time, name, label);
	}
	
}
