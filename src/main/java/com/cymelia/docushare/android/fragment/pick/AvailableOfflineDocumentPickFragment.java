/*
 * Supplies the pick list of documents kept for offline use. The shared pick fragment is built with
 * the downloaded-document provider helper, and it takes from this subclass a DAO and a list
 * adapter that are both typed to DownloadedDocument.
 */
package com.cymelia.docushare.android.fragment.pick;

import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.fragment.view.adapter.DocumentListAdapter;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;

public class AvailableOfflineDocumentPickFragment extends BaseDocumentPickFragment<DownloadedDocument> {

    //////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////

    public AvailableOfflineDocumentPickFragment() {
        super(DownloadedDocumentProvider.HELPER);
    }

    @Override
    protected DownloadedDocumentsDao createDocumentDao() {
        // Uses the hosting activity as its context, so it must be called only while the fragment
        // is attached.
        return new DownloadedDocumentsDao(getActivity());
    }

    //////////////////////////////////////////////////////////////
    // Overridden members
    //////////////////////////////////////////////////////////////

    @Override
    protected BaseListAdapter<DownloadedDocument> createListAdapter() {
        // The generic adapter is inferred as DownloadedDocument, so its rows match the entity type
        // the DAO returns.
        return new DocumentListAdapter<>(getActivity());
    }

}
