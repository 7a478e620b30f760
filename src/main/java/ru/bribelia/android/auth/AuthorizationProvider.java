/*
 * Builds and runs the sign-in API requests: the settings request that lists available
 * authenticators, session requests for email/password, Facebook and Google tokens, and a Google
 * OAuth token fetch. Each request starts from getDefaultQuery, which points it at the secure-id
 * endpoint, then gets its own parameters, and is wrapped in a QueryRunnable whose execute parses
 * the JSON reply. The runnable goes to the shared online executor and the callback passed in
 * receives the result. A single lazily created instance holds the application id read once from
 * the registry.
 */
package ru.bribelia.android.auth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.auth.authenticators.AbstractAuthenticator;
import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.businesslayer.provider.DataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.ApiQuery;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class AuthorizationProvider extends DataProvider {
	public static final String METHOD_LOGIN_BRIBELIA_ID = "mpasswordlogin";
	public static final String METHOD_LOGIN_FACEBOOK = "mfacebooklogin";
	public static final String METHOD_LOGIN_GOOGLE_PLUS = "mgooglelogin";
	
	public static final String METHOD_SETTINGS = "mconfig";
	
	public static final String TAG = "auth.businesslayer.AuthorizationProvider";
	
	/**
	 * volatile is needed for the double-checked locking in getInstance: without it another thread
	 * could see a reference to a partly built instance.
	 */
	private static volatile AuthorizationProvider sInstance = null;
	
	private final String mApplicationId;
	
	public static final String LOGIN_NAME_DEFAULT ="beta";
	public static final String LOGIN_PASSWORD_DEFAULT = "welcome";
	
	public static AuthorizationProvider getInstance() {
		// Reads the volatile field once into a local, so the common path costs one volatile read.
		// The lock is taken only while the instance is still null, and the second check inside
		// stops two threads from both creating one.
		AuthorizationProvider localInstance = sInstance;
		if (localInstance == null) {
			synchronized (AuthorizationProvider.class) {
				localInstance = sInstance;
				if (localInstance == null) {
					sInstance = localInstance = new AuthorizationProvider();
				}
			}
		}
		return localInstance;
	}
	
	protected AuthorizationProvider() {
		super();
		
		// Read once at construction; later registry changes to the application id do not reach
		// this singleton.
		mApplicationId = GlobalApplication.getRegistry().getApplicationId();
	}

	@Override
	protected Future< ? > executeQuery(Runnable runnable) {
		return OnlineQueryExecutor.getInstance().executeQuery(runnable);
	}
	
	@Override
	protected Future< ? > executeQueryInQueue(Runnable runnable) {
		return OnlineQueryExecutor.getInstance().executeQueryInQueue(runnable);
	}
	

	@Override
	@Deprecated
	public Future< ? > getAsync(long id, IQueryCallback callback) {
		// This provider does not support id-based reads, and calling this fails at once with an
		// error instead of returning a Future.
		throw new IllegalAccessError(this.getClass().toString() + " is not have method get()");
	}


	@Override
	@Deprecated
	public Future< ? > getListAsync(int from, int count, IQueryCallback callback) {
		throw new IllegalAccessError(this.getClass().toString() + " is not have method getList()");
	}

	public Future< ? > getSettings(IQueryCallback callback) {
		final ApiQuery apiQuery = getDefaultQuery(METHOD_SETTINGS);
		if (mApplicationId != null && mApplicationId.length() > 0)  {
			apiQuery.addParam("appId", mApplicationId);
		}
		
		OnlineQueryExecutor.QueryRunnable<ArrayList<AbstractAuthenticator.Preference>> queryRunnable = new OnlineQueryExecutor.QueryRunnable<ArrayList<AbstractAuthenticator.Preference>>(callback) {

			@Override
			protected ArrayList<AbstractAuthenticator.Preference> execute() throws Exception {
				String jsonResult = GlobalApplication.getOnlineDataAccessor()
						.getJsonData(apiQuery);
				
				JSONObject jsonObject = new JSONObject(jsonResult);
				ArrayList<AbstractAuthenticator.Preference> result = new ArrayList<AbstractAuthenticator.Preference>();
				
				// Each top-level key names one preference and its value must itself be a JSON
				// object. For example, two keys each mapping to an object give two Preference
				// entries, while a key mapping to a string makes getJSONObject throw
				// JSONException, which ends execute with an exception.
				Iterator< ? > it = jsonObject.keys();
				
				while(it.hasNext()) {
					String key = (String)it.next();
					JSONObject jsonObjectPreference = jsonObject.getJSONObject(key);
					
					AbstractAuthenticator.Preference preference = new AbstractAuthenticator.Preference(key, jsonObjectPreference);
					result.add(preference);
				}
				
				return result;
			}
		};

		return executeQuery(queryRunnable);
	}
	
	public Future< ? > getSessionForBribeliaId(String email, String password, IQueryCallback callback) {
		ApiQuery apiQuery = getDefaultQuery(METHOD_LOGIN_BRIBELIA_ID);
		
		// Empty or null credentials are left out of the request instead of being sent as empty
		// parameters.
		if (email != null && email.length() > 0)  {
			apiQuery.addParam("email", email);
		}
		
		if (password != null && password.length() > 0) {
			apiQuery.addParam("password", password);
		}
		
		return createSessionTask(apiQuery, callback);
	}
	
	public Future< ? > getSessionForFacebook(String source, IQueryCallback callback) {
		ApiQuery apiQuery = getDefaultQuery(METHOD_LOGIN_FACEBOOK);
		
		if (source != null && source.length() > 0)  {
			// The Facebook source string is sent under the same accessToken parameter name as the
			// Google token.
			apiQuery.addParam("accessToken", source);
		}
		
		return createSessionTask(apiQuery, callback);
	}
	
	public Future< ? > getSessionForGooglePlus(String jwtToken, IQueryCallback callback) {
		ApiQuery apiQuery = getDefaultQuery(METHOD_LOGIN_GOOGLE_PLUS);
		
		if (jwtToken != null && jwtToken.length() > 0)  {
			apiQuery.addParam("accessToken", jwtToken);
		}
		
		return createSessionTask(apiQuery, callback);
	}
	
	public Future< ? > getTokenForGooglePlus(final Activity activity, final String accountName, final String scope, IQueryCallback callback) {
		OnlineQueryExecutor.QueryRunnable<String> queryRunnable = new OnlineQueryExecutor.QueryRunnable<String>(callback) {

			@Override
			protected String execute() throws Exception {
				String token = null;
				
				// GoogleAuthUtil.getToken blocks on network and account access, which is why it
				// runs inside the QueryRunnable on the executor rather than on the caller's
				// thread. The scope is prefixed with "oauth2:" to form the scope string it
				// expects.
				token = GoogleAuthUtil.getToken(activity, 
						accountName, 
						"oauth2:" + scope);
				
				return token;
			}
		};

		return executeQuery(queryRunnable);
	}
	
	protected Future< ? > createSessionTask(final ApiQuery apiQuery, IQueryCallback callback) {
		// Every session request gets appId here, so the three getSessionFor methods do not add it
		// themselves.
		if (mApplicationId != null && mApplicationId.length() > 0)  {
			apiQuery.addParam("appId", mApplicationId);
		}
		
		OnlineQueryExecutor.QueryRunnable<ApiResult> queryRunnable = new OnlineQueryExecutor.QueryRunnable<ApiResult>(callback) {

			@Override
			protected ApiResult execute() throws Exception {
				String jsonResult = GlobalApplication.getOnlineDataAccessor()
						.getJsonData(apiQuery);
				
				JSONObject jsonObject = new JSONObject(jsonResult);
				ApiResult result = new ApiResult(jsonObject);
				
				return result;
			}
		};

		return executeQuery(queryRunnable);
	}
	
	protected ApiQuery getDefaultQuery(String methodName) {
		// Each call rebuilds the endpoint from the registry, so a changed host or protocol applies
		// to the next query.
		ApiQuery apiQuery = new ApiQuery(methodName, null, getSecureIdApiUri().toString(), true);
		apiQuery.setLoginAndPassword(LOGIN_NAME_DEFAULT, LOGIN_PASSWORD_DEFAULT);
		return apiQuery;
	}
	

	/**
	 * Protocol and host come from the registry and are joined directly, so the protocol has to
	 * include its separator; the path is appended only when non-empty.
	 */
	public Uri getSecureIdApiUri() {
		final Context context = GlobalApplication.getRegistry().getApplicationContext();
		String protocol = GlobalApplication.getRegistry().getSecureIdProtocol();
		String hostname = GlobalApplication.getRegistry().getSecureIdHost();
		String path = context.getString(ru.bribelia.android.global.R.string.global_config_path_id_default);
			
		Uri uri = Uri.parse(protocol + hostname);
		
		if (path != null && path.length() > 0) {
			// appendPath encodes the whole string as one path segment, so a slash inside the
			// configured path is escaped rather than splitting into two segments.
			uri = uri.buildUpon().appendPath(path).build();
		}
		
		return uri;
	}
	
	public static class ApiResult {
		public boolean success;
		public String key;
		public String error;
		
		public ApiResult(JSONObject jsonObject) throws JSONException {
			// All three fields are filled from the reply on construction; whether the JSON object
			// holds a key or error is up to the server.
			success = JsonHandler.getBooleanField(jsonObject, "success");
			key = JsonHandler.getStringField(jsonObject, "key");
			error = JsonHandler.getStringField(jsonObject, "error");
		}
	}
}
