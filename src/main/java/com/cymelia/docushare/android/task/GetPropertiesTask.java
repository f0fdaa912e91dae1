/*
 * Fetches one object by id using a copy of the session's default context with the "*" filter, so
 * all of its properties are loaded. Any failure goes through the usual session error conversion.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public class GetPropertiesTask extends BaseSessionTask<String, Void, CmisObject> {


    public GetPropertiesTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected CmisObject produceData(String... args) throws Exception {
        final String nodeObjectId = args[0];
        // Copying the default context keeps the session's own context unchanged.
        final OperationContext oc = new OperationContextImpl(session.getDefaultContext());
        oc.setFilterString("*");

        try {
            return session.getObject(nodeObjectId, oc);
        } catch (Exception e) {
            throw ErrorHelper.convertSimpleSessionActionError(e);
        }
    }
}
