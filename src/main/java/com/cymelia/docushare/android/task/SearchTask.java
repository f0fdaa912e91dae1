/*
 * Searches CMIS documents by name or full text, optionally limited to one folder tree. A WHERE
 * clause is built from the param, the query runs with a filter that requests content snippets, and
 * it is retried without them when the server rejects it. At most SEARCH_RESULTS_COUNT items are
 * kept, a flag records whether more exist, and the list is re-sorted by name with a locale
 * collator.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.param.SearchTaskParam;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;

public class SearchTask extends BaseSessionTask<SearchTaskParam, Void, SearchResultsData> {
    private static final String TAG = SearchTask.class.getSimpleName();

    /**
     * The name is aliased as N so the query can order by it.
     */
    private static final String BASE_FILTER    = "cmis:objectId,cmis:name AS N,cmis:baseTypeId,cmis:lastModifiedBy,cmis:lastModificationDate,cmis:contentStreamLength," +
                                          "cmis:versionSeriesId,cmis:contentStreamMimeType,cmis:contentStreamFileName,cmis:versionLabel,ds:paths_to_root$PATHS_TO_ROOT,ds:url$URL";
    private static final String SNIPPET_FILTER = BASE_FILTER + ",ds:contentSnippet$STRING";

    /**
     * The page size is this plus one, so the extra item shows whether more results exist without
     * fetching another page.
     */
    private static final int SEARCH_RESULTS_COUNT = 30;

    /**
     * The server's order by N is replaced locally with a collation for the default locale, e.g.
     * for accented or mixed-case names.
     */
    private static final Comparator<CmisObject> NAME_COMPARATOR = new Comparator<CmisObject>() {
        private Collator collator = Collator.getInstance();
        @Override
        public int compare(CmisObject lhs, CmisObject rhs) {
            return collator.compare(lhs.getName(), rhs.getName());
        }
    };

    public SearchTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected SearchResultsData produceData(SearchTaskParam... searchTaskParams) throws Exception {
        SearchTaskParam searchTaskParam = searchTaskParams[0];

        StringBuilder q = new StringBuilder();
        if (!TextUtils.isEmpty(searchTaskParam.folderId)) {
            // The IN_TREE term comes first and is joined with AND, e.g. folder F and name search
            // "x" give IN_TREE('F') AND cmis:name LIKE '%x%'.
            q.append("IN_TREE('").append(searchTaskParam.folderId).append("')");
            q.append(" AND ");
        }

        String searchQuery = searchTaskParam.searchQuery;
        if (searchTaskParam.fullTextSearch) {
            // The text sits in escaped single quotes inside the literal, e.g. hello world becomes
            // CONTAINS('\'hello world\''), which makes it a phrase.
            q.append("CONTAINS('\\'").append(escapeForContains(searchQuery)).append("\\'')");
        } else {
            // Substring match on the name, e.g. "a_b" gives cmis:name LIKE '%a\_b%'.
            q.append("cmis:name LIKE '%").append(escapeForLike(searchQuery)).append("%'");
        }

        String query = q.toString();

        List<CmisObject> result = new ArrayList<>();
        boolean hasMoreItems;
        try {
            // The query is only sent when toLimitedList iterates the result, so the try covers
            // this call and not just the query set-up.
            hasMoreItems = toLimitedList(query(query, SNIPPET_FILTER), result, SEARCH_RESULTS_COUNT);
        } catch (CmisBaseException e) {
            Log.w(TAG, "Search query failed, retrying without ds:contentSnippet", e);
            // retry without requesting content snippets
            hasMoreItems = toLimitedList(query(query, BASE_FILTER), result, SEARCH_RESULTS_COUNT);
        }

        // sortedCopy returns a new list, and result is reassigned to it.
        result = Ordering.from(NAME_COMPARATOR).sortedCopy(result);
        return new SearchResultsData(result, SEARCH_RESULTS_COUNT, hasMoreItems, searchTaskParam.folderId, searchTaskParam.searchQuery, searchTaskParam.fullTextSearch);
    }

    /**
     * Copies at most maxItems from the iterator and reports whether any item is left, e.g. 31
     * results with maxItems 30 add 30 and return true, while no results return false.
     */
    private static <T> boolean toLimitedList(Iterable<T> from, List<T> to, int maxItems) {
        Iterator<T> iter = from.iterator();
        for (int i = 0; i < maxItems && iter.hasNext(); i++) {
            to.add(iter.next());
        }
        return iter.hasNext();
    }

    /**
     * Strips single quotes and backslashes, e.g. it's becomes its.
     */
    private CharSequence escapeForContains(String searchQuery) {
        // remove special characters to prevent cmis parsing errors
        return searchQuery.replaceAll("['\\\\]", "");
    }

    /**
     * Stripping comes before escaping so that the backslashes added for % and _ are kept, e.g.
     * 50%_x becomes 50\%\_x.
     */
    private CharSequence escapeForLike(String searchQuery) {
        // remove special characters to prevent cmis parsing errors
        searchQuery = searchQuery.replaceAll("['\\\\]", "");
        // escape the % and _ wildcards
        searchQuery = searchQuery.replaceAll("%", "\\\\%");
        searchQuery = searchQuery.replaceAll("_", "\\\\_");
        return searchQuery;
    }

    private ItemIterable<CmisObject> query(String where, String filter) {
        // The default context is copied so that the filter, order and page size stay local to this
        // query.
        OperationContextImpl ctx = new OperationContextImpl(session.getDefaultContext());
        ctx.setFilterString(filter);
        ctx.setOrderBy("N");
        ctx.setMaxItemsPerPage(SEARCH_RESULTS_COUNT + 1); // one more than we want to display
        Log.v(TAG, "Searching... WHERE " + where + "\nwith fields: " + filter);
        // Only the base document type is queried, and the false argument leaves out older
        // versions.
        return session.queryObjects(BaseTypeId.CMIS_DOCUMENT.value(), where, false, ctx);
    }
}
