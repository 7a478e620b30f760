/*
 * Passes the JSON item unchanged to ApiResult and adds a public object field that this constructor
 * leaves unset.
 */
package ru.bribelia.eda.datalayer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.provider.online.ApiResult;

public class EdaApiResult extends ApiResult {
    public ObjectBase object;

    public EdaApiResult(JSONObject item) throws JSONException {
        super(item);
    }
}
