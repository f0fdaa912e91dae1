/*
 * Loads one folder and packs it into FolderTaskData. produceData builds an operation context
 * limited to the object id, name and paths-to-root properties, then passes it with the first
 * parameter to the subclass's produceFolder. FolderTaskData.make then lists the folder's children
 * and builds the breadcrumbs.
 */
package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.param.FolderTaskParam;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public abstract class BaseFolderTask extends BaseSessionTask<FolderTaskParam, Void, FolderTaskData> {

	public BaseFolderTask(Session session, Context context) {
		super(session, context);
	}

	@Override
	protected FolderTaskData produceData(FolderTaskParam... params)
			throws Exception {
		final OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());
		operationContext.setFilterString("cmis:objectId,cmis:name,ds:paths_to_root$PATHS_TO_ROOT");
        // Only params[0] is read, and an empty params array throws here, which ResultTask turns
        // into a failed Result.
        final Folder folder = produceFolder(params[0], operationContext);

        return FolderTaskData.make(folder, session, params[0].pathToRoot);
	}
	
	protected abstract Folder produceFolder(FolderTaskParam param, OperationContext operationContext) throws Exception;
}
