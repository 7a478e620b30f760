/*
 * Holds the fixed category, action, label, screen-name and path strings used for app analytics,
 * and routes events and screen names to AnalyticsHelper. Each public send method fixes one of
 * three categories and forwards to a private sendEvent, which hands the action and optional label
 * on. The getFormed*Path methods all delegate to getFormedPath, which joins a root, an optional
 * id, an optional name and an optional tail with slashes to build screen-style paths. No state is
 * kept and every member is static.
 */
package ru.bribelia.eda.helper;

import ru.bribelia.android.global.helper.AnalyticsHelper;

public class AnalyticsEdaHelper {

	/**
	 * Event category names; each public send method below hard-codes one of them, so callers never
	 * pass a category directly.
	 */
	public static class Categories {
		public static final String UGC = "User content generation";
		public static final String SHARE = "Sharing";
		public static final String UI = "UI interaction";
	}

	public static class Actions {

		public static class RecipeScreen {

			public static String GALLERY_TAP_PHOTO = "Gallery-TapPhoto";
			public static String GALLERY_TAP_BUTTON = "Gallery-TapButton";
			public static String RECIPE_AUTHOR_RECIPE = "RecipeAuthor-recipe";
			/**
			 *  доюавление рецепта в список покупок
			 */
			public static String RECIPE_ADDED_TO_LIST = "Recipe added to shopping list";

			/**
			 *  доюавление рецепта в раздел "Сохранить"
			 */
			public static String RECIPE_ADDED_TO_FAVORITES = "Recipe added to favourites";
			public static String WRITE_COMMENT_DOWN = "WriteCommentDown";
			public static String CHOOSE_PORTIONS = "Choose - Portions_count";
			public static String OPEN_INGREDIENT = "OpenIngredient";
			public static String WRITE_COMMENT_UP = "WriteCommentUp";
			public static String PHOTO_ADD = "PhotoAdd";
			
			public static String RECIPE_REMOVED_FROM_LIST = "Recipe removed from shopping list";
		}
		
		public static class Rate {
			public static final String LIKE = "Recipe voted like";
			public static final String DONE = "Recipe voted done";
			public static final String NONE = "Recipe voted none";
		}
		
		public static final String OPEN_ANOTHER_APP = "openAnotherApp";
		public static final String ENTRY_PROBLEM = "entryProblem";
		public static final String CLEAN_FILTER_RECIPE = "cleanFilterRecipe";
		/**
		 * Same text as ShoppingList.CLEAR, so events sent with either constant carry an identical
		 * action.
		 */
		public static final String CLEAR_SHOPPING_LIST = "Clear shopping list";
		public static final String OPEN_PROFILE_EVALUATE = "OpenProfileEvaluate";
		public static final String OPEN_RECIPE_SUBSCR = "OpenRecipeSubscriptions";	
		public static final String RECIPE = "Recipe";
		public static final String STEP_BY_STEP = "StepByStep";	
		
		public static class Photo {

			public static String PHOTO = "Photo";
			public static String OPEN_USER_FROM_PHOTO = "OpenUserFromPhoto";
			public static String PHOTO_LIKE_SET = "Photo like set";
		}

		public static class ShoppingList {
			public static final String OPEN_OPTIONS = "OpenShopListOptions";
			public static final String SEND = "SendShopList";
			/**
			 * Ends with an underscore, so any text appended after it is joined by that underscore;
			 * COLLAPSE_SHOP_CT_NAME has the same shape.
			 */
			public static final String OPEN_SHOP_CATEGORY_NAME = "OpenShopCategory_";
			public static final String COLLAPSE_SHOP_CT_NAME = "CollapseShopCategory_";
			public static final String CLEAR = "Clear shopping list";
			public static final String ADD_INGREDIENT = "OpenAddIngredient";
			public static final String DIALOG_ADD_INGREDIENT = "AddIngred";
			public static final String DIALOG_CANCEL_INGREDIENT = "CancelAddIngred";
			public static final String MARK_INGREDIENTS = "MarkIngredientByIngredients";
			public static final String UNMARK_INGREDIENTS = "UnmarkIngredientByIngredients";

		}

		public static class User {			
			public static final String OPEN_SOCIAL = "OpenSocialProfile";
			public static final String OPEN_RECIPE_RECIPE = "OpenRecipeRecipesFeed";
			public static final String OPEN_RECIPE_PHOTO = "OpenRecipePhotoFeed";
			public static final String SUBSCRIBE = "Subscribe";	
		}

		public static class Comment {
			public static final String LIKE_SET = "Comment like set";
			public static final String ADDED = "Comment added ";
			public static final String REPLY = "Comment reply";
		}
		
		public static class Menu {
			public static final String RECIPE_BOOK = "menuRecipeBook";
			public static final String SUBSCRIPTIONS = "menuSubscriptions";
			public static final String ALL_RECIPES = "menuAllRecipes";
			public static final String SHOPPING_LIST = "menuShoppingList";
			public static final String PROFILE = "menuProfile";
			public static final String LOGIN = "menuLogin";
		}
	}

	/**
	 * Values for the label argument of the event methods that take one.
	 */
	public static class GALabels {

		public static final String CANCEL_BY_RECIPE_VIEW = "CancelByRecipeView";
		public static final String CONFIRM_BY_RECIPE_VIEW = "ConfirmByRecipeView";
		public static final String START_BY_RECIPE_VIEW = "StartByRecipeView";
	}

	/**
	 * Экраны
	 * 
	 */
	public static class ScreenNames {

		public static final String SEARCH_RESULTS = "search-results";
		public static final String PRECISE_RESULTS = "precise-results";
		/**
		 * Ends with a hyphen, so text appended after it is joined by that hyphen.
		 */
		public static String FILTRED_RECIPES = "fitered-recipes-";
		public static final String MENU_AUTH = "menu-auth";
		public static final String MENU_UNAUTH = "menu-unauth";
		public static final String LOGIN = "login";

