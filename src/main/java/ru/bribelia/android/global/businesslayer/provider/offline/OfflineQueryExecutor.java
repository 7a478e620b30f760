/*
 * Supplies one shared executor for offline queries and a Runnable base that runs a query against
 * the application's OfflineDataAccessor and reports through a callback.
 */
package ru.bribelia.android.global.businesslayer.provider.offline;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.datalayer.OfflineDataAccessor;
import ru.bribelia.android.global.datalayer.QueryExecutor;

public class OfflineQueryExecutor extends QueryExecutor {
	public static final String TAG = "global.online.OfflineQueryExecutor";
	
	public static OfflineQueryExecutor getInstance() {
		// Double-checked locking: the unlocked check skips synchronizing once the instance exists,
		// and volatile on sInstance lets other threads see a fully built instance.
		if (sInstance == null)
			synchronized (OfflineQueryExecutor.class) {
				if (sInstance == null) {
					sInstance = new OfflineQueryExecutor();
				}
			}
		return sInstance;
	}
	
	public static abstract class QueryRunnable<R> implements Runnable {
		
		private final IQueryCallback mCallback;
		
		public QueryRunnable(IQueryCallback callback) {
			super();
			mCallback = callback;
		}

		@Override
		public final void run() {
			// Any exception from execute, a cancel included, is caught and stored, so run never
			// throws; the result, success or not, always goes to handleResult with this runnable's
			// callback.
			RequestResult<R> result = new RequestResult<R>();
			try {
				R value = execute(GlobalApplication.getOfflineDataAccessor());
				result.setResult(value);
			}
			catch (Exception e) {
				e.printStackTrace();
				result.setException(e);
			}
			handleResult(result, mCallback);
		}
		
		protected abstract R execute(OfflineDataAccessor accessor) throws Exception;
	}
	
	private static volatile OfflineQueryExecutor sInstance;
}
