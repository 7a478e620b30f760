/*
 * Runs query Runnables on background threads and hands each RequestResult back to an
 * IQueryCallback on a Looper thread. executeQuery runs work concurrently on a cached pool, while
 * executeQueryInQueue runs tasks one at a time in submission order. handleResult binds a
 * QueryHandler to the callback's Looper, or to the main Looper when the callback gives none, and
 * posts the result there, where its status picks which callback method runs.
 */
package ru.bribelia.android.global.datalayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.util.ALog;

public class QueryExecutor {
	private static final String TAG = "global.datalayer.QueryExecutor";
	private final ExecutorService mQueueExecutor = Executors.newSingleThreadExecutor();
	private final ExecutorService mPoolExecutor = Executors.newCachedThreadPool(); 
	
	protected QueryExecutor() {
		
	}

	public Future<?> executeQuery(Runnable runnable) {
		return mPoolExecutor.submit(runnable);
	}
	
	/**
	 * Goes to a single worker thread, so queued tasks never overlap and each one starts only after
	 * the previous one has ended.
	 */
	public Future<?> executeQueryInQueue(Runnable runnable) {
		return mQueueExecutor.submit(runnable);
	}
	
	protected static void handleResult(RequestResult<?> result, IQueryCallback callback) {
		QueryHandler handle;
		if (callback != null) {
			if (callback.getLooper() == null) {
				handle = new QueryHandler(callback, Looper.getMainLooper());
			} else {
				handle = new QueryHandler(callback, callback.getLooper());
			}
			// The status becomes the message's what field, and the result travels in obj, where
			// dispatchMessage reads it back.
			handle.obtainMessage(result.getStatus(), result).sendToTarget();
		}
	}
	
	protected static class QueryHandler extends Handler {
		private final IQueryCallback mCallback;
		public QueryHandler(IQueryCallback callback, Looper looper) {
			super(looper);
			mCallback = callback;
		}
		@Override
		public void dispatchMessage(Message msg) {
			RequestResult<?> result = (RequestResult<?>) msg.obj;
			
			if (result != null) {
				try {
					// status codes: 0 - fail, 1 - success, 2 - cancel
					switch (result.getStatus()) {
						case 1:
							mCallback.onSuccess(result, result.getResult());
							break;
						case 0:
							mCallback.onFail(result, result.getException());
							break;
						case 2:
							mCallback.onCancel();
							break;
						default:
							mCallback.unhandleStatus(result, result.getStatus());
					}
				} catch (Exception e) {
					// Exceptions thrown inside a callback method are logged and swallowed, so they
					// do not propagate into the Looper thread.
					ALog.e(TAG, "Error: " + e);
				}
			}
		}
	}
}
