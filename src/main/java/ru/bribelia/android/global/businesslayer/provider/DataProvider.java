/*
 * Base for providers that load, list and remove business objects by id, each in a synchronous form
 * and a callback-taking asynchronous form. The base versions return null or do nothing, so a
 * subclass overrides the ones it supports and supplies the two executors that run its queries.
 */
package ru.bribelia.android.global.businesslayer.provider;

import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.datalayer.IQueryCallback;

public abstract class DataProvider {
	/**
	 * Marker for an absent id; the offline provider also returns it as the first local id when no
	 * lower one can be derived.
	 */
	public static final long NO_ID = -1;

	public ObjectBase get(long id) throws Exception {
		return null;
	}

	public ObjectList<? extends ObjectBase> getList(int start, int count) throws Exception {
		return null;
	}

	public void remove(long id) throws Exception {
		
	}

	public Future<?> getAsync(long id, IQueryCallback callback) {
		return null;
	};

	public Future<?> getListAsync(int start, int count, IQueryCallback callback) {
		return null;
	};

	public Future<?> removeAsync(long id, IQueryCallback callback) {
		return null;
	};

	protected abstract Future<?> executeQuery(Runnable runnable);

	protected abstract Future<?> executeQueryInQueue(Runnable runnable);
}
