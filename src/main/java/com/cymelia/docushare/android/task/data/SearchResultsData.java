/*
 * Holds one page of search hits together with the query that produced them: the folder searched,
 * the terms, whether the search was full text, the limit applied and whether more hits exist. The
 * fields are final, but the list is stored as given rather than copied.
 */
package com.cymelia.docushare.android.task.data;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class SearchResultsData {
	public final List<CmisObject> items;
	public final int resultsLimit;
	public final boolean hasMoreItems;
	public final String folderId;
	public final String searchTerms;
	public final boolean isFullText;

	public SearchResultsData(List<CmisObject> items, int resultsLimit, boolean hasMoreItems, String folderId, String searchTerms,
			boolean isFullText) {
		this.items = items;
		this.resultsLimit = resultsLimit;
		this.hasMoreItems = hasMoreItems;
		this.folderId = folderId;
		this.searchTerms = searchTerms;
		this.isFullText = isFullText;
	}

	@Override
	public String toString() {
		// Prints the whole items list, so each hit's own toString is included.
		return "SearchResultsData [items=" + items + ", resultsLimit=" + resultsLimit + ", hasMoreItems=" + hasMoreItems
				+ ", folderId=" + folderId + ", searchTerms=" + searchTerms + ", isFullText=" + isFullText + "]";
	}
}
