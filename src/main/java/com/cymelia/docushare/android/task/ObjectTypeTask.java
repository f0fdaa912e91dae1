/*
 * Fetches the CMIS type definition for the first given id through the task's session and wraps it
 * in ObjectTypeTaskData. Any failure is passed through the session-action error converter.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.ObjectTypeTaskData;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Session;

public class ObjectTypeTask extends BaseSessionTask<String, Void, ObjectTypeTaskData> {

    public ObjectTypeTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected ObjectTypeTaskData produceData(String... ids) throws Exception {
        try {
            // Only ids[0] is read; the other ids are ignored.
            ObjectType objectType = session.getTypeDefinition(ids[0]);
            return new ObjectTypeTaskData(objectType);
        } catch(Exception e) {
            throw ErrorHelper.convertSimpleSessionActionError(e);
        }
    }
}
