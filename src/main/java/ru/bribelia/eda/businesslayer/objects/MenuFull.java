/*
 * Builds a menu from JSON exactly as MenuBase does and adds no fields; the parse may throw
 * JSONException.
 */
package ru.bribelia.eda.businesslayer.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFull extends MenuBase {
    private static final long serialVersionUID = -2380914573185037712L;

    public MenuFull(JSONObject json) throws JSONException {
        super(json);
    }
}
