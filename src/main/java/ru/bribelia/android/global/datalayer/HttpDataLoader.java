/*
 * Sends one ApiQuery through Apache HttpClient and then reads the response body into a file or a
 * string, stopping when a cancel arrives. The constructor registers the loader with EventManager,
 * so any cancel event calls abort(). abort() raises a flag and aborts the in-flight request, and
 * close() unregisters the loader again. execute() must run first, because it stores the query,
 * request and response in fields that getResultAsFile, getResultAsString and getResultSize read
 * afterwards. Failures become BribeliaApiException carrying the HTTP status or a negative local
 * code, and cancellations become BribeliaCancelException.
 */
package ru.bribelia.android.global.datalayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.EventObject;
import java.util.Observable;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.android.global.helper.AnalyticsHelper;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.android.global.util.events.EventManager;
import ru.bribelia.android.global.util.events.ICancelEventListener;
import ru.bribelia.android.global.util.events.IProgressDownloadEventListener;
import ru.bribelia.android.global.util.events.ProgressEventObject;

public class HttpDataLoader extends Observable implements ICancelEventListener {

    public static final String TAG = "global.datalayer.HttpDataLoader";

    public static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Number of buffer reads between progress events. Each read returns at most 8192 bytes, so one
     * event covers at most 81920 bytes.
     */
    public static final int DEFAULT_SPAM_DELAY = 10;

    // Http
    /** Secure HTTP Scheme. */
    public static final String HTTP_SECURE_SCHEME = "https";
    /** Non-secure HTTP Scheme. */
    public static final String HTTP_SCHEME = "http";
    /**
     * Set to false below, so request bodies go out at once instead of waiting for a 100 Continue
     * reply.
     */
    public static final String HTTP_PARAM_PROTOCOL_EXPECT_CONTINUE = "http.protocol.expect-continue";
    public static final boolean HTTP_PARAM_PROTOCOL_EXPECT_CONTINUE_VALUE_DEFAULT = false;
    public static final String HTTP_CONTENT_CHARSET_DEFAULT = "utf-8";
    public static final int HTTP_PORT_DEFAULT = 80;
    public static final int HTTP_PORT_SECURE_DEFAULT = 443;

    //Connection config
    public static final int CONNECTION_ANY_PORT = -1;
    public static final int CONNECTION_CONNECTION_TIMEOUT = 3000; // Determines the timeout in milliseconds until a connection is established.
    public static final int CONNECTION_SOCKET_TIMEOUT_DEFAULT = 5000; // Defines the socket timeout in milliseconds, which is the timeout for waiting for data.
    /**
     * Five minutes, picked in createHttpParams when the query asks for a long timeout.
     */
    public static final int CONNECTION_SOCKET_TIMEOUT_LONG = 300000; // Defines the socket timeout in milliseconds, which is the timeout for waiting for data.

    //exceptions texts
    protected static final String EXCEPTION_BAD_REQUEST_PATTERN = "Bad request (400): %1$s";
    protected static final String EXCEPTION_FILE_NOT_FOUND_PATTERN = "File to upload is not found at '%1$s'";
    protected static final String EXCEPTION_CONNECTION_PATTERN = "Can't deliver query (%1$s). %2$s with message: %3$s";
    protected static final String EXCEPTION_SSL_UNVERIFIED_PATTERN = "Problem with SSL certificate (%1$s). %2$s with message: %3$s";
    protected static final String EXCEPTION_NOT_ACCEPTABLE_PATTERN = "Not acceptable (406): %1$s";
    protected static final String EXCEPTION_SERVER_ERROR_PATTERN = "Server error (500): %1$s";
    protected static final String EXCEPTION_UNHANDLED_PATTERN = "Unhandled error (%1$s): %2$s";
    protected static final String EXCEPTION_FORBIDEN_PATTERN = "Authorization failed (403): %1$s";

    /**
     * Set by execute and used by abort(), so a cancel that arrives during execute aborts the live
     * request. Before the first execute it is null, and abort() then only raises the flag.
     */
    private HttpRequestBase mHttpRequest;

    private HttpResponse mHttpResponse;

    /**
     * Content-Length of the last 2xx response, or 0 when it had no entity. It serves as the total
     * in progress events, and HttpEntity reports a negative value when the length is unknown.
     */
    private long mResultEntitySize;
    private ApiQuery mQuery;

