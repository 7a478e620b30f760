package ru.bribelia.android.global.businesslayer.provider.online;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.datalayer.QueryExecutor;

/**
 * Этот класс исполняет запросы по сети,
 * обеспечивает множественный доступ к таким запросам из разных методов провайдера,
 * либо напрямую из UI 
 * (для реализации "однопоточных" запросов нужно использовать метод executeQueryInQueue)
 */
public class OnlineQueryExecutor extends QueryExecutor {
	
	public static final String TAG = "global.online.OnlineQueryExecutor";
	
	private static volatile OnlineQueryExecutor sInstance;
	
	/**
	 * Double-checked locking; the volatile field makes the fully built instance visible to other
	 * threads.
	 */
	public static OnlineQueryExecutor getInstance(){
		OnlineQueryExecutor inst = sInstance;
		if (inst == null){
			synchronized (OnlineQueryExecutor.class) {
				inst = sInstance;
				if (inst == null){
					inst = new OnlineQueryExecutor();
					sInstance = inst;
				}
			}
		}
		return inst;
	}
	
	
	public static abstract class QueryRunnable<R> implements Runnable{

		private final IQueryCallback mCallback;
		
		public QueryRunnable(IQueryCallback callback){
			mCallback = callback;
		}
		
		/**
		 * Final so subclasses cannot skip result packaging; they implement execute only.
		 */
		@Override
		public final void run() {
			RequestResult<R> requestResult = new RequestResult<R>();
			try{
				// Both a value and any exception end up in one RequestResult, so the callback
				// always runs exactly once per run.
				R result = execute();
				requestResult.setResult(result);
			}catch(Exception ex){
				ex.printStackTrace();
				requestResult.setException(ex);
			}
			handleResult(requestResult, mCallback);			
		}
		
		
		/**
		 * Собственно выполнения метода, результат или исключение 
		 * автоматически обрабатывается в фоновом потоке
		 * @return результат выполнения
		 * @throws Exception
		 */
		protected abstract R execute() throws Exception;
		
	}
}
