/*
 * ObjectList fixed to plain ObjectBase items, adding only a serialization version id.
 */
package ru.bribelia.android.global.businesslayer.object;

/**
 *  Список простых объектов
 * 
 */
public class SimpleObjectList extends ObjectList<ObjectBase> {
	private static final long serialVersionUID = 2434129408685922149L;
}
