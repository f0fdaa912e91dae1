/*
 * Checks that login parameters work by asking the CMIS server for its repositories, without
 * opening a session. The result is TRUE, or the task fails with the exception from the request.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.task.base.NetworkingDataTask;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.util.Map;

import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;

public class LoginTestTask extends NetworkingDataTask<LoginTaskParam, Void, Boolean> {

    public LoginTestTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean produceData(LoginTaskParam... params) throws Exception {
        LoginTaskParam param = params[0];

        Map<String, String> sessionParameters = SessionHelper.getSessionParameters(param);

        SessionFactory factory = SessionFactoryImpl.newInstance();
        // The list is discarded; the call only matters for whether it throws.
        factory.getRepositories(sessionParameters);

        return Boolean.TRUE; // either this or exception
    }
}
