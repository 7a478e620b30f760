/*
 * Base IQueryCallback that tracks one running task. execute cancels any unfinished task before it
 * starts a new one from createAndStartTask, and every callback method clears the reference. Its
 * null Looper makes handleResult deliver results on the main thread.
 */
package ru.bribelia.android.global.datalayer;

import android.os.Looper;

import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;

public abstract class SimpleQueryLoader implements IQueryCallback {
	public Future<?> task = null;

	@Override
	public void onSuccess(RequestResult<?> result, Object object) {
		task = null;
	}
	@Override
	public void onFail(RequestResult<?> result, Exception exception) {
		task = null;
	}
	@Override
	public void onCancel() {
		task = null;
	}
	@Override
	public void unhandleStatus(RequestResult<?> result, int status) {
		task = null;
	}
	@Override
	public Looper getLooper() {
		return null;
	}
	
	public abstract Future<?> createAndStartTask();
	
	public void execute() {
		cancel();
		task = createAndStartTask();
	}
	/**
	 * cancel(true) also interrupts the worker if the task has started; a finished or absent task
	 * is left alone.
	 */
	public void cancel() {
		if ((task != null) && (!task.isDone())) {
			task.cancel(true);
		}
	}
}
