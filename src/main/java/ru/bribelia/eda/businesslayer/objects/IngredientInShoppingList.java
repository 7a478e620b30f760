/*
 * Extends a recipe-ingredient link with a boolean status read from JSON or a cursor row, and
 * writes it alongside the parent's columns.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class IngredientInShoppingList extends IngredientInRecipe {

	private static final long serialVersionUID = -4093939628571370236L;

    public boolean status;

    public IngredientInShoppingList(JSONObject o) throws JSONException {
        super(o);
        status = JsonHandler.getBooleanField(o, "status");
    }

    public IngredientInShoppingList(Cursor c) {
        super(c);
        // Wraps the cursor again; when the row has no data, status stays false.
        CursorHandler ch = new CursorHandler(c);
        if (ch.existData == false) {
            return;
        }
        status = ch.getBooleanField("status");
    }

    public ContentValues toContentValues() {
    	// The parent supplies the link columns, including the measureId choice; status is appended
    	// last.
    	ContentValues cv = super.toContentValues();
    	cv.put("status", status);
        return cv;
    }
}
