/*
 * Collects request and response key strings as public static final constants, adding to those
 * inherited from GlobalFieldNames. It has no methods or mutable state, so every member is a fixed
 * string reached as FieldNames.name.
 */
package ru.bribelia.eda;

import ru.bribelia.android.global.constants.GlobalFieldNames;

/**
 * Through this subclass the inherited constants are also reachable as FieldNames.x, and any field
 * declared here under a name the parent already uses hides the parent's field for such references.
 */
public class FieldNames extends GlobalFieldNames {
	// Параметры методов
    public static final String userId = "userId";
    /**
     * Each value is a literal in a static final String, making it a compile-time constant that
     * javac copies into every class using it, so after changing a value those classes must be
     * rebuilt too.
     */
    public static final String recipeId = "recipeId";
    public static final String parentId = "parentId";
    public static final String commentId = "commentId";
    public static final String photoId = "photoId";
    public static final String ingredientId = "ingredientId";

    public static final String note = "note";
    public static final String genetiveName = "genetiveName";
    public static final String type = "type";
    public static final String city = "city";
    /**
     * syncDate and lastSyncDate further down are separate keys with separate strings.
     */
    public static final String syncDate = "syncDate";
    public static final String sex = "sex";
    public static final String measureId = "measureId";

    public static final String quantity = "quantity";
    /**
     * The values of added, modified and deleted equal the name fields of ActionType.ADDED,
     * MODIFIED and DELETED in CommonConstants, so editing one side alone breaks that match.
     */
    public static final String added = "added";
    public static final String modified = "measures";
    public static final String deleted = "deleted";
    public static final String lastSyncDate = "lastSyncDate";
    public static final String portions = "portions";
    public static final String action = "action";

    // Ответ сервера
    public static final String object = "object";
    public static final String objectLinks = "objectLinks";
    public static final String instruments = "instruments";
    public static final String recipes = "recipes";
    /**
     * recipe and recipes, like measure and measures or photo and photos, differ only by the final
     * s, so each pair is two distinct keys.
     */
    public static final String recipe = "recipe";
    public static final String value = "value";
    public static final String measure = "measure";
    public static final String measures = "measures";
    public static final String completed = "completed";

    public static final String urlName = "urlName";
    /**
     * networkID ends in capital ID, unlike userId or photoId, and String.equals is case-sensitive,
     * so "networkId" would be a different key.
     */
    public static final String networkID = "networkID";
    public static final String socialNetworks = "socialNetworks";
    public static final String color = "color";
    public static final String priority = "priority";
    /**
     * portions, portionsCount, portionsMin and shoppingListPortionsCount are four distinct keys
     * even though all concern portions.
     */
    public static final String portionsCount = "portionsCount";
    public static final String portionsMin = "portionsMin";
    public static final String recipesCount = "recipesCount";
    public static final String likeCount = "likeCount";
    public static final String parentTag = "parentTag";
    public static final String text = "text";
    public static final String isInCookbook = "isInCookbook";
    public static final String timeToCook = "timeToCook";
    public static final String rate = "rate";
    public static final String cookedCount = "cookedCount";
    public static final String recommendedCount = "recommendedCount";
    public static final String editorsChoice = "editorsChoice";
    public static final String length = "length";
    public static final String instrumentalName = "instrumentalName";
    public static final String announce = "announce";

    public static final String copyright = "copyright";
    public static final String description = "description";
    public static final String photo = "photo";
    public static final String datePublished = "datePublished";
    public static final String isDimentionless = "isDimentionless";
    public static final String ingredientsInRecipe = "ingredientsInRecipe";
    public static final String shoppingListPortionsCount = "shoppingListPortionsCount";
    public static final String ingredients = "ingredients";
    public static final String steps = "steps";
    public static final String tags = "tags";
    public static final String videos = "videos";

    public static final String author = "author";
    public static final String userComplained = "userComplained";
    public static final String photos = "photos";
    public static final String authorName = "authorName";
    public static final String authorAvatarUrl = "authorAvatarUrl";
    public static final String authorId = "authorId";
    public static final String photoActivityCount = "photoActivityCount";
    public static final String photoCount = "photoCount";
    public static final String recipeActivityCount = "recipeActivityCount";
    public static final String commentCount = "commentCount";
    public static final String feedTypes = "feedTypes";

    public static final String isFollowByCurrentUser = "isFollowByCurrentUser";
    public static final String followingCount = "followingCount";
    public static final String followersCount = "followersCount";
    public static final String userLiked = "userLiked";
    public static final String linkToUserProfile = "linkToUserProfile";
    public static final String userProfileUrl = "userProfileUrl";
    
    public static final String date = "date";

    public static final String needToBePrepared = "needToBePrepared";
    
    public static final String userDisplayName = "userDisplayName";
    public static final String about = "about";
    public static final String avatarUrl = "avatarUrl";
    public static final String photoUrl = "photoUrl";
    public static final String posterUrl = "posterUrl";
    public static final String siteUrl = "siteUrl";
    
    /**
     * nameForFive, nameForHalf and nameForTwo are three separate keys, and genetiveName and
     * instrumentalName above are two more, so the word-form keys are spread across the class
     * rather than grouped.
     */
    public static final String nameForFive = "nameForFive";
    public static final String nameForHalf = "nameForHalf";
    public static final String nameForTwo = "nameForTwo";
    
    public static final String tagNames = "tagNames";
    public static final String hasDescription = "hasDescription";
    
    public static final String groupingTagShortName = "groupingTagShortName";
    public static final String parentTagName = "parentTagName";
    
    public static final String ingredientNames = "ingredientNames";
    
    public static final String isDeletable = "isDeletable";
    
    public static final String actionLogType = "actionLogType";
    public static final String searchName = "searchName";
    
    public static final String shortName = "shortName";
}
