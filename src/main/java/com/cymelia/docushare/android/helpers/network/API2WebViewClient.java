/*
 * Serves a locally saved HTML rendition in a WebView while fetching the files it references from
 * the DocuShare server. The page itself loads from its file URL; every other request under its
 * folder is caught in shouldInterceptRequest, which logs in once per instance by posting account
 * XML, then downloads the asset by file name from the rendition stream's server path and returns
 * its bytes. The remaining callbacks only log and defer to the default WebViewClient behaviour.
 */
package com.cymelia.docushare.android.helpers.network;

import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.data.DocumentTaskData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * WebViewClient for DocuShare DSCGI
 */
public class API2WebViewClient extends WebViewClient {

    private static final String TAG = API2WebViewClient.class.getSimpleName();

    /**
     * Used both as the starting capacity of the in-memory buffer and as the chunk size when
     * copying an asset.
     */
    private static final int BUF_SIZE = 16384;

    private final Account account;
    private final String  baseAccountUrl;
    private final String  renditionUri;
    private final String  renditionParentUri;
    private final String  baseAssetUrl;

    /**
     * Set after the first successful login and never cleared, so later requests reuse the server
     * session; after a failed login it stays false and the next asset request tries again.
     */
    private boolean loggedIn;

    public API2WebViewClient(Account account, DocumentTaskData.PreviewData previewData) {
        this.account = Preconditions.checkNotNull(account);
        Preconditions.checkNotNull(previewData);
        Preconditions.checkNotNull(previewData.filePath);
        Preconditions.checkNotNull(previewData.htmlRendition);
        Preconditions.checkNotNull(previewData.htmlRendition.getStreamId());
        baseAccountUrl = SessionHelper.getAccountBaseUrl(account);
        renditionUri = "file://" + previewData.filePath;
        renditionParentUri = "file://" + new File(previewData.filePath).getParent();
        baseAssetUrl = baseAccountUrl + "/docushare/" + previewData.htmlRendition.getStreamId() + "/";
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.d(TAG, "onReceivedHttpAuthRequest: host: " + host + ", realm: " + realm);
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        Log.d(TAG, "onReceivedLoginRequest: realm: " + realm + ", account: " + account + ", args: " + args);
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "onReceivedError: errorCode: " + errorCode + ", description: " + description + ", failingUrl" + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading: url = " + url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse webResourceResponse = null;
        // the rendition itself and requests outside its folder are loaded as is
        if (renditionUri.equals(url)) {
            // nothing to intercept
        } else if (url.startsWith(renditionParentUri)) {
            if (!loggedIn) {
                // lets try do log in
                StringEntity xmlEntity = NetworkHelper.getHttpEntityForXml(getAuthorizationXml(account));
                // The login goes to the DSCGI LOGIN endpoint with a fixed User-Agent header; the
                // response body is read but only whether the call succeeded is used.
                String loginUrl = baseAccountUrl + "/docushare/dscgi/ds.py/LOGIN";
                ArrayList<Header> headers = Lists.newArrayList();
                headers.add(new BasicHeader("User-Agent", "DsAxess/4.0"));
                NetworkResult<String, IOException> netwResult = NetworkHelper.postForString(loginUrl, xmlEntity, headers);
                if (!netwResult.isSuccess) {
                    Log.e(TAG, "shouldInterceptRequest: failed to login to " + loginUrl, netwResult.error);
                    // Returning null leaves the request to the WebView, which then loads the local
                    // file URL itself.
                    return null;
                } else {
                    Log.d(TAG, "shouldInterceptRequest: logged in OK");
                    loggedIn = true;
                }
            }
            // assets are fetched from the server by their file name
            String filename = new File(url).getName();
            String convertedUrl = baseAssetUrl + filename;
            NetworkResult<InputStream, IOException> netwResult = NetworkHelper.get(convertedUrl);
            if (!netwResult.isSuccess) {
                Log.e(TAG, "shouldInterceptRequest: failed to get " + convertedUrl + ", cause: " + netwResult.error);
            } else {
                String mimeType = null;
                // If several Content-Type headers arrive the last one wins; with none the MIME
                // type stays null, and the encoding is always passed as null.
                for (Header header : netwResult.responseResult.headers) {
                    if ("Content-Type".equalsIgnoreCase(header.getName())) {
                        mimeType = header.getValue();
                    }
                }
                // The whole asset is copied into memory first, so the server stream can be closed
                // in the finally block while the WebView reads from the copied bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(BUF_SIZE);
                try {
                    IOUtils.copy(netwResult.responseResult.payload, baos, BUF_SIZE);
                    webResourceResponse = new WebResourceResponse(mimeType, null, new ByteArrayInputStream(baos.toByteArray()));
                } catch (IOException e) {
                    // The result stays null here, so the WebView falls back to loading the URL
                    // itself.
                    Log.e(TAG, "shouldInterceptRequest: failed to get data for " + convertedUrl + ", cause: " + e);
                } finally {
                    IOHelper.safelyClose(netwResult.responseResult.payload);
                }
            }
        }
        return webResourceResponse;
    }

    /**
     * Builds the body posted to LOGIN: an authorization element holding username, password and
     * domain, each in CDATA so markup characters in them need no entity escaping.
     */
    private String getAuthorizationXml(Account account) {
        String usernameNode = "<username><![CDATA[" + escapeCdata(account.username) + "]]></username>";
        String passwordNode = "<password><![CDATA[" + escapeCdata(account.password) + "]]></password>";
        String domainNode = "<domain><![CDATA[" + escapeCdata(account.domain) + "]]></domain>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<authorization>\n" +
                usernameNode + "\n" + passwordNode + "\n" + domainNode + "\n" +
                "</authorization>";
    }

    // splits any CDATA terminator so the value cannot close its section early
    private static String escapeCdata(String value) {
        // A null field becomes the text "null" through String.valueOf; a]]>b turns into
        // a]]]]><![CDATA[>b, which an XML parser reads back as a]]>b.
        return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
    }

}
