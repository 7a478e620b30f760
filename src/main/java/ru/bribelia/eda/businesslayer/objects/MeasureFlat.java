/*
 * Adds nothing to MeasureBase: both constructors delegate, and toContentValues returns the
 * parent's values unchanged, so parsing and storage behave exactly as for the base measure.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureFlat extends MeasureBase {

    private static final long serialVersionUID = 5543147272918695984L;

    public MeasureFlat(JSONObject json) throws JSONException {
        super(json);
    }

    public MeasureFlat(Cursor cursor) {
        super(cursor);
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues contentValues = super.toContentValues();

        return contentValues;
    }
}
