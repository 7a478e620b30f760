/*
 * Describes one call to the remote API and turns it into an Apache HTTP request. Constructors set
 * the defaults: GET, zero cache time, and session and device headers read from the application
 * registry. Chained setters then add path segments, query parameters, headers and an optional
 * body. toUri puts together the base URI, the encoded paths, the method segment and the
 * parameters, and toHttpRequest wraps that URI in a request of the chosen verb with the fixed and
 * custom headers. Cache time, timeout, recache, secure and credential values are only stored here
 * for whoever executes the query.
 */
package ru.bribelia.android.global.datalayer;

import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.GlobalRegistry;
import ru.bribelia.android.global.util.ALog;

public class ApiQuery {
    public static final String TAG = "datalayer.ApiQuery"; //$NON-NLS-1$

    /**
     * Codes that toHttpRequest maps to Apache request classes; any other value stored by
     * setHttpMethod makes toHttpRequest throw IllegalStateException.
     */
    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_HEAD = 2;
    public static final int HTTP_METHOD_POST = 3;
    public static final int HTTP_METHOD_PUT = 4;
    public static final int HTTP_METHOD_DELETE = 5;

    public static final String CONTENT_TYPE_DEFAULT = "text/plain";
    public static final String CONTENT_TYPE_XML = "text/xml";
    public static final String CONTENT_TYPE_JSON = "text/json";
    public static final String CONTENT_TYPE_HTML = "text/html";

    /**
     * Set as Content-Type on every request by toHttpRequest and replaced by the entity's own type
     * when a body is attached.
     */
    public static final String CONTENT_TYPE_APPLICTION_DEFAULT = "application/x-www-form-urlencoded";

    public static final String PHONE_PLATFORM_NAME = "Android";

    /**
     * Header name under which setFileEntity records the attached file's path (file.toString()).
     */
    public static final String POST_FILE_DATA = "fileData"; //$NON-NLS-1$
    /**
     * Together with the value below, this adds photoFile=1 to the query string while a file is
     * attached; clearing the file removes it.
     */
    private static final String POST_FILE_PARAM_ATTACHED = "photoFile"; //$NON-NLS-1$
    private static final String POST_FILE_VALUE_ATTACHED = "1"; //$NON-NLS-1$
    public static final String POST_FILE_CHARS = null;

    /**
     * Sent as the session id only by buildGetSessionQuery, in place of the registry value put
     * there by the constructor.
     */
    public static final String UNAUTHORIZED_SESSION_ID = "-1"; //$NON-NLS-1$

    /**
     * Only the session id and phone id headers go on every query, through setDefaultHeaders; the
     * rest are added only by buildGetSessionQuery.
     */
    private static final String X_BRIBELIA_SESSION_ID = "X-Bribelia-Session-Id";
    private static final String X_BRIBELIA_PHONE_NAME = "X-Bribelia-Phone-Name";
    private static final String X_BRIBELIA_PHONE_PLATFORM = "X-Bribelia-Phone-Platform";
    private static final String X_BRIBELIA_PHONE_PLATFORM_VERSION = "X-Bribelia-Phone-Platform-Version";
    private static final String X_BRIBELIA_PHONE_ID = "X-Bribelia-Phone-Id";
    private static final String X_BRIBELIA_AUTH_KEY = "X-Bribelia-Auth-Key";
    private static final String X_BRIBELIA_APP_NAME = "X-Bribelia-App-Name";
    private static final String X_BRIBELIA_APP_VER = "X-Bribelia-App-Ver";
    private static final String X_BRIBELIA_PROTOCOL_VER = "X-Bribelia-Protocol-Ver";
    private static final String X_BRIBELIA_PHONE_RESOLUTION = "X-Bribelia-Phone-Resolution";
    public static final String QUERY_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String QUERY_HEADER_ACCEPT = "Accept";

    /**
     * Raw path segments appended in insertion order after the base URI and before the method
     * segment.
     */
    private final List<String> mPaths;
    /**
     * When a map is passed to the constructor, that same map is kept, so addParam, removeParam and
     * file attachment also change the caller's map.
     */
    private final HashMap<String, String> mParamsMap;
    private final HashMap<String, String> mHeadersMap;
    /**
     * Request body, either a UTF-8 StringEntity or an UploadFileEntity; null means the request
     * carries no body.
     */
    private AbstractHttpEntity mEntity;
    /**
     * Last URI path segment, for example "getList"; null adds no segment.
     */
    private String mMethod;
    /**
     * Base URI string; null or empty falls back to the registry's API URI in toUri.
     */
    private String mUrlPath;
    private String mLogin;
    private String mPassword;
    private boolean isLongTimeout;
    private boolean isNeedsRecache;
    private boolean isSecure;    
    private long mCacheTimeMillis;
    private int mHttpMethod;

    public static final String EMPTY_STRING = "";

    public ApiQuery() {
        this(null, null);
    }

