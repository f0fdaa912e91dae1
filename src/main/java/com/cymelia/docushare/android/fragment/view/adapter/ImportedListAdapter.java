/*
 * Shows imported documents, where each list item is itself the document drawn. A row is reused or
 * inflated for the current view mode, then filled through fillDocumentView on every bind.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseViewModeDocumentAdapter;
import com.cymelia.docushare.android.model.bean.ImportedDocument;

import java.util.List;

public class ImportedListAdapter
        extends BaseViewModeDocumentAdapter<ImportedDocument, ImportedDocument>
{

    public ImportedListAdapter(Activity context, List<ImportedDocument> objects,
                               ViewModeDocumentFragment.ViewMode viewMode) {
        super(context, objects, viewMode);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Only a missing row is inflated; any recycled row is refilled in place with the item at
        // this position.
        if (rowView == null) {
            rowView = inflateDocumentView(parent);
        }

        ImportedDocument item = getItem(position);
        rowView = fillDocumentView(rowView, item);

        return rowView;
    }

}
