/*
 * Fetches AdFox ad XML and fires control pixel requests over Apache HttpClient on AsyncTasks. An
 * XmlLoadingTask runs LoadingTask.doInBackground, which calls getHttpResponse with cookies on,
 * reads the body and hands it to AdFoxXmlParser, and onPostExecute then routes the result to a
 * weakly held callback. Control tasks send the same kind of GET without cookies and discard the
 * outcome. The user id cookie is read from AdManager before each XML request and written back
 * after it. The static context set by init is used only by the wifi check.
 */
package ru.rambler.common.ad.adfox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.xml.sax.SAXException;

public class AdFoxDataLoader {
	static final boolean LOCAL_LOG = false, LOCAL_LOGV = false;
	private static final String UID_COOKIE_NAME = "luid1";
	/** Control pixels wait as long as AdHandler's data requests. */
	private static final int CONTROL_TIMEOUT_MS = 10000;

    /**
     * Without this call the context stays null, so isWifiAvailable catches the failure and returns
     * false, and every wifi-only request is skipped as if there were no network.
     */
    public static  void init(Context cnt){
        context = cnt;
    }

    @SuppressLint("NewApi")
    public static XmlLoadingTask loadAdFoxData(URI xmlUri,
			AdFoxDataCallback callback, int timeout, boolean wifiOnly) {
		// The task is returned unstarted, so the caller must execute it with the XML URI as its
		// first parameter; doInBackground reads only index 0. A null callback throws
		// IllegalArgumentException here.
		XmlLoadingTask xmlLoadingTask = new XmlLoadingTask(callback, timeout, wifiOnly);
		return xmlLoadingTask;
	}

