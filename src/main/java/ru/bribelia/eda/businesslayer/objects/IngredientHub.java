/*
 * Holds a status flag, a name, a quantity kept as text, and a child list of ObjectBase items that
 * starts empty, using only the default constructor.
 */
package ru.bribelia.eda.businesslayer.objects;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;

public class IngredientHub extends ObjectBase {

	private static final long serialVersionUID = 1616019801103835639L;

    public boolean status;

    public String name  = "";

    public String quantity  = "";

    public ObjectList<ObjectBase> children = new ObjectList<ObjectBase>();

}