    public ApiQuery(String method, HashMap<String, String> params) {
        this(method, params, null, false);
    }

    /**
     * The lists and maps must exist before setDefaultHeaders runs, because it writes into
     * mHeadersMap through addHeader.
     */
    public ApiQuery(String method, HashMap<String, String> params, String urlPath, boolean isSecure) {
        mUrlPath = urlPath;
        mPaths = new ArrayList<String>();
        mParamsMap = params != null ? params : new HashMap<String, String>();
        mHeadersMap = new HashMap<String, String>();
        setSecure(isSecure);
        setMethod(method);
        setHttpMethod(HTTP_METHOD_GET);
        setCacheTime(0);
        // Registry values are read once here, so a session id obtained later is only picked up by
        // calling setDefaultHeaders again, which overwrites the same keys.
        setDefaultHeaders();
    }

    public ApiQuery setMethod(String method) {
        mMethod = method;
        return this;
    }

    public ApiQuery setHttpMethod(int httpMethod) {
        mHttpMethod = httpMethod;
        return this;
    }

    /**
     * Added with appendEncodedPath, so the caller must percent-encode it; a value like "a/b"
     * becomes two segments.
     */
    public ApiQuery addPath(String path) {
        mPaths.add(path);
        return this;
    }

    public ApiQuery addParam(String key, String value) {
        mParamsMap.put(key, value);
        return this;
    }

    public String getParam(String key) {
        return mParamsMap.get(key);
    }

    /**
     * Returns the live map, so changes made through it show up in toUri.
     */
    public HashMap<String, String> getParams() {
        return mParamsMap;
    }

    public ApiQuery addHeader(String key, String value) {
        mHeadersMap.put(key, value);
        return this;
    }
    
    public ApiQuery setDefaultHeaders() {
        GlobalRegistry registry = GlobalApplication.getRegistry();
        addHeader(X_BRIBELIA_SESSION_ID, registry.getSessionId());
        addHeader(X_BRIBELIA_PHONE_ID, registry.getDeviceId());
        return this;
    }

    public ApiQuery removeHeader(String key) {
        getHeaders().remove(key);
        return this;
    }

    public ApiQuery removeParam(String key) {
        getParams().remove(key);
        return this;
    }

    public ApiQuery setCacheTime(long cacheTimeInMillis) {
        mCacheTimeMillis = cacheTimeInMillis;
        return this;
    }

    public ApiQuery setUseLongTimeout(boolean longTimeout) {
        isLongTimeout = longTimeout;
        return this;
    }

    public ApiQuery setNeedsRecache(boolean needsRecache) {
        isNeedsRecache = needsRecache;
        return this;
    }

    public ApiQuery setSecure(boolean secure) {
        isSecure = secure;
        return this;
    }

    public ApiQuery setLoginAndPassword(String login, String password) {
        mLogin = login;
        mPassword = password;
        return this;
    }

    /**
     * Any file attachment is cleared first (flag parameter, path header and entity). A null string
     * then leaves the query with no body, and a non-null one becomes a UTF-8 entity typed with
     * contentType, for example CONTENT_TYPE_JSON.
     */
    public ApiQuery setEntity(String entityString, String contentType) throws UnsupportedEncodingException {
        setFileEntity(null, null);
        if (entityString != null) {
            mEntity = new StringEntity(entityString, "UTF-8");
            mEntity.setContentType(contentType);
        }
        return this;
    }

