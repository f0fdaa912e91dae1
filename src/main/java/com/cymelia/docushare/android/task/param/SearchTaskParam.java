package com.cymelia.docushare.android.task.param;

public class SearchTaskParam {

	public final String folderId;
	public final String searchQuery;
	public final boolean fullTextSearch;

	/**
	 * objectId is stored as folderId, and searchTerms as searchQuery.
	 */
	public SearchTaskParam(String objectId, String searchTerms, boolean isFullText) {
		this.folderId = objectId;
		this.searchQuery = searchTerms;
		this.fullTextSearch = isFullText;
	}

}
