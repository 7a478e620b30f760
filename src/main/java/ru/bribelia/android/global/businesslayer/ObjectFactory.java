/*
 * Abstract hook that builds an ObjectBase subclass from JSON, choosing the type by a numeric class
 * id.
 */
package ru.bribelia.android.global.businesslayer;

import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;

public abstract class ObjectFactory {
	public abstract ObjectBase createObjectFromJson(int classId, JSONObject item);
}
