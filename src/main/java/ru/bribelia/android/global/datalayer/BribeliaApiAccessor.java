package ru.bribelia.android.global.datalayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.GlobalRegistry;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.android.global.exceptions.BribeliaExpiredSessionException;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.util.ALog;

/**
 * Данный объект производит запрос к API приложения и возвращает
 * ответ сервера в виде строки. 
 * В случае, если возникли ошибки при выполнении запроса,
 * будет выброшено исключение
 * Стоит отметить, что для каких-либо преобразований нужно совместное использование 
 * ApiQuery (т.к. в принципе, он является полноправным представителем значений по умолчанию)
 * и BribeliaApiAccessor (итоговое обращение к серверу, подстановка одного SessionId для большого
 * числа вызовов)
 * 
 *
 */
public  class BribeliaApiAccessor {

	/**
	 * Количество попыток переподключения к серверу для часто используемых запросов
	 */
	public static final int ATTEMPT_MAX_COUNT = 3;
	
	/**
	 * Время ожидания переподключения в случае неудачного запроса
	 * Задается в мс
	 */
	public static final int ATTEMPT_RECONNECT_WAIT = 1380;	
	
	public static final String TAG = "global.datalayer.BribeliaApiAccessor";
	
	protected static final String LOG_CACHE_GET = "Cache item is founded for %1$s";

	protected static final String LOG_CACHE_REMOVE = "Cache item is removed for %1$s";

	protected static final String LOG_CACHE_PATTERN = "Caching result for %1$s for %2$sms";

	protected static final String LOG_RESPONSE_PATTERN = "Response: %1$s";

	protected static final String LOG_REQUEST_PATTERN = "Request: %1$s&X-Bribelia-Phone-Id=%2$s&X-Bribelia-Session-Id=%3$s";

	protected static final String LOG_REFRESH_SESSION_PATTERN = "Refreshing session ID. Request: %1$s, session id: %2$s";

	protected static final String LOG_RECONNECT_PATTERN = "While executting catch (attempt count is %1$s) exception: %2$s. With message: %3$s";

	protected static final String EXCEPTION_UNHANDLED = "Unhandled exception";
	
	protected static final String EXCEPTION_CLIENT_PROTOCOL = "Client protocol exception";

	protected static final String EXCEPTION_INPUT_OUTPUT = "IO exception";
	
	
	
	private final GlobalRegistry mRegistry;
	
	private final QueryCacheProvider mCache;
	
