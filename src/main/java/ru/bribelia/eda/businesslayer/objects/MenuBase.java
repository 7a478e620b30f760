/*
 * Minimal menu object with class id 14. The JSON constructor relies entirely on ObjectBase parsing
 * and does not assign classId, but getClassId still returns 14.
 */
package ru.bribelia.eda.businesslayer.objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;

public class MenuBase extends ObjectBase {

    private static final long serialVersionUID = 7130761208443588027L;
    public static final int CLASS_ID = 14;

    public MenuBase() {
        super();
        classId = CLASS_ID;
    }

    public MenuBase(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }
}