		public static String SAVED = "saved";
		public static String ADDED = "added";
		public static String RECOMMENDED = "recommended";
		/**
		 * Unlike most screen names here, this one is already a slash-separated path.
		 */
		public static String SELF_SUBSCRIBES = "user/current/subscription_feed";

		public static final String RECIPES = "recipes";

		public static final String LIST_BY_RECIPES = "shopping_list/by_recipes";

		public static final String LIST_BY_INGREDIENTS = "shopping_list/by_ingredients";
	}
	
	/**
	 * Roots passed as the first argument of getFormedPath, which appends a slash after each, so
	 * FILTER yields "filter-/" rather than a hyphen-joined name.
	 */
	public static class Path {

		public static final String FEED = "feed";
		public static final String INTRO = "intro";
		public static final String USER = "user";
		public static final String RECIPE = "recipe";
		public static final String COMMENTS = "comments";
		public static final String PHOTOS = "photos";
		public static final String INGREDIENT = "ingredient";
		public static final String INGREDIENTS = "ingredients";
		public static final String INSTRUCTIONS = "instructions";
		public static final String FILTER = "filter-";
		public static final String EVALUATE = "evaluate";
	}

	/**
	 * 
	 * Отсылка события в Analytics
	 * 
	 * @param category
	 * @param action
	 * @param label
	 */
	private static void sendEvent(String category, String action, String label) {
		// The three-argument AnalyticsHelper overload carries the label; the two-argument overload
		// below is used when there is none.
		AnalyticsHelper.sendEvent(category, convertString(action), convertString(label));
	}

	/**
	 * Отсылка события в Analytics
	 * 
	 * @param category
	 * @param action
	 */
	private static void sendEvent(String category, String action) {
		AnalyticsHelper.sendEvent(category, convertString(action));
	}

	/**
	 * Категория User content generation.
	 * 
	 * @param action
	 * @param label
	 */
	public static void sendUGCEvent(String action, String label) {
		// Both UGC overloads share this category; the label-less one goes through the two-argument
		// sendEvent.
		sendEvent(Categories.UGC, action, label);
	}

	/**
	 * Категория User content generation. не имеет label.
	 * 
	 * @param action
	 */
	public static void sendUGCEvent(String action) {
		sendEvent(Categories.UGC, action);
	}

	/**
	 * Категория Sharing.
	 * 
	 * @param action
	 * @param label
	 */
	public static void sendSharingEvent(String action, String label) {
		sendEvent(Categories.SHARE, action, label);
	}

	/**
	 * Категория UI interaction.
	 * 
	 * @param action
	 * @param label
	 */
	public static void sendUIEvent(String action, String label) {
		sendEvent(Categories.UI, action, label);
	}

	/**
	 * Категория UI interaction. не имеет label.
	 * 
	 * @param action
	 */
	public static void sendUIEvent(String action) {
		sendEvent(Categories.UI, action);
	}

	/**
	 * 
	 * Отсылка имени экрана в Analytics
	 * 
	 * @param screenName
	 */
	public static void sendScreenName(String screenName) {
		// A null screen name is dropped without sending anything.
		if (screenName != null) {
			AnalyticsHelper.sendScreenName(convertString(screenName));
		}
	}

	public static String getFormedFilterPath(String filterName) {
		// Passes -1 for the id so it is skipped; for example "soups" gives "filter-/soups/".
		return getFormedPath(Path.FILTER, -1, filterName, null);
	}
	
	public static String getFormedUserPath(long id) {
		// No name is given, so id 7 gives "user/7/".
		return getFormedPath(Path.USER, id, null, null);
	}
	
	public static String getFormedUserPath(long id, String userName) {
		return getFormedPath(Path.USER, id, userName, null);
	}
	
	public static String getFormedIngredientPath(long id) {
		return getFormedPath(Path.INGREDIENT, id, null, null);
	}
	
	public static String getFormedIngredientPath(long id, String ingredientName) {
		return getFormedPath(Path.INGREDIENT, id, ingredientName, null);
	}
	
	public static String getFormedRecipePath(long id, String recipeName) {
		// Same as the three-argument form with no tail, so id 42 and "borsch" give
		// "recipe/42/borsch/".
		return getFormedRecipePath(id, recipeName, null);
	}
	
	public static String getFormedRecipePath(long id, String recipeName, String tail) {
		return getFormedPath(Path.RECIPE, id, recipeName, tail);
	}
	
	/**
	 * @param path local id - for /user/123
	 * @param id can be -1 to be omitted
	 * @param name can be null to be omitted
	 * @param tail can be null to be omitted
	 */
	public static String getFormedPath(String path, long id, String name, String tail) {
		// Each optional part after the root is followed by a slash except the tail; root "recipe",
		// id 42, name "borsch" and tail "comments" give "recipe/42/borsch/comments", and with
		// every optional part left out the result is just "recipe/".
		String separator = "/";
		String result = path + separator;
		// -1 is the only value checked, so a real id of -1 is omitted just like a missing one,
		// while zero and other negatives are kept.
		if (id != -1)
			result = result + id + separator;
		// An empty name is not null, so it is still added and produces a doubled slash, e.g.
		// "user/7//".
		if (name != null)
			result = result + name + separator;
		// The tail gets no trailing slash, so a path with a tail ends in the tail text itself.
		if (tail != null)
			result = result + tail;
		return result;
	}

	/**
	 * Заглушка: возвращает строку без изменений.
	 * 
	 * @param str
	 */
	private static String convertString(String str) {
		return str;
	}
}