	private final ThreadLocal<Integer> mSessionRenewals = new ThreadLocal<Integer>();
	
	
	/**
	 * Заголовок ответа, которым сервер запрашивает новый идентификатор сессии
	 */
	private static final String X_BRIBELIA_SESSION_HEADER = "X-Bribelia-Session-Request";
	
	
	/**
	 * Конструктор для BribeliaApiAccessor
	 * @param registry Реестр приложения, используется для идентификации приложения (установщика заголовков и т.п. операций)
	 * @param cache Кэш-провайдер, опциональное поле. Задается только тогда, когда есть необходимость в кэшировании 
	 * какого-то элемента.
	 */
	public BribeliaApiAccessor(GlobalRegistry registry, QueryCacheProvider cache){
		mRegistry = registry;
		mCache = cache;
	}
	

	
	/**
	 * Получает данные из афиши, в зависимости от параметров, осуществляет кэширование и рекэширование данных
	 * В случае, если в ApiQuery отсутствуют параметры кэширование и рекэширование, то функция используется в чистом виде
	 * @param query - данные запроса
	 * @return полученный ответ
	 * @throws BribeliaCancelException
	 * @throws BribeliaApiException
	 */
	public final String getJsonData(ApiQuery query) throws BribeliaCancelException, BribeliaApiException {
		try {
			// With no cache provider the query goes straight to the network whatever its cache
			// time.
			boolean canCache = getCache() != null;
			boolean needsCache = query.getCacheTime() > 0 && canCache;
			
			// The full URL is the cache key, so any parameter change is a different cache entry.
			String url = query.toUri().toString();
			
			if (GlobalApplication.isDebugable)
				ALog.d(TAG, String.format(LOG_REQUEST_PATTERN, url, getRegistry().getDeviceId(), getRegistry().getSessionId()));
			
			if(canCache){
				
				QueryCacheItem currentItem = getCache().get(url);
				if (currentItem != null){
					// A hit is served only when caching is requested and no recache is forced.
					if (needsCache && !query.isNeedsRecache()){
						
						if (GlobalApplication.isDebugable)
							ALog.d(TAG, String.format(LOG_CACHE_GET, url));
						return currentItem.content;
					}else if (query.isNeedsRecache()){
						// A forced recache drops the old entry before the request, so on failure
						// nothing stale remains.
						getCache().remove(currentItem);
						if (GlobalApplication.isDebugable)
							ALog.d(TAG, String.format(LOG_CACHE_REMOVE, url));
					}
				}
				String result = execute(query);
				if (GlobalApplication.isDebugable)
					ALog.d(TAG, String.format(LOG_RESPONSE_PATTERN, result));
				
				if(needsCache){
					if (GlobalApplication.isDebugable)
						ALog.d(TAG, String.format(LOG_CACHE_PATTERN, url, query.getCacheTime()));
					
					// The cache stores the response body under the URL for getCacheTime ms.
					currentItem = new QueryCacheItem(url, result, "", query.getCacheTime());
					getCache().put(currentItem);
				}
				return result;
			}else {
				String result = execute(query);
				if (GlobalApplication.isDebugable)
					ALog.d(TAG, String.format(LOG_RESPONSE_PATTERN, result));
				return result;
			}
		} catch (BribeliaCancelException e) {
			throw e;
		}catch (BribeliaExpiredSessionException e) {
			// On an expired session a new id is fetched, headers are rebuilt with it and the query
			// is retried; after ATTEMPT_MAX_COUNT renewals in a row the call ends in an API error.
			Integer renewals = mSessionRenewals.get();
			if (renewals != null && renewals >= ATTEMPT_MAX_COUNT)
				throw new BribeliaApiException(EXCEPTION_UNHANDLED, e);
			getNewSessionId();
			query.setDefaultHeaders();
			mSessionRenewals.set(renewals == null ? 1 : renewals + 1);
			try {
				return getJsonData(query);
			} finally {
				mSessionRenewals.set(renewals);
			}
		}catch (BribeliaApiException e) {
			throw e;
		}catch (Exception ex) {
			ex.printStackTrace();
			// Any other failure is wrapped so callers only see Bribelia exceptions.
			throw new BribeliaApiException(EXCEPTION_UNHANDLED, ex);
		}
	}
	
	
	/**
	 * Исполнение запроса с повторными попытками в случае ошибки
	 * @param query Данные для осуществления запроса (параметры + их значения)
	 * @return ответ сервера
	 * @throws BribeliaExpiredSessionException сервер запросил новый идентификатор сессии
	 * @throws Exception 
	 */
	private final String execute(ApiQuery query) throws BribeliaExpiredSessionException, Exception{
		HttpDataLoader loader = new HttpDataLoader();
	    int nAttemp = 0;
	    Exception lastException = null;
	    try{
	    	// Up to three attempts; with a 1380 ms wait between them a fully failing call sleeps
	    	// about 2760 ms.
	    	for(;nAttemp < ATTEMPT_MAX_COUNT; nAttemp++){
	    		try{
	    			HttpResponse response;
					response = loader.execute(query);
					// A session-request header means the reply body is not usable; the caller must
					// renew the session and resend.
					Header[] sessionRequestHeaders = response.getHeaders(X_BRIBELIA_SESSION_HEADER);
					if (sessionRequestHeaders.length > 0){
						// Обработка ошибки, которая требует запрос сессии
						throw new BribeliaExpiredSessionException();
					}
					return loader.getResultAsString();
				} catch(BribeliaCancelException e){
					// Cancel and session exceptions bypass the retry loop.
					throw e;
				}catch(BribeliaExpiredSessionException e){
					throw e;
				} catch (Exception e) {
					lastException = e;
					// No wait after the last attempt, since the loop ends and the error is thrown.
					if (nAttemp + 1 < ATTEMPT_MAX_COUNT){ 
						if (GlobalApplication.isDebugable)
							ALog.d(TAG, String.format(LOG_RECONNECT_PATTERN, Integer.toString(nAttemp+1), e, e.getMessage()));
						Thread.sleep(ATTEMPT_RECONNECT_WAIT);
					}
				}
	    	}
	    	// Reached only after every attempt failed; the last error is rethrown.
	    	throw lastException;
	    }finally{
	    	if (loader != null)
	    		loader.close();	    	
	    }
	}
	
