/*
 * Shows imported documents in the shared view-mode document list. The base class receives this
 * screen's title, delete-confirmation strings, plural message, tracking category and provider
 * helper. Data is the imported-documents DAO's filtered values wrapped by PairCollection.single.
 * Each list item is the document bean itself, so the view-model mapping returns its input and a
 * click passes the item straight to document handling.
 */
package com.cymelia.docushare.android.fragment;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.fragment.view.adapter.ImportedListAdapter;
import com.cymelia.docushare.android.helpers.PairCollection;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;

public class ImportedFragment extends ViewModeDocumentFragment<ImportedDocument, ImportedDocument, ImportedListAdapter> {

    private static final String TAG = ImportedFragment.class.getSimpleName();

    public ImportedFragment() {
		super(
				R.string.imported_documents, 
				R.string.delete_confirm_imported, 
				R.plurals.delete_imported_documents_confirmation_message,
				R.string.ga_categoty_imported,
				ImportedDocumentProvider.HELPER);
	}

	public static ImportedFragment create() {
        return new ImportedFragment();
    }
    
    @Override
	protected void onViewItemClicked(ImportedDocument item) {
		onDocumentClicked(item);
	}

	@Override
	protected ImportedListAdapter createAdapter() {
		// The adapter starts empty and is created with the current view mode.
		return new ImportedListAdapter(getActivity(), Lists.<ImportedDocument> newArrayList(), viewMode);
	}

	@Override
	protected ImportedDocument getDocumentInPosition(int position) {
		return adapter.getItem(position);
	}

	@Override
	protected ImportedDocument createViewItemMopel(ImportedDocument item) {
		return item;
	}

	@Override
	protected PairCollection<ImportedDocument, ImportedDocument> loadData() {
		return PairCollection.single(documentDao.filteredValues());
	}

	@Override
	protected ImportedDocumentsDao createDocumentDao() {
		return new ImportedDocumentsDao(getActivity());
	}

	@Override
	public String getBackStackTag() {
		return TAG;
	}

}
