/*
 * Supplies an object factory whose JSON hook builds nothing: createObjectFromJson returns null for
 * every class id and JSON object.
 */
package ru.bribelia.eda.businesslayer;

import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.ObjectFactory;
import ru.bribelia.android.global.businesslayer.object.ObjectBase;

public class EdaObjectFactory extends ObjectFactory {

    public static final String TAG = "businesslayer.EdaObjectFactory";

    @Override
    public ObjectBase createObjectFromJson(int clsId, JSONObject jsonObject) {
        return null;
    }
}
