/*
 * Represents an ingredient as it appears in lists or recipes, with photo, recipe count,
 * description flag and a quantity in a given measure. The cursor path reads flat columns and
 * builds the MeasureFlat from the same row. The JSON path parses a nested "measure" object but
 * never sets measureId. equals and hashCode use the base identity plus photoUrl, recipesCount and
 * hasDescription.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class IngredientFlat extends IngredientBase {

	private static final long serialVersionUID = -5245668778750981554L;

    public String photoUrl  = "";

    public int recipesCount;

    // Если true, то для ингредиента имеется описание
	public boolean hasDescription;

    /**
     * Read with getIntField and widened to long. JSON-built objects keep 0 unless it is set later.
     */
    public long measureId;


	public double quantity;

    public MeasureFlat measure;

    public IngredientFlat(Cursor c) {
        super(c);
        CursorHandler ch = new CursorHandler(c);
        if (ch.existData == false) {
            return;
        }
        photoUrl = ch.getStringField("photoUrl");
        recipesCount = ch.getIntField("recipesCount");
        hasDescription = ch.getBooleanField("hasDescription");
        measureId = ch.getIntField("measureId");
        quantity = ch.getDoubleField("quantity");

        // Parsed from the same cursor row, so the row must carry MeasureFlat's columns as well.
        measure = new MeasureFlat(c);
    }
    
    public IngredientFlat(JSONObject o, long recipeId) throws JSONException {
        super(o);
        // Without a "measure" key the field stays null.
        if (o.has("measure")) {
            JSONObject objectJSON = o.getJSONObject("measure");
            this.measure = new MeasureFlat(objectJSON);
            }
        photoUrl = JsonHandler.getStringField(o, "photoUrl");
        recipesCount = JsonHandler.getIntField(o, "recipesCount");
        hasDescription = JsonHandler.getBooleanField(o, "hasDescription");
        quantity = JsonHandler.getDoubleField(o, "quantity");
    }

    /**
     * Adds only measureId and quantity; photoUrl, recipesCount and hasDescription are not written
     * here.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("measureId", measureId);
        cv.put("quantity", quantity);
        return cv;
    }

    /**
     * quantity, measureId and measure play no part, so two entries differing only in amount
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        IngredientFlat that = (IngredientFlat) o;

        if (recipesCount != that.recipesCount) return false;
        if (hasDescription != that.hasDescription) return false;
        // Null-safe: two null photoUrls match; a null and a non-null photoUrl do not.
        return !(photoUrl != null ? !photoUrl.equals(that.photoUrl) : that.photoUrl != null);

    }

    /**
     * Mixes in the same fields as equals with the usual 31 multiplier; for example, hasDescription
     * true adds 1 in the last step.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (photoUrl != null ? photoUrl.hashCode() : 0);
        result = 31 * result + recipesCount;
        result = 31 * result + (hasDescription ? 1 : 0);
        return result;
    }

    /**
     * For name "Salt" and quantity 2.5 this gives "Salt  = 2.5", using the inherited name and two
     * spaces before the equals sign.
     */
    public String toString() {
        return name + "  = " + quantity;
    }

}
