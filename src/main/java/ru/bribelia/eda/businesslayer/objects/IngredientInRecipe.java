/*
 * Links a recipe to an ingredient with a measure, quantity, priority and portions count. Neither
 * constructor passes the source to ObjectBase, so the inherited fields come from its no-arg
 * constructor. The cursor path can also build the nested measure and ingredient from joined
 * columns. toContentValues writes only the link columns.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class IngredientInRecipe extends ObjectBase {

    private static final long serialVersionUID = -6612740431390802194L;

    public long recipeId;

    public long ingredientId;

    public IngredientFlat ingredient;
    
    public long measureId;

    public MeasureFlat measure;

    public double quantity;

    public int priority;

    public int portionsCount;

    /**
     * Sets recipeId, ingredientId, portionsCount, quantity and the optional measure. measureId,
     * priority and ingredient keep their defaults on this path.
     */
    public IngredientInRecipe(JSONObject o) throws JSONException {
        recipeId = JsonHandler.getLongField(o, "recipeId");
        ingredientId = JsonHandler.getLongField(o, "ingredientId");

        portionsCount = JsonHandler.getIntField(o, "portionsCount");

        if (o.has("measure")) {
            JSONObject objectJSON = o.getJSONObject("measure");
            this.measure = new MeasureFlat(objectJSON);
        }

        quantity = JsonHandler.getDoubleField(o, "quantity");
        
    }


    public IngredientInRecipe(Cursor c) {
        CursorHandler ch = new CursorHandler(c);
        if (ch.existData == false) {
            return;
        }
        recipeId = ch.getLongField("recipeId");
        ingredientId = ch.getLongField("ingredientId");

        measureId = ch.getLongField("measureId");
        portionsCount = ch.getIntField("portionsCount");
        quantity = ch.getDoubleField("quantity");
        priority = ch.getIntField("priority");

        // Runs only when the row carries joined measure columns. MeasureFlat reads the whole row,
        // then its id and name are replaced by the "measure_"-prefixed values.
        if (ch.hasField("measure_id")) {
            measure = new MeasureFlat(c);
            measure.id = ch.getLongField("measure_id");
            measure.name = ch.getStringField("measure_name");
        }

        // Same pattern for the ingredient: IngredientFlat parses the row, then takes
        // "ingredient_id" and "ingredient_name" as its id and name.
        if (ch.hasField("ingredient_id")) {
            ingredient = new IngredientFlat(c);
            ingredient.id = ch.getLongField("ingredient_id");
            ingredient.name = ch.getStringField("ingredient_name");
        }
    }

    public ContentValues toContentValues() {
        // Starts from an empty ContentValues, not super.toContentValues, so no base columns are
        // written.
        ContentValues cv = new ContentValues();
        cv.put("recipeId", recipeId);
        cv.put("ingredientId", ingredientId);

        // A present measure wins. A JSON-built link with measure id 7 stores measureId 7 even
        // though its measureId field is 0.
        if (measure != null) {
            cv.put("measureId", measure.id);
        } else {
            cv.put("measureId", measureId);
        }

        cv.put("portionsCount", portionsCount);
        cv.put("quantity", quantity);
        cv.put("priority", priority);
        
        return cv;
    }


}
