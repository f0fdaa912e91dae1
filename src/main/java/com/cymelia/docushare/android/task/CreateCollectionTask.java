/*
 * Creates a collection as a child folder of a given parent in the CMIS repository, using the
 * task's session. It returns the parent together with the new folder, and only the first parameter
 * is read.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.CreateCollectionTaskData;
import com.cymelia.docushare.android.task.param.CreateCollectionTaskParam;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;

public class CreateCollectionTask extends BaseSessionTask<CreateCollectionTaskParam, Void, CreateCollectionTaskData> {

    public CreateCollectionTask(Session session, Context appContext) {
        super(session, appContext);
    }

    @Override
    protected CreateCollectionTaskData produceData(CreateCollectionTaskParam... args) throws Exception {
        CreateCollectionTaskParam param = args[0];
        try {
            // The cast assumes the id names a folder; any failure here or in createFolder is
            // turned into the app's session error by ErrorHelper.
            Folder parentFolder = (Folder) session.getObject(param.parentFolderId);
            Folder collection = parentFolder.createFolder(param.collectionProperties);
            return new CreateCollectionTaskData(parentFolder, collection);
        } catch (Exception e) {
            throw ErrorHelper.convertSimpleSessionActionError(e);
        }
    }
}
