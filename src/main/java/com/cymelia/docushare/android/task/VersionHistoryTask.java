/*
 * Builds a document's version history by passing the task's session and the first param to
 * VersionHistoryTaskData.make, which does all the work.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.VersionHistoryTaskData;
import com.cymelia.docushare.android.task.param.VersionHistoryTaskParam;

import org.apache.chemistry.opencmis.client.api.Session;

public class VersionHistoryTask extends BaseSessionTask<VersionHistoryTaskParam, Void, VersionHistoryTaskData> {

    public VersionHistoryTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected VersionHistoryTaskData produceData(VersionHistoryTaskParam... params) throws Exception {
        // Only params[0] is used; any exception from make fails the task unconverted.
        return VersionHistoryTaskData.make(session, params[0]);
    }
}