    @SuppressLint("NewApi")
    public static void loadControlPixel(URI pixelUri, boolean wifiOnly) {
		// The thread pool executor lets pixel requests run alongside each other instead of
		// queueing behind other AsyncTasks on the default serial executor.
		new ControlLoadingTask(wifiOnly).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pixelUri);
	}

    @SuppressLint("NewApi")
    static void loadExpandControl(URI expandUri, boolean wifiOnly) {
		new ControlLoadingTask(wifiOnly).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, expandUri);
	}

    @SuppressLint("NewApi")
    public static void loadCloseControl(URI closeUri, boolean wifiOnly) {
		new ControlLoadingTask(wifiOnly).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, closeUri);
	}

	private static HttpResponse getHttpResponse(URI uri, boolean useCookies, int timeoutMs, boolean wifiOnly)
			throws IOException {
        // A null return means a wifi-only request was skipped; LoadingTask sends that case to
        // doOnNoNetwork, so callers must check for null.
        if(wifiOnly && !isWifiAvailable(context))
            return null;
        HttpResponse response;
		// Each call builds its own client, so no cookies or connections carry over between
		// requests except the uid cookie seeded by hand below.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getCookieSpecs().register("lenient",
				new CookieSpecFactory() {
					@Override
					public CookieSpec newInstance(HttpParams params) {
						return new LenientCookieSpec();
					}
				});
		// Selects the spec registered just above, so every Set-Cookie expiry in this request goes
		// through LenientCookieSpec.
		HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");
		try {
			HttpParams params = new BasicHttpParams();
			
			HttpClientParams.setRedirecting(params, true);
			
			// ControlLoadingTask passes CONTROL_TIMEOUT_MS, so a control pixel gives up in time.
			HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
			HttpConnectionParams.setSoTimeout(params, timeoutMs);
			
			HttpGet request = new HttpGet(uri);
			request.setParams(params);
            request.setHeader("User-Agent", "Android");
			HttpContext context = new BasicHttpContext();

			// The uid cookie is sent before the request, and any cookie the server sets with that
			// name is saved back to AdManager afterwards.
			if (useCookies) {
				BasicCookieStore cookieStore = new BasicCookieStore();
				String uid = AdManager.getUserId();
				if (uid != null) {
					BasicClientCookie uidCookie = new BasicClientCookie(
							UID_COOKIE_NAME, uid);
					// The cookie domain is the request host, so the seeded cookie matches this
					// request and its redirects to the same host.
					uidCookie.setDomain(uri.getHost());
					cookieStore.addCookie(uidCookie);
				}
				context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				response = httpClient.execute(request, context);
				// The store holds the seeded cookie as well as any received ones, so if the server
				// sends no new uid the old value is passed back, and setUserId ignores it as
				// unchanged.
				List<Cookie> cookies = cookieStore.getCookies();
				for (Cookie cookie : cookies) {
					if (UID_COOKIE_NAME.equals(cookie.getName())) {
						AdManager.setUserId(cookie.getValue());
					}
				}
			} else {
				response = httpClient.execute(request);
			}
		} catch (Throwable e) {
			throw e;
		}
		return response;
	}

	// Replaces every cookie expiry with a fixed far-future date so cookies are always accepted
	private static class LenientCookieSpec extends BrowserCompatSpec {
		public LenientCookieSpec() {
			registerAttribHandler("expires", new BasicExpiresHandler(
					DATE_PATTERNS) {
				@Override
				public void parse(SetCookie cookie, String value)
						throws MalformedCookieException {
					super.parse(cookie, "Mon, 13-Jan-2031 22:23:01 GMT");
				}
			});
		}
	}

	/**
	 * Base for tasks that fetch one URI and turn the response body into a result. statusCode is
	 * set only once a response arrives, so it stays null after a skipped request or a failure
	 * before the response.
	 */
	public static abstract class LoadingTask<TResult> extends
			ErrorHandlingAsyncTask<URI, Integer, TResult> {
		private static final String TAG = "LoadingTask";

		private Integer statusCode;
        
        int mTimeout;
        final boolean wifiOnly;

		public LoadingTask(int timeout, boolean wifiOnly) {
            mTimeout = timeout;
            this.wifiOnly = wifiOnly;
		}
		
		public Integer getStatusCode() {
			return statusCode;
		}
		
		@Override
		protected TResult doInBackground(URI... xmlUri) {
			// Every failure is stored with setError and the task returns null, so nothing thrown
			// here escapes the background thread.
			TResult value = null;
			URI uri = xmlUri[0];
			try {
				HttpResponse response = getHttpResponse(uri, true, mTimeout, wifiOnly);
				if (response == null) {
					value = doOnNoNetwork(uri);
				} else {
					StatusLine statusLine = response.getStatusLine();
					statusCode = statusLine.getStatusCode();
					Header headerContentType = response.getFirstHeader("Content-Type");
					String contentType = headerContentType == null ? null
							: headerContentType.getValue();
					HttpEntity entity = response.getEntity();
					// A response with no body counts as an error, and the result stays null.
					if (entity == null) {
						setError(new IOException("HttpEntity is null"));
					} else {
						String content = EntityUtils.toString(entity);
						// Releases the stream after the body is fully read, before the possibly
						// slow parsing step.
						entity.consumeContent();
						value = getValue(uri, contentType, content);
					}
				}
			} catch (ClientProtocolException e) {
				Log.d(TAG, "ClientProtocolException", e);
				setError(e);
			} catch (IOException e) {
				Log.d(TAG, "IOException", e);
				setError(e);
			} catch (SAXException e) {
				Log.d(TAG, "ParsingException", e);
				setError(e);
			} catch (JSONException e) {
				Log.d(TAG, "ParsingException", e);
                setError(e);
            }  catch (Throwable e) {
				setError(e);
			}
			return value;
		}
		
		/**
		 * Hook for the wifi-only skip; the default null result makes XmlLoadingTask report
		 * onDataFailed with a null error.
		 */
		protected TResult doOnNoNetwork(URI uri) {
			return null;
		}
		
		/**
		 * Parsing exceptions thrown here are caught in doInBackground and stored as the task
		 * error.
		 */
		protected abstract TResult getValue(URI uri, String contentType,
				String response) throws SAXException, JSONException;

	}

	/**
	 * Fire-and-forget request whose result is always null. Any failure, including a skipped
	 * wifi-only request, ends in one of the empty catch blocks.
	 */
	private static class ControlLoadingTask extends
			AsyncTask<URI, Integer, String> {
		private static final String TAG = "ControlLoadingTask";
		private final boolean wifiOnly;

		public ControlLoadingTask(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
		}

		@Override
		protected String doInBackground(URI... pixelUri) {
			URI uri = pixelUri[0];
			try {
				// Sent without cookies, so the user id is neither sent nor updated by control
				// pixels.
				HttpResponse response = getHttpResponse(uri, false, CONTROL_TIMEOUT_MS, wifiOnly);
				response.getStatusLine();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Throwable e) {
			}
			return null;
		}

	}

	/**
	 * For each finished XmlLoadingTask whose callback is still reachable, exactly one of these
	 * methods runs on the main thread.
	 */
	public static interface AdFoxDataCallback {
		void onDataReceived(AdFoxData data);

		void onNoBanner();

		void onDataFailed(Throwable error);
	}

	public static class XmlLoadingTask extends LoadingTask<AdFoxData> {
		private static final String TAG = "XmlLoadingTask";

		/**
		 * Held weakly so a pending task does not keep the callback alive; if the callback has been
		 * collected by completion, the result is dropped.
		 */
		private final WeakReference<AdFoxDataCallback> mCallbackReference;

		public XmlLoadingTask(AdFoxDataCallback callback, int timeout, boolean wifiOnly) {
			super(timeout, wifiOnly);
			if (callback == null)
				throw new IllegalArgumentException("Callback is null.");
			mCallbackReference = new WeakReference<AdFoxDataCallback>(callback);
		}

		@Override
		protected AdFoxData getValue(URI uri, String contentType, String response) throws SAXException {
			return AdFoxXmlParser.parseAdsData(response);
		}

		@Override
		protected void onPostExecute(AdFoxData result) {
			AdFoxDataCallback cb = mCallbackReference.get();
			if (cb != null) {
				// A null result covers network errors, parse failures and the wifi-only skip; in
				// the skip case getError() is null, so onDataFailed receives null.
				if (result == null) {
					cb.onDataFailed(getError());
				} else {
					// Parsed data with the nobanner flag goes to onNoBanner instead of
					// onDataReceived.
					if (result.isNoBanner()) {
						cb.onNoBanner();
					} else {
						cb.onDataReceived(result);
					}
				}
			}
		}
	}

	protected static abstract class ErrorHandlingAsyncTask<Params, Progress, Result> extends
			AsyncTask<Params, Progress, Result> {
		/**
		 * Set in doInBackground and read in onPostExecute, so it holds the last failure from that
		 * background run.
		 */
		private Throwable error;

		protected void setError(Throwable e) {
			error = e;
		}

		protected Throwable getError() {
			return error;
		}
	}

    static Context context;

    /**
     * Returns true only when a wifi NetworkInfo exists and is connected. Any exception, such as a
     * null context or a denied permission, is logged and reported as false.
     */
    public static boolean isWifiAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi != null && mWifi.isConnected();
        } catch (Throwable t) {
            Log.e("AdFoxDataLoader", "Unable to check wifi state", t);
            return false;
        }
    }

}
