/*
 * Static HTTP helpers that run GET and POST requests through one lazily created, process-wide
 * Apache HttpClient and report the outcome as a NetworkResult instead of throwing. get and post go
 * through execute, which sets extra headers, copies the response headers and throws
 * BadHttpStatusException for any status other than 200; any IOException from the exchange becomes
 * a failed result. The success payload of get and post is the open response stream, which the
 * caller must close; postForString reads and closes it for the caller, and postForStatus drains
 * the body itself and returns only the status line. Other helpers build XML request bodies and
 * check device connectivity.
 */
package com.cymelia.docushare.android.helpers.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.helpers.IOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkHelper {

    /**
     * Java requires every platform to support UTF-8, so the checked exception can only be rethrown
     * unchecked; the content type is set after construction so it carries the charset.
     */
    public static StringEntity getHttpEntityForXml(String xmlEntityStr) {
        StringEntity xmlEntity;
        try {
            xmlEntity = new StringEntity(xmlEntityStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // not expected to happen...
            throw new RuntimeException(e);
        }
        xmlEntity.setContentType("text/xml; charset=UTF-8");
        return xmlEntity;
    }

    /**
     * False both when there is no active network and when one exists but is not yet connected.
     */
    public static boolean isAnyNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        return getConnectivityManager(context).getActiveNetworkInfo();
    }

    public static NetworkResult<String, IOException> postForString(String url, HttpEntity httpEntity) {
        return postForString(url, httpEntity, null);
    }

    /**
     * Reads the whole body as UTF-8 text and closes the stream in every case, so callers get a
     * String and hold no open resources; a read failure yields a failed result with the read
     * exception, while a request failure passes the original error through.
     */
    public static NetworkResult<String, IOException> postForString(String url, HttpEntity httpEntity, List<Header> additionalHeaders) {
        NetworkResult<String, IOException> result;
        NetworkResult<InputStream, IOException> netwResult = post(url, httpEntity, additionalHeaders);
        if (netwResult.isSuccess) {
            InputStream in = netwResult.responseResult.payload;
            try {
                // all uses posting for strings are expected to be in UTF-8 charset..
                String stringResult = IOHelper.getStringFromStream(in, "UTF-8");
                ResponseResult<String> responseResult = new ResponseResult<>(stringResult, netwResult.responseResult.headers);
                result = new NetworkResult<>(responseResult);
            } catch (IOException e) {
                log("post: failed with reading response for " + url, e);
                result = new NetworkResult<>(e);
            } finally {
                IOHelper.safelyClose(in);
            }
        } else {
            result = new NetworkResult<>(netwResult.error);
        }
        return result;
    }

    public static NetworkResult<InputStream, IOException> post(String url, HttpEntity entity) {
        return post(url, entity, null);
    }

    /**
     * A null entity sends a POST with no body. On success the payload is the live response stream,
     * which the caller owns and must close, as postForString does.
     */
    public static NetworkResult<InputStream, IOException> post(String url, HttpEntity httpEntity, List<Header> additionalHeaders) {
        NetworkResult<InputStream, IOException> result;
        log("post: for " + url);
        HttpPost request = new HttpPost(url);
        if (httpEntity != null) {
            request.setEntity(httpEntity);
        }
        try {
            ResponseResult<InputStream> responseResult = execute(request, additionalHeaders);
            log("post: got HTTP OK, going to process response..");
            result = new NetworkResult<>(responseResult);
        } catch (IOException e) {
            log("post: failed for " + url, e);
            result = new NetworkResult<>(e);
        }
        return result;
    }

    public static NetworkResult<InputStream, IOException> get(String url) {
        return get(url, null);
    }

    /**
     * Same flow as post but without a body; a null or empty header list adds nothing.
     */
    public static NetworkResult<InputStream, IOException> get(String url, List<Header> additionalHeaders) {
        NetworkResult<InputStream, IOException> result;
        log("get: for " + url);
        HttpGet request = new HttpGet(url);
        try {
            ResponseResult<InputStream> responseResult = execute(request, additionalHeaders);
            log("get: got HTTP OK, going to process response..");
            result = new NetworkResult<>(responseResult);
        } catch (IOException e) {
            log("get: failed for " + url, e);
            result = new NetworkResult<>(e);
        }
        return result;
    }

    /**
     * Unlike get and post, any status code comes back as a success, so callers inspect the
     * StatusLine themselves. The header list is iterated with no null check, so callers must pass
     * a list, possibly empty.
     */
    public static NetworkResult<StatusLine, IOException> postForStatus(String url, List<Header> additionalHeaders, HttpEntity httpEntity) {
        NetworkResult<StatusLine, IOException> result;
        HttpPost request = new HttpPost(url);
        if (httpEntity != null) {
            request.setEntity(httpEntity);
        }
        for (Header header : additionalHeaders) {
            request.setHeader(header);
        }
        // TODO merge with execute method
        try {
            HttpResponse response = getHttpClient().execute(request);
            List<Header> headers = Lists.newArrayList();
            Header[] headerArray = response.getAllHeaders();
            if (headerArray != null) {
                Collections.addAll(headers, headerArray);
            }
            // Reading the body to its end gives the pooled connection back.
            EntityUtils.consume(response.getEntity());
            ResponseResult<StatusLine> responseResult = new ResponseResult<>(response.getStatusLine(), headers);
            result = new NetworkResult<>(responseResult);
        } catch (IOException e) {
            log("post: failed for " + url, e);
            result = new NetworkResult<>(e);
        }
        return result;
    }

    /**
     * Headers go on with setHeader, which replaces any same-named header already on the request.
     * Only status 200 counts as success; any other code, such as 201 or 404, throws after the body
     * is drained. On success the body stream is returned unread.
     */
    private static ResponseResult<InputStream> execute(HttpUriRequest request, List<Header> additionalHeaders) throws IOException {
        if (additionalHeaders != null && !additionalHeaders.isEmpty()) {
            for (Header header : additionalHeaders) {
                request.setHeader(header);
            }
        }
        HttpResponse response = getHttpClient().execute(request);
        List<Header> headers = Lists.newArrayList();
        Header[] headerArray = response.getAllHeaders();
        if (headerArray != null) {
            Collections.addAll(headers, headerArray);
        }
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
            // The refused reply's body is read to its end, which gives the pooled connection back.
            EntityUtils.consume(response.getEntity());
            throw new BadHttpStatusException(statusLine);
        }

        return new ResponseResult<>(response.getEntity().getContent(), headers);
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Timeouts in milliseconds: 5 s to open a connection, 30 s of silence on a socket read, and 5
     * s waiting for a free pooled connection.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 30000;
    private static final long MCC_TIMEOUT = 5000;

    /**
     * Created on first use and shared by every request made through these helpers.
     */
    private static HttpClient httpClient;

    /**
     * Synchronized so concurrent first calls cannot build two clients. DefaultHttpClient calls
     * createClientConnectionManager when it first needs its connection manager; the override
     * registers plain http on port 80 and https on 443, applies the timeouts to the client's own
     * parameters, and uses a thread-safe manager so the single client can serve several threads.
     */
    private static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new DefaultHttpClient() {

                @Override
                protected ClientConnectionManager createClientConnectionManager() {
                    SchemeRegistry registry = new SchemeRegistry();
                    registry.register(
                            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpParams params = getParams();
                    setTimeouts(params);
                    ClientConnectionManager connManager = new ThreadSafeClientConnManager(params, registry);
                    return connManager;
                }
            };
        }
        return httpClient;
    }

    private static void setTimeouts(HttpParams httpParams) {
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
        ConnManagerParams.setTimeout(httpParams, MCC_TIMEOUT);
    }

    private static final String LOG_TAG = NetworkHelper.class.getName();

    /**
     * Compile-time switch; when false both log helpers do nothing.
     */
    private static final boolean LOG_ENABLED = true;

    private static void log(String msg) {
        if (LOG_ENABLED) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Logs at error level with the stack trace, unlike the debug-level variant above.
     */
    private static void log(String msg, Throwable throwable) {
        if (LOG_ENABLED) {
            Log.e(LOG_TAG, msg, throwable);
        }
    }
}