    /**
     * Never cleared, so after abort() every later read throws at its first chunk.
     */
    private boolean isAborted;

    /**
     * Registration pairs with close(), which the read methods call in their finally blocks.
     */
    public HttpDataLoader() {
        EventManager.getInstance().registerListener(this);
    }

    /**
     * Every event delivered to this listener aborts the loader, whatever the event contains.
     */
    @Override
    public void handleEvent(EventObject pEvent) {
        abort();
    }

    /**
     * Returns the response only for 2xx codes listed below; every other status, and any
     * IOException, becomes an BribeliaApiException. An IOException raised after abort() becomes
     * BribeliaCancelException instead, so callers can tell cancellation from network failure.
     */
    public HttpResponse execute(final ApiQuery query) throws BribeliaApiException, BribeliaCancelException {
        // Kept so getResultAsString can tag its timing with the query method.
        mQuery = query;
        final long sendingTime = System.currentTimeMillis();
        try {
            mHttpRequest = query.toHttpRequest();
            ALog.d(TAG, "Executing " + getHttpRequest().getMethod() + " request: " + getHttpRequest().getURI());
            // A new client is built for every call from the query's timeout, security and login
            // settings.
            mHttpResponse = getHttpClient(query).execute(getHttpRequest());
        } catch (final SSLPeerUnverifiedException e) {
            AnalyticsHelper.sendErrorEvent("Network", "SSL peer unverified - " + query.getMethod());
            throw buildBribeliaApiException(-5, EXCEPTION_SSL_UNVERIFIED_PATTERN,
                    Integer.toString(-5), e, e.getMessage());
        } catch (IOException e) {
            // Aborting releases the connection. Checking the flag afterwards turns a failure
            // caused by abort() into a cancel instead of an API error with code -2.
            getHttpRequest().abort();
            if (isAborted) throw new BribeliaCancelException(isAborted, false);
            AnalyticsHelper.sendErrorEvent("Network", "IOException - " + query.getMethod());
            throw buildBribeliaApiException(-2, EXCEPTION_CONNECTION_PATTERN,
                    Integer.toString(-2), e, e.getMessage());
        } finally {
            // Inside finally, so the timing is sent on success and on failure alike. It measures
            // only the send, not the status handling below.
            AnalyticsHelper.sendApiUserTiming(System.currentTimeMillis() - sendingTime, "Sending request", query.getMethod());
        }

        final int code = getHttpResponse().getStatusLine().getStatusCode();
        final String codeAsString = Integer.toString(code);
        ALog.d(TAG, "Response code: " + codeAsString);
        // Only the listed 2xx codes return. For example, a 404 falls to default and gives
        // "Unhandled error (404): Not Found", with 404 as the error code.
        switch (code) {
            case HttpStatus.SC_OK:
            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_ACCEPTED:
            case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
            case HttpStatus.SC_NO_CONTENT:
            case HttpStatus.SC_RESET_CONTENT:
            case HttpStatus.SC_PARTIAL_CONTENT:
            case HttpStatus.SC_MULTI_STATUS:
                // Recorded before returning so progress events have a total.
                mResultEntitySize = getHttpResponse().getEntity() != null ? getHttpResponse().getEntity().getContentLength() : 0;
                return getHttpResponse();
            case HttpStatus.SC_BAD_REQUEST:
                AnalyticsHelper.sendErrorEvent("HTTP", codeAsString + " - " + query.getMethod());
                // For example, this gives the message "Bad request (400): Bad Request".
                throw buildBribeliaApiException(code, EXCEPTION_BAD_REQUEST_PATTERN, getHttpResponse().getStatusLine().getReasonPhrase());
            case HttpStatus.SC_FORBIDDEN:
                AnalyticsHelper.sendErrorEvent("HTTP", codeAsString + " - " + query.getMethod());
                throw buildBribeliaApiException(code, EXCEPTION_FORBIDEN_PATTERN, getHttpResponse().getStatusLine().getReasonPhrase());
            case HttpStatus.SC_NOT_ACCEPTABLE:
                AnalyticsHelper.sendErrorEvent("HTTP", codeAsString + " - " + query.getMethod());
                throw buildBribeliaApiException(code, EXCEPTION_NOT_ACCEPTABLE_PATTERN, getHttpResponse().getStatusLine().getReasonPhrase());
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                AnalyticsHelper.sendErrorEvent("HTTP", codeAsString + " - " + query.getMethod());
                throw buildBribeliaApiException(code, EXCEPTION_SERVER_ERROR_PATTERN, getHttpResponse().getStatusLine().getReasonPhrase());
            default:
                AnalyticsHelper.sendErrorEvent("HTTP", codeAsString + " - " + query.getMethod());
                throw buildBribeliaApiException(code, EXCEPTION_UNHANDLED_PATTERN, codeAsString, getHttpResponse().getStatusLine().getReasonPhrase());
        }
    }

    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    public HttpRequestBase getHttpRequest() {
        return mHttpRequest;
    }

