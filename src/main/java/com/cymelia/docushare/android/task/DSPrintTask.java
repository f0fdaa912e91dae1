/*
 * Launches a print job for repository documents through the DocuShare web utility page over plain
 * HTTP, outside the CMIS session. produceData logs in by posting an XML credentials document and
 * keeps the returned cookie. It checks the server's MobilePrint setting only while the account's
 * print state in the app-wide availability map is UNCHECKED, then posts just the document handles
 * as a form. Any failed request or non-200 status is thrown; on success the input data is returned
 * unchanged.
 */
package com.cymelia.docushare.android.task;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

import android.content.Context;
import android.text.TextUtils;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.helpers.DSFeatureDisabledException;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.ParserHelper;
import com.cymelia.docushare.android.helpers.network.BadHttpStatusException;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.helpers.network.NetworkResult;
import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.task.base.API2NetworkingDataTask;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * DocuShare Connected Printing implementation for launching the print job to
 * the server.
 *
 */
public class DSPrintTask extends API2NetworkingDataTask<DSPrintTaskData, Void, DSPrintTaskData> {

    /**
     * Element names used to find the print Enable flag in the configuration XML.
     */
    private static final String TAG_ENABLE = "Enable";
    private static final String TAG_PRINT = "MobilePrint";

    private final Account account;
    private final String baseAccountUrl;

    public DSPrintTask(Context context, String accountId) {

        super(context);
        // checkNotNull rejects a null accountId before the account lookup.
        account = new AccountDao(context).get(checkNotNull(accountId));
        this.baseAccountUrl = SessionHelper.getAccountBaseUrl(account);

    }

    @Override
    protected DSPrintTaskData produceData(DSPrintTaskData... args) throws Exception {

        // Only the first argument is read.
        DSPrintTaskData data = args[0];
        StringEntity entity = NetworkHelper.getHttpEntityForXml(getAuthorizationXml(account));

        // Login request to get the session cookie
        String url = baseAccountUrl + "/docushare/dscgi/ds.py/LOGIN";
        ArrayList<Header> headers = newArrayList();
        headers.add(new BasicHeader(HTTP.USER_AGENT, "DsAxess/4.0"));
        NetworkResult<StatusLine, IOException> loginResult = NetworkHelper.postForStatus(url, headers, entity);
        if (!loginResult.isSuccess) {
            throw loginResult.error;
        }
        StatusLine statusLine = loginResult.responseResult.payload;
        int statusCode = statusLine.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new BadHttpStatusException(statusLine);
        }

        String jsessionCookie = null;
        // The last Set-Cookie header wins; if there is none the Cookie header below carries null.
        for (Header header : loginResult.responseResult.headers) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                jsessionCookie = header.getValue();
            }
        }

        headers = newArrayList();
        headers.add(new BasicHeader("Cookie", jsessionCookie));
        // Print uses the same e-mail utility page as DSEmailTask, for both the configuration GET
        // and the job POST.
        url = baseAccountUrl + "/docushare/EmailUtility/EmailFiles.jsp";

        // Verify if this is the first time this task is executed. If we already know if the server supports print, then use the information we have, not query again.
        if (DocuShareApp.dSPrintSendAvailabilityMap.get(account.id).getPrintState() == DSPrintEmailFeatureAvailability.UNCHECKED) {
            DSPrintEmailAvailabilityItem printEmailAvailabilityItem = DocuShareApp.dSPrintSendAvailabilityMap.get(account.id);
            NetworkResult<InputStream, IOException> configResult = NetworkHelper.get(url, headers);
            if (!configResult.isSuccess) {
                // If this is a "404", this means the server doesn't support the send print feature.
                if (configResult.error instanceof BadHttpStatusException
                        && ((BadHttpStatusException) configResult.error).getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    // A 404 disables both e-mail and print for the account; the error is rethrown
                    // afterwards.
                    printEmailAvailabilityItem.setEmailState(DSPrintEmailFeatureAvailability.DISABLED);
                    setPrintEmailAvailability(printEmailAvailabilityItem, DSPrintEmailFeatureAvailability.DISABLED);
                }
                // Non-404 failures keep the state UNCHECKED, so a later run retries the check.
                throw configResult.error;
            }
            InputStream is = configResult.responseResult.payload;
            String result;

            try {
                // Reads the Enable value nested under MobilePrint; the finally block closes the
                // stream even when parsing fails.
                result = ParserHelper.getTagValue(is, TAG_PRINT, TAG_ENABLE);

            } finally {
                IOHelper.safelyClose(is);
            }
            // Only the exact text false disables printing; every other value is stored as ENABLED.
            if (result.equals("false")) {
                setPrintEmailAvailability(printEmailAvailabilityItem, DSPrintEmailFeatureAvailability.DISABLED);
                throw new DSFeatureDisabledException();
            }
            setPrintEmailAvailability(printEmailAvailabilityItem, DSPrintEmailFeatureAvailability.ENABLED);
        }

        // Send print request
        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        // Unlike the e-mail request, the print form carries only the document handles.
        formparams.add(new BasicNameValuePair("document_handles", getDocIds(data.documentIds)));
        UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
        NetworkResult<StatusLine, IOException> netResult = NetworkHelper.postForStatus(url, headers, httpEntity);
        if (!netResult.isSuccess) {
            throw netResult.error;
        }
        StatusLine sendStatusLine = netResult.responseResult.payload;
        if (sendStatusLine.getStatusCode() != HttpStatus.SC_OK) {
            throw new BadHttpStatusException(sendStatusLine);
        }

        return data;
    }

    /**
     * Changes only the print state and stores the item back under the account id.
     */
    private void setPrintEmailAvailability(DSPrintEmailAvailabilityItem printEmailAvailabilityItem, DSPrintEmailFeatureAvailability availability) {
        printEmailAvailabilityItem.setPrintState(availability);
        DocuShareApp.dSPrintSendAvailabilityMap.put(account.id, printEmailAvailabilityItem);
    }

    /*
     * Joins the document handles (the part after the backslash) into a comma-separated list
     */
    private String getDocIds(ArrayList<String> docIds) {
        ArrayList<String> result = newArrayList();
        for (String docId : docIds) {
            // Takes the text after the first backslash: x\Doc-3 gives Doc-3. An id with no
            // backslash stays whole because indexOf returns -1. The pieces are joined with commas,
            // for example Doc-3,Doc-4.
            result.add(docId.substring(docId.indexOf('\\') + 1));
        }
        return TextUtils.join(",", result);
    }

    /**
     * Wraps username, password and domain in CDATA inside an authorization element; null fields
     * become the text null through concatenation.
     */
    private String getAuthorizationXml(Account account) {
        StringBuilder sb = new StringBuilder();

        String username, password, domain;

        username = "<username><![CDATA[" + escapeCdata(account.username) + "]]></username>";
        password = "<password><![CDATA[" + escapeCdata(account.password) + "]]></password>";
        domain = "<domain><![CDATA[" + escapeCdata(account.domain) + "]]></domain>";

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<authorization>\n");
        sb.append(username + "\n");
        sb.append(password + "\n");
        sb.append(domain + "\n");
        sb.append("</authorization>");
        return sb.toString();
    }

    // Splits any "]]>" so the value cannot end the CDATA section early
    private static String escapeCdata(String value) {
        // Example: p]]>q turns into p]]]]><![CDATA[>q, two CDATA sections that parse back to
        // p]]>q.
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

}
