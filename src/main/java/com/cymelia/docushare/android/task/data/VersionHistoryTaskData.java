/*
 * Builds the data for a document's version-history view from a CMIS session. It first loads the
 * document with a narrow property filter and builds the breadcrumb of parent folders, ending with
 * the document itself. It then fetches every version with all properties. Instances are made only
 * through make, which fetches the document before its versions.
 */
package com.cymelia.docushare.android.task.data;

import com.cymelia.docushare.android.fragment.view.FolderNavigationBar.NavBarFolderInfo;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.task.param.VersionHistoryTaskParam;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public class VersionHistoryTaskData {

	public final List<Document> versions;
	public final List<NavBarFolderInfo> parents;

	private VersionHistoryTaskData(List<Document> versions, List<NavBarFolderInfo> parents) {
		this.versions = versions;
		this.parents = parents;
	}

	/**
	 * The fetched object is cast to Document, so a documentId naming a folder or other
	 * non-document object throws ClassCastException.
	 */
	public static VersionHistoryTaskData make(Session session, VersionHistoryTaskParam param) {
		OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());
		// Only the id, the name and the paths-to-root property are requested, which keeps the
		// first fetch small before it goes to pickPathToRoot with the caller's pathToRoot.
		operationContext.setFilterString("cmis:objectId,cmis:name,ds:paths_to_root$PATHS_TO_ROOT");

		Document documentObj = (Document) session.getObject(param.documentId, operationContext);
		List<NavBarFolderInfo> parentsInfo = CmisObjects.pickPathToRoot(documentObj, param.pathToRoot);
		// The list returned by pickPathToRoot must be mutable, because the document is appended
		// here as the last breadcrumb entry.
		parentsInfo.add(new NavBarFolderInfo(documentObj));

		OperationContext versionsContext = new OperationContextImpl(session.getDefaultContext());
		// A separate context with filter "*" makes each version carry all its properties, unlike
		// the narrow context used above.
		versionsContext.setFilterString("*");
		List<Document> allVersions = documentObj.getAllVersions(versionsContext);
		return new VersionHistoryTaskData(allVersions, parentsInfo);
	}

	@Override
	public String toString() {
		// Only the versions are printed; parents are left out.
		return "VersionHistoryTaskData [versions=" + versions + "]";
	}
}