    public long getResultSize() {
        return mResultEntitySize;
    }

    /**
     * The file is opened in append mode, so an existing partial file is continued and its length
     * counts toward progress. For example, with 1000 bytes already on disk and a Content-Length of
     * 5000, sourceSize is 6000 and readedLength starts at 1000. When there is no entity the method
     * returns early, but finally still calls close(), which unregisters the listener.
     */
    public void getResultAsFile(final File destFile) throws BribeliaCancelException, IllegalStateException, IOException {
        InputStream is = null;
        BufferedInputStream in = null;
        FileOutputStream fileOutput = null;
        try {
            if (getHttpResponse().getEntity() == null)
                return;
            is = getHttpResponse().getEntity().getContent();
            in = new BufferedInputStream(is, DEFAULT_BUFFER_SIZE);
            fileOutput = new FileOutputStream(destFile, true);
            final long sourceSize = getResultSize() + destFile.length();
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int bufferLength = 0;
            int counter = 0;
            long readedLength = destFile.length();

            while ((bufferLength = in.read(buffer)) != -1) {
                // Checked before writing, so a cancel leaves the chunk just read unwritten, and
                // the file keeps what was written so far.
                checkCancel();
                fileOutput.write(buffer, 0, bufferLength);
                readedLength += bufferLength;
                counter++;
                // With the spam delay of 10, events fire on reads 10, 20, 30 and so on, never on
                // read 0.
                if (counter % DEFAULT_SPAM_DELAY == 0) { // todo: сделать что-то более адекватное
                    EventManager.getInstance().fireEvent(IProgressDownloadEventListener.class,
                            new ProgressEventObject(this, "", sourceSize, readedLength));
                }
            }
        } finally {
            close(is, in, fileOutput);
        }
    }

    /**
     * Returns "" when there is no entity. The reader is built without a charset, so
     * InputStreamReader decodes with the platform default charset.
     */
    public String getResultAsString() throws BribeliaCancelException, IllegalStateException, IOException {
        final long sendingTime = System.currentTimeMillis();
        InputStream is = null;
        BufferedReader in = null;
        StringWriter out = null;
        try {
            if (getHttpResponse().getEntity() == null)
                return "";
            is = getHttpResponse().getEntity().getContent();
            in = new BufferedReader(new InputStreamReader(is), DEFAULT_BUFFER_SIZE);
            out = new StringWriter();
            char[] buffer = new char[DEFAULT_BUFFER_SIZE];
            int bufferLength = 0;
            int counter = 0;
            long readedLength = 0;
            while ((bufferLength = in.read(buffer)) != -1) {
                checkCancel();
                out.write(buffer, 0, bufferLength);
                readedLength += bufferLength;
                counter++;
                if (counter % DEFAULT_SPAM_DELAY == 0) { // todo: сделать что-то более адекватное
                    EventManager.getInstance().fireEvent(IProgressDownloadEventListener.class,
                            new ProgressEventObject(this, "", getResultSize(), readedLength));
                }
            }
            return out.toString();
        } finally {
            // Closing also unregisters the cancel listener. The timing is sent only when execute
            // has stored a query.
            close(is, in, out);
            if (mQuery != null)
                AnalyticsHelper.sendApiUserTiming(System.currentTimeMillis() - sendingTime,
                        "Getting JSON result", mQuery.getMethod());
        }
    }

    /**
     * The flag is raised before the request is aborted, so the IOException handler in execute
     * already sees it and throws a cancel instead of an API error.
     */
    public void abort() {
        ALog.d(TAG, "stop");
        isAborted = true;
        if (getHttpRequest() != null)
            getHttpRequest().abort();
    }

