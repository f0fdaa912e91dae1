/*
 * Resolves the folder a BaseFolderTask works on, reading it with the given operation context. An
 * empty id selects the repository root.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.task.base.BaseFolderTask;
import com.cymelia.docushare.android.task.param.FolderTaskParam;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;

public class FolderTask extends BaseFolderTask {

    public FolderTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected Folder produceFolder(final FolderTaskParam param, OperationContext oc) throws Exception {
        final Folder folder;
        // an empty folder id stands for the root folder
        if("".equals(param.folderId)) {
            folder = session.getRootFolder(oc);
        } else {
            // A non-folder id fails this cast, and the ClassCastException leaves produceFolder as
            // is.
            folder = (Folder)session.getObject(param.folderId, oc);
        }

        return folder;
    }
}