    /**
     * A non-null file sets the flag parameter, the path header and a chunked upload entity, while
     * null removes all three. A body is accepted only for POST or PUT when toHttpRequest runs.
     */
    public ApiQuery setFileEntity(File file, String contentType) {
        if (file != null) {
            addParam(POST_FILE_PARAM_ATTACHED, POST_FILE_VALUE_ATTACHED);
            addHeader(POST_FILE_DATA, file.toString());
            mEntity = new UploadFileEntity(file, contentType);
            mEntity.setChunked(true);
        } else {
            removeParam(POST_FILE_PARAM_ATTACHED);
            removeHeader(POST_FILE_DATA);
            mEntity = null;
        }
        return this;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getHeader(String key) {
        return mHeadersMap.get(key);
    }

    public HashMap<String, String> getHeaders() {
        return mHeadersMap;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public long getCacheTime() {
        return mCacheTimeMillis;
    }

    public boolean isLongTimeout() {
        return isLongTimeout;
    }

    public boolean isNeedsRecache() {
        return isNeedsRecache;
    }

    public AbstractHttpEntity getEntity() {
        return mEntity;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public Uri toUri() {
        Uri uri = null;
        // A per-query urlPath overrides the application-wide API base.
        if (mUrlPath == null || mUrlPath.length() == 0) {
            uri = GlobalApplication.getRegistry().getApiUri();
        } else {
            uri = Uri.parse(mUrlPath);
        }
        Uri.Builder uriBuilder = uri.buildUpon();
        for (String path : mPaths) {
            uriBuilder.appendEncodedPath(path);
        }
        if (mMethod != null) {
            // Unlike the raw paths, the method name is percent-encoded by appendPath.
            uriBuilder.appendPath(mMethod);
        }
        // HashMap order is not fixed, so parameters may appear in any order. For example, base
        // "<api>" with path "v1", method "get" and classId=3 gives "<api>/v1/get?classId=3".
        for (Map.Entry<String, String> param : getParams().entrySet()) {
            uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return uriBuilder.build();
    }

    public HttpRequestBase toHttpRequest() {
        String uriString = toUri().toString();
        HttpRequestBase request = null;
        // Any code outside 1 to 5, such as 0, reaches the default branch and throws.
        switch (mHttpMethod) {
        case HTTP_METHOD_GET:
            request = new HttpGet(uriString);
            break;
        case HTTP_METHOD_HEAD:
            request = new HttpHead(uriString);
            break;
        case HTTP_METHOD_POST:
            request = new HttpPost(uriString);
            break;
        case HTTP_METHOD_PUT:
            request = new HttpPut(uriString);
            break;
        case HTTP_METHOD_DELETE:
            request = new HttpDelete(uriString);
            break;
        default:
            throw new IllegalStateException("ApiQuery should have httpMethod set to valid value (now " + mHttpMethod + ")");
        }    
        // Fixed headers are set first and map entries are then added with addHeader, so a map
        // entry named Content-Type or Accept adds a second header instead of replacing it.
        request.setHeader(QUERY_HEADER_CONTENT_TYPE, CONTENT_TYPE_APPLICTION_DEFAULT);
        request.setHeader("Accept", CONTENT_TYPE_JSON);
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        if (getEntity() != null) {
            // Of the five verbs only POST and PUT extend HttpEntityEnclosingRequestBase; GET, HEAD
            // or DELETE with an entity throw.
            if (request instanceof HttpEntityEnclosingRequestBase) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(mEntity);
                // Replaces the form-urlencoded Content-Type with the entity's own type header.
                request.setHeader(mEntity.getContentType());
            } else {
                throw new IllegalStateException("ApiQuery set entity ("
                        + mEntity.getContentType() + ") because " + request
                        + " is not instance of HttpEntityEnclosingRequestBase");
            }
        }
        return request;
    }

    /**
     * Builds the session request. The default session id is overwritten with
     * UNAUTHORIZED_SESSION_ID, and the device, app and protocol headers the server needs to open a
     * session are added.
     */
    public static ApiQuery buildGetSessionQuery() {
        GlobalRegistry registry = GlobalApplication.getRegistry();
        ApiQuery query = new ApiQuery();
        query.setMethod("getSession");
        query.addHeader(X_BRIBELIA_SESSION_ID, UNAUTHORIZED_SESSION_ID);
        query.addHeader(X_BRIBELIA_PHONE_PLATFORM, PHONE_PLATFORM_NAME);
        query.addHeader(X_BRIBELIA_PHONE_PLATFORM_VERSION, Build.VERSION.RELEASE);
        // Phone name is manufacturer and model joined by one space.
        query.addHeader(X_BRIBELIA_PHONE_NAME, Build.MANUFACTURER + ' ' + Build.MODEL);
        query.addHeader(X_BRIBELIA_PHONE_ID, registry.getDeviceId());
        query.addHeader(X_BRIBELIA_AUTH_KEY, registry.getUserSessionId());
        query.addHeader(X_BRIBELIA_APP_NAME, registry.getApplicationName());
        query.addHeader(X_BRIBELIA_APP_VER, registry.getApplicationVersion());
        query.addHeader(X_BRIBELIA_PROTOCOL_VER, registry.getApiProtocolVersion());
        query.addHeader(X_BRIBELIA_PHONE_RESOLUTION, registry.getScreenResolution());
        // Only header names are logged, the values carry session credentials
        ALog.d(ApiQuery.TAG, "Building GetSession query. Headers: " + query.getHeaders().keySet()); //$NON-NLS-1$
        return query;
    }

    /**
     * GET "get" for one object; for example classId 5 and objectId 42 give the parameters
     * classId=5 and objectId=42.
     */
    public static ApiQuery buildGetQuery(int classId, long objectId) {
        ApiQuery query = new ApiQuery();
        query.setDefaultHeaders();
        query.setMethod("get");
        query.addParam("classId", Integer.toString(classId));
        query.addParam("objectId", Long.toString(objectId));
        return query;
    }

    /**
     * GET "getList" for one page of a class: start is the offset and count the page size, sent as
     * decimal strings.
     */
    public static ApiQuery buildGetListQuery(int classId, int start, int count) {
        ApiQuery query = new ApiQuery();
        query.setDefaultHeaders();
        query.setMethod("getList");
        query.addParam("classId", Integer.toString(classId));
        query.addParam("start", Integer.toString(start));
        query.addParam("count", Integer.toString(count));
        return query;
    }
}
