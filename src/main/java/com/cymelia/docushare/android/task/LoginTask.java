/*
 * Logs in to a CMIS server for one account and returns the open session together with the account
 * id. Session parameters come from SessionHelper, and the first repository the server lists is
 * chosen as the repository id. The task also makes sure the app-wide print/email availability map
 * has an entry for the account.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.task.base.NetworkingDataTask;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;

public class LoginTask extends NetworkingDataTask<LoginTaskParam, Void, LoginTaskData> {

    public LoginTask(Context context) {
        super(context);
    }

    @Override
    protected LoginTaskData produceData(LoginTaskParam... params) throws Exception {
        LoginTaskParam param = params[0];

        Map<String, String> sessionParameters = SessionHelper.getSessionParameters(param);

        SessionFactory factory = SessionFactoryImpl.newInstance();

        // Only the first listed repository is used; an empty list makes get(0) throw, failing the
        // task.
        sessionParameters.put(SessionParameter.REPOSITORY_ID, factory.getRepositories(sessionParameters).get(0).getId());
        Session session = factory.createSession(sessionParameters);

        LoginTaskData loginTaskData = new LoginTaskData(param.account.id, session);

        // register a print/email availability item for this account if none exists yet:
        if(DocuShareApp.dSPrintSendAvailabilityMap.get(param.account.id)==null){
            // An existing entry is kept, so logging in again does not reset the account's
            // availability state.
            DocuShareApp.dSPrintSendAvailabilityMap.put(param.account.id, new DSPrintEmailAvailabilityItem());
        }
        return loginTaskData;

    }
}
