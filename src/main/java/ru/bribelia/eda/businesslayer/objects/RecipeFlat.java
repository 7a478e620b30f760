/*
 * Adds the author name and the lists of tag and ingredient names to a base recipe. These come
 * either from JSON string arrays or from cursor columns that hold the names joined by semicolons.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class RecipeFlat extends RecipeBase {
    private static final long serialVersionUID = -4386311653702886737L;
    public String authorName = "";
    public String[] tagNames;
    public String[] ingredientNames;

    public RecipeFlat(Cursor cursor) {
        super(cursor);
        CursorHandler ch = new CursorHandler(cursor);
        if (ch.existData) {
            authorName = ch.getStringField("authorName");
            ingredientNames = getStringArrayFromCursor(ch, "ingredientNames");
            tagNames = getStringArrayFromCursor(ch, "tagNames");
            // When the row has a shoppingListPortionsCount column, its value overrides the
            // portionsCount read by the base constructor.
            if (ch.hasField("shoppingListPortionsCount")) {
                portionsCount = ch.getIntField("shoppingListPortionsCount");
            }
        }
    }

    public RecipeFlat(JSONObject json) throws JSONException {
        super(json);
        authorName = JsonHandler.getStringField(json, "authorName");
        ingredientNames = JsonHandler.getStringArrayField(json, "ingredientNames");
        tagNames = JsonHandler.getStringArrayField(json, "tagNames");
    }

    /**
     * Splits a semicolon-joined column, for example "salt;sugar" gives ["salt", "sugar"]. An empty
     * column yields a one-element array holding an empty string, and split drops trailing empty
     * parts.
     */
    private String[] getStringArrayFromCursor(CursorHandler ch, String columnName) {
        return ch.getStringField(columnName).split("\\;");
    }
}
