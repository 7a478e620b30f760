/*
 * Lists table name strings as public static final constants, adding to those inherited from
 * GlobalTableNames; there are no methods or state.
 */
package ru.bribelia.eda;

import ru.bribelia.android.global.constants.GlobalTableNames;

/**
 * A field declared here with a name GlobalTableNames already uses hides the inherited one when
 * read as TableNames.x.
 */
public class TableNames extends GlobalTableNames {
    public static final String TAG                    = "tag";
    public static final String USER                   = "user";
    public static final String COMMENT                = "comment";
    public static final String RECIPE_IN_SHOPPING_LIST = "recipeInShoppingList";
    
    public static final String RECIPE                 = "recipe";
    public static final String STEP                   = "step";
    public static final String MEASURE                = "measure";
    public static final String INGREDIENT             = "ingredient";
    /**
     * FAV_RECIPE's value is the only one with an underscore; the others are single words or
     * camelCase such as recipeInShoppingList.
     */
    public static final String FAV_RECIPE             = "fav_recipe";
    
    public static final String USER_INGREDIENT        = "userIngredient";
    public static final String INGREDIENT_IN_SHOPPING_LIST = "ingredientInShoppingList";
    public static final String OTHER_IN_SHOPPING_LIST = "otherInShoppingList";
    public static final String ACTION_LOG             = "actionLog";
    public static final String INGREDIENT_IN_RECIPE   = "ingredientInRecipe";
    
    /**
     * From here the modifiers read final static instead of static final; the order has no effect.
     */
    public final static String PHOTO                   = "photo";
    public final static String GROUPING_TAG        = "groupingTag";
    public final static String VIDEO                = "video";
    public final static String INSTRUMENT             = "instrument";
    
    public final static String MENU                  = "menu";
}
