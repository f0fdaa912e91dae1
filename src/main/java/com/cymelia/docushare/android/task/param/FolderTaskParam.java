/*
 * Input for loading a folder: its id and the caller's path-to-root list, both stored as passed
 * without copying.
 */
package com.cymelia.docushare.android.task.param;

import java.util.ArrayList;

public class FolderTaskParam {

	public final String folderId;
	public final ArrayList<String> pathToRoot;

	public FolderTaskParam(String folderId, ArrayList<String> pathToRoot) {
		this.folderId = folderId;
		this.pathToRoot = pathToRoot;
	}
}
