/*
 * Holds API method name strings as public static final constants on top of those inherited from
 * GlobalApiMethodNames; the class has no methods or state, so each member is only a fixed string.
 */
package ru.bribelia.eda;

import ru.bribelia.android.global.constants.GlobalApiMethodNames;

/**
 * Inherited method names are also reachable as MethodNames.x, and a same-named field declared here
 * hides the parent's one.
 */
public class MethodNames extends GlobalApiMethodNames {
    public static final String UPDATE_IN_COOKBOOK = "updateInCookbook";
    /**
     * The string is "restoreCookbook", without the "In" that the constant's name carries.
     */
    public static final String RESTORE_IN_COOKBOOK = "restoreCookbook";
    /**
     * LIKE's value is "voteup", so searching for the string will not find uses of the constant
     * name.
     */
    public static final String LIKE = "voteup";
    public static final String DELETE_COMMENT = "deleteComment";
    public static final String LIST_COMMENTS = "listComments";
    public static final String SYNCHRONIZE = "synchronize";
    public static final String ADD_COMMENT = "addComment";
    public static final String GET_CURRENT_USER = "getCurrentUser";
    public static final String RECALCULATE_PORTIONS = "recalculatePortions";
    public static final String CLAIM_COMMENT = "claimComment";
    public static final String GET_RECIPE_LIST_BY_INGREDIETN = "getRecipeListByIngredient";
    public static final String FOLLOW_USER = "followUser";
    public static final String GET_RECIPES_RECOMMENDED_BY_USER = "getRecipesRecommendedByUser";
    public static final String GET_USER_FEED = "getUserFeed";
    public static final String GET_SUBSCRIPTION_FEED = "getSubscriptionFeeds";
    public static final String GET_RECIPES_CREATED_BY_USER = "getRecipesCreatedByUser";
    /**
     * GET_FAVORITE_BY_USER's value is "getFavoriteFullRecipes", another case where the name and
     * the string differ.
     */
    public static final String GET_FAVORITE_BY_USER = "getFavoriteFullRecipes";
    public static final String RATE_RECIPE = "rateRecipe";
    public static final String GET_USERS_RECOMMENDING_RECIPE = "getUsersRecommendingRecipe";
    public static final String GET_RECIPE_PHOTOS = "getRecipePhotos";
    public static final String GET_GROUPING_TAG_LIST = "getGroupingTagList";
    public static final String GET_TAG_LIST = "getTagList";
    public static final String SEARCH = "search";
    public static final String UPLOAD_RECIPE_PHOTO = "uploadRecipePhoto";
    public static final String DELETE_RECIPE_PHOTO = "deleteRecipePhoto";
}
