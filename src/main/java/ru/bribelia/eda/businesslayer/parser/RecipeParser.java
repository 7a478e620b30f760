/*
 * Converts server JSON into ObjectList collections. createList reads maxCount, start and the
 * "objects" array, and builds each element through createObject, which calls the target class's
 * public JSONObject constructor by reflection. getRecipeList takes that path for RecipeFull and
 * copies the result into a new list, while getIngredientInRecipe calls the IngredientInRecipe
 * constructor directly. JSONException is the only failure that reaches callers; other construction
 * failures are printed and yield null elements.
 */
package ru.bribelia.eda.businesslayer.parser;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;
import ru.bribelia.eda.businesslayer.objects.RecipeFull;

public class RecipeParser {

    public static <T extends ObjectBase> ObjectList<T> createList(JSONObject json, Class<? extends T> clss) throws JSONException {
        ObjectList<T> objectList = new ObjectList<T>(JsonHandler.getIntField(json, "maxCount"), JsonHandler.getIntField(json, "start"));
        // A missing or non-array "objects" value throws JSONException and fails the whole list; an
        // empty array gives an empty list.
        JSONArray objectsArray = json.getJSONArray("objects");
        for (int i = 0; i < objectsArray.length(); i++) {
            JSONObject item = objectsArray.getJSONObject(i);
            objectList.add(createObject(item, clss));
        }
        return objectList;
    }

    /**
     * getConstructor finds only public constructors, so a class without a public JSONObject
     * constructor, an abstract class, or any non-JSON exception ends in a printed stack trace and
     * a null result.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ObjectBase, C extends T> C createObject(JSONObject json, Class<C> clss) throws JSONException {
        ObjectBase object = null;

        try {
            Constructor<?> constructor = clss.getConstructor(JSONObject.class);
            object = (ObjectBase) constructor.newInstance(json);
        } catch (Exception e) {
            // Reflection wraps constructor exceptions in InvocationTargetException, so a
            // JSONException thrown inside the constructor is unwrapped and rethrown.
            if (e instanceof InvocationTargetException && e.getCause() instanceof JSONException) {
                throw (JSONException) e.getCause();
            } else if (e instanceof JSONException) {
                throw (JSONException) e;
            } else {
                e.printStackTrace();
            }
        }

        return (C) object;
    }

    /**
     * The returned list comes from the no-argument constructor, so it does not receive the
     * maxCount and start values read by createList.
     */
    public static ObjectList<RecipeFull> getRecipeList(String jsonData) throws JSONException {
        ObjectList<RecipeFull> recipeFlats = null;
        JSONObject item = new JSONObject(jsonData);
        ObjectList<RecipeFull> recipeBaseObjectList = createList(item, RecipeFull.class);
        recipeFlats = new ObjectList<RecipeFull>();
        for (RecipeBase recipeBase : recipeBaseObjectList) {
            recipeFlats.add((RecipeFull) recipeBase);
        }
        return recipeFlats;
    }

    public static ObjectList<IngredientInRecipe> getIngredientInRecipe(String jsonData) throws JSONException {
        // Paging fields are ignored here; only the "objects" array is read.
        JSONArray array = new JSONObject(jsonData).getJSONArray("objects");
        ObjectList<IngredientInRecipe> list = new ObjectList<IngredientInRecipe>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            list.add(new IngredientInRecipe(item));
        }
        return list;
    }
}
