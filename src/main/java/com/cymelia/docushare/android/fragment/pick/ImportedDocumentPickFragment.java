/*
 * Supplies the pick list of imported documents. The base pick fragment gets the imported-document
 * provider helper, and this subclass provides the DAO and adapter, both bound to ImportedDocument.
 */
package com.cymelia.docushare.android.fragment.pick;

import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.fragment.view.adapter.DocumentListAdapter;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;

public class ImportedDocumentPickFragment extends BaseDocumentPickFragment<ImportedDocument> {

    //////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////

    public ImportedDocumentPickFragment() {
        super(ImportedDocumentProvider.HELPER);
    }

    @Override
    protected ImportedDocumentsDao createDocumentDao() {
        // Takes the hosting activity as context, which is only available while the fragment is
        // attached.
        return new ImportedDocumentsDao(getActivity());
    }

    //////////////////////////////////////////////////////////////
    // Overridden members
    //////////////////////////////////////////////////////////////

    @Override
    protected BaseListAdapter<ImportedDocument> createListAdapter() {
        // The diamond resolves to ImportedDocument, which keeps adapter rows and DAO entities of
        // one type.
        return new DocumentListAdapter<>(getActivity());
    }

}