    /**
     * Closes each non-null argument and only prints close failures, so one failing stream does not
     * stop the rest from closing. It then always unregisters, which ends cancel notifications for
     * this loader.
     */
    public void close(Closeable... closeableToClose) {
        for (Closeable closeable : closeableToClose) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        EventManager.getInstance().unregisterListener(this);
    }

    /**
     * An interrupt on the reading thread cancels as well, even when abort() was never called. The
     * exception records which of the two causes held.
     */
    protected void checkCancel() throws BribeliaCancelException {
        if (isAborted || (Thread.currentThread().isInterrupted())) {
            throw buildBribeliaCancelException(isAborted, Thread.currentThread().isInterrupted());
        }
    }

    /**
     * Fills the pattern with the objects. For example, (-2, EXCEPTION_CONNECTION_PATTERN, "-2", e,
     * msg) gives "Can't deliver query (-2). " followed by e's toString and " with message: " plus
     * msg.
     */
    protected BribeliaApiException buildBribeliaApiException(int errorCode, String patternToFormat, Object... objectsToFormat) {
        return new BribeliaApiException(errorCode, String.format(patternToFormat, objectsToFormat));
    }

    protected BribeliaCancelException buildBribeliaCancelException(boolean isAbortFlagRaised, boolean isCurrentThreadInterrupted) {
        return new BribeliaCancelException(isAbortFlagRaised, isCurrentThreadInterrupted);
    }

    /**
     * Order matters: the params must exist before the client that uses them, and the credentials
     * go on the finished client.
     */
    @SuppressWarnings({"ClientProtocolException", "IOException"})
    private DefaultHttpClient getHttpClient(ApiQuery query) {
        HttpParams params = createHttpParams(query);
        DefaultHttpClient httpClient = createHttpClient(params, query);
        setDefaultLogin(httpClient, query);
        return httpClient;
    }

    private HttpParams createHttpParams(ApiQuery query) {
        HttpParams params = new BasicHttpParams();
        params.setBooleanParameter(HTTP_PARAM_PROTOCOL_EXPECT_CONTINUE, HTTP_PARAM_PROTOCOL_EXPECT_CONTINUE_VALUE_DEFAULT);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP_CONTENT_CHARSET_DEFAULT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_CONNECTION_TIMEOUT);
        // The connection timeout is always 3 s. Only the wait for data switches, from 5 s to 300
        // s, when the query asks for a long timeout.
        HttpConnectionParams.setSoTimeout(params, query.isLongTimeout() ? CONNECTION_SOCKET_TIMEOUT_LONG : CONNECTION_SOCKET_TIMEOUT_DEFAULT);
        return params;
    }

    /**
     * For secure queries, registers BribeliaSslSocketFactory with the browser-compatible hostname
     * verifier for https and a plain factory for http, both under a thread-safe connection
     * manager. If any step throws, it prints the error and falls back to a default client with the
     * same params, as non-secure queries always get.
     */
    private DefaultHttpClient createHttpClient(HttpParams params, ApiQuery query) {

        DefaultHttpClient defaultHttpClient;
        // determine if we're talking to a secure API and plug the necessary certs in to
        // create a properly authenticated request
        if (query.isSecure()) {
            try {

                SSLSocketFactory sslSocketFactory = new BribeliaSslSocketFactory(null);
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                // Register for both http and https; thus we have a working client
                // which can talk to insecure as well.
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme(HTTP_SCHEME, PlainSocketFactory.getSocketFactory(), HTTP_PORT_DEFAULT));
                schemeRegistry.register(new Scheme(HTTP_SECURE_SCHEME, sslSocketFactory, HTTP_PORT_SECURE_DEFAULT));

                ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
                defaultHttpClient = new DefaultHttpClient(cm, params);

            } catch (Exception e) {
                e.printStackTrace();
                // fallback below
                defaultHttpClient = new DefaultHttpClient(params);
            }
        } else {
            defaultHttpClient = new DefaultHttpClient(params);
        }
        return defaultHttpClient;
    }

    /**
     * Credentials are set when either the login or the password is non-null. AuthScope with a null
     * host and port -1 matches any host and port.
     */
    private void setDefaultLogin(DefaultHttpClient client, ApiQuery query) {
        if (query.getLogin() != null
                || query.getPassword() != null) {
            client.getCredentialsProvider().setCredentials(new AuthScope(null, CONNECTION_ANY_PORT),
                    new UsernamePasswordCredentials(query.getLogin(), query.getPassword()));
        }
    }

}
