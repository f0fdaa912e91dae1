/*
 * Input for VersionHistoryTaskData.make: the id of the document to load and the caller's
 * path-to-root list, which is used to pick the breadcrumb path.
 */
package com.cymelia.docushare.android.task.param;

import java.util.ArrayList;

public class VersionHistoryTaskParam {

	public final String documentId;
	public final ArrayList<String> pathToRoot;
	
	public VersionHistoryTaskParam(String documentId, ArrayList<String> pathToRoot) {
		this.documentId = documentId;
		this.pathToRoot = pathToRoot;
	}

}
