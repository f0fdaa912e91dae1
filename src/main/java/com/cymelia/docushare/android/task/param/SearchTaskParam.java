/*
 * Input for a search: the folder to search in, the query text, and a flag that selects full-text
 * search.
 */
package com.cymelia.docushare.android.task.param;

public class SearchTaskParam {

	public final String folderId;
	public final String searchQuery;
	public final boolean fullTextSearch;

	/**
	 * searchTerms is stored as searchQuery.
	 */
	public SearchTaskParam(String folderId, String searchTerms, boolean isFullText) {
		this.folderId = folderId;
		this.searchQuery = searchTerms;
		this.fullTextSearch = isFullText;
	}

}
