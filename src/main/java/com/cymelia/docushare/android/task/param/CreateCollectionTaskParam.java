/*
 * Input for creating a collection: the parent folder id and the property map for the new
 * collection, both stored as passed.
 */
package com.cymelia.docushare.android.task.param;

import java.util.Map;

public class CreateCollectionTaskParam {

	public final String parentFolderId;
	public final Map<String, Object> collectionProperties;

	/**
	 * The folderId argument becomes parentFolderId.
	 */
	public CreateCollectionTaskParam(String folderId, Map<String, Object> collectionProperties) {
		this.parentFolderId = folderId;
		this.collectionProperties = collectionProperties;
	}

}
