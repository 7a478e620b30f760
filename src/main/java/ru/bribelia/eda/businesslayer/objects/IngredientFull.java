/*
 * Represents the detailed view of an ingredient. From a cursor it reads only description and
 * recipesCount on top of IngredientBase, leaving photo, recipe and measures null. From JSON it
 * also builds the measure list and the optional nested photo and recipe. toContentValues stores
 * only the two flat fields.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class IngredientFull extends IngredientBase {

	private static final long serialVersionUID = 1119867260310317205L;

    public PhotoFlat photo;

    public RecipeFlat recipe;

    public String description  = "";

    /**
     * Declared here independently of IngredientFlat.recipesCount, since both extend IngredientBase
     * directly.
     */
    public int recipesCount;

	public ObjectList<MeasureFlat> measures;


    public IngredientFull(Cursor c) {
        super(c);
        CursorHandler ch = new CursorHandler(c);
        if (ch.existData == false) {
            return;
        }
        description = ch.getStringField("description");
        recipesCount = ch.getIntField("recipesCount");
    }

    public IngredientFull(JSONObject o) throws JSONException {
        super(o);
        description = JsonHandler.getStringField(o, "description");
        // Allocated before the key check, so every JSON-built object has a list, empty when
        // "measures" is absent; cursor-built ones have null.
        measures = new ObjectList<MeasureFlat>();
        if (o.has("measures")) {
			JSONArray objectJSONMeasures = o.getJSONArray("measures");
			// Keeps the JSON array order; a non-object element makes getJSONObject throw.
			for (int i = 0; i < objectJSONMeasures.length(); i++) {
				JSONObject objectJSONMeasure = objectJSONMeasures
						.getJSONObject(i);
				MeasureFlat measure = new MeasureFlat(objectJSONMeasure);
				measures.add(measure);
			}
		}
        if (o.has("photo")) {
            JSONObject objectJSON = o.getJSONObject("photo");
            this.photo = new PhotoFlat(objectJSON);
        }
        if (o.has("recipe")) {
            JSONObject objectJSON = o.getJSONObject("recipe");
            this.recipe = new RecipeFlat(objectJSON);
        }
        recipesCount = JsonHandler.getIntField(o, "recipesCount");
    }

    /**
     * Nested photo, recipe and measures are not written; only description and recipesCount join
     * the base columns.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("description", description);
        cv.put("recipesCount", recipesCount);
        return cv;
    }
}
