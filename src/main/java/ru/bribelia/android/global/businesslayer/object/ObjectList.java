/*
 * ArrayList of entities carrying two optional paging values, maxCount and start, both null unless
 * set by a constructor or by addAll. Item names can be extracted in list order and joined into one
 * string through StringHelper.implode.
 */
package ru.bribelia.android.global.businesslayer.object;

import java.util.ArrayList;

import ru.bribelia.android.global.helper.StringHelper;

/**
 *  Список объектов
 * 
 */
public class ObjectList<T extends ObjectBase> extends ArrayList<T> {
	private static final long serialVersionUID = -3497462080042848793L;
	public Integer maxCount;
	public Integer start;

	public ObjectList(int maxCount) {
		this();
		this.maxCount = maxCount;
	}
	public ObjectList(int maxCount, int start) {
		this(maxCount);
		this.start = start;
	}
	public ObjectList() {}
	
	@Override
	public void clear() {
		// The paging values are nulled together with the items, so a cleared list looks newly
		// created.
		maxCount = null;
		start = null;
		super.clear();
	}

	@Override
	public String toString() {
		return toString(", ");
	}
	
	public boolean addAll(ObjectList<? extends T> members) {
		// Only maxCount is copied from the source list, replacing this one even when the source's
		// is null; start keeps its value.
		this.maxCount = members.maxCount;
		return super.addAll(members);
	}
	
	/**
	 * A linear scan returns the first item with a matching id, or null when none matches.
	 */
	public T getById(long id) {
		for (T item: this) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}
	
	public String[] extractNames() {
		String[] names = new String[size()];
		for (int i = 0; i < size();i++) {
			names[i] = get(i).name;
		}
		return names;
	}

	public String toString(String delimiter) {
		return toString(delimiter, size(), "");
	}

	public String toString(String delimiter, int maxCount, String truncatedPostfix) {
		return StringHelper.implode(extractNames(), maxCount, delimiter, truncatedPostfix);
	}
}