	/**
	 * Производит запрос к серверу для получения нового идентификатора сессии
	 */
	public final void getNewSessionId(){
		ApiQuery query = ApiQuery.buildGetSessionQuery();
		HttpDataLoader loader;
		try{
			loader = new HttpDataLoader();
			HttpResponse response = loader.execute(query);
			Header[] sessionRequestHeaders = response.getHeaders(X_BRIBELIA_SESSION_HEADER);
			// Without the header the current session id stays as it is.
			if(sessionRequestHeaders.length > 0){
				String sessionRequest = sessionRequestHeaders[0].getValue();
				refreshSessionKey(sessionRequest);
			}
			loader.close();
		}catch (Exception e) {
			e.printStackTrace();
			// Any failure while renewing clears the user session rather than keeping an outdated
			// one.
			getRegistry().resetUserSession();
		}
	}
	
	/**
	 * Обновляем идентификатор сессии, на основании запроса сервера
	 * @param sessionRequest Значение заголовка запроса сессии
	 */
	private final void refreshSessionKey(String sessionRequest){
		String sessionId = generateSessionId(sessionRequest);
		getRegistry().setSessionId(sessionId);
		// Changed flag is set only for a non-empty id.
		if (sessionId.length() > 0)
			getRegistry().setSessionIdChanged(true);
		if (GlobalApplication.isDebugable)
			ALog.d(TAG, String.format(LOG_REFRESH_SESSION_PATTERN, sessionRequest, sessionId));
	}
	
	
	/**
	 * Проводит преобразование запроса на установку идентификатора сессии к конечному значению
	 * @param sessionRequest Данные запроса
	 * @return Установленный идентификатор
	 */
	private final String generateSessionId(String sessionRequest){
		 // "-1" is returned when there is no request value or SHA-1 is unavailable.
		 String result = "-1";
		 try {
			 if (sessionRequest != null){
		         // The id is SHA-1 of the server value joined with the app's session secret, as
		         // hex text; 20 digest bytes give 40 hex characters.
		         String tmpSessionId = sessionRequest + GlobalApplication.getRegistry().getSessionSecret();
		         MessageDigest md = MessageDigest.getInstance("SHA-1");
				 // getBytes uses the platform default charset, so the hash depends on it for
				 // non-ASCII input.
				 md.update(tmpSessionId.getBytes());
				 result = StringHelper.convertToHex(md.digest());
			 }
			 return result;
		} catch (NoSuchAlgorithmException e){
			e.printStackTrace();
			return result;
		}
	}

	/**
	 * Получение кэш-провайдера
	 * @return кэш-провайдер
	 */
	protected QueryCacheProvider getCache(){
		return mCache;
	}

	/**
	 * Получение регистра приложения
	 * @return регистр приложения
	 */
	protected GlobalRegistry getRegistry() {
		return mRegistry;
	}
}
