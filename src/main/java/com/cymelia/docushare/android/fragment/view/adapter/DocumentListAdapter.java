/*
 * Shows documents in one list layout. A new row is inflated from files_list_item and passed once
 * through prepareDocumentView, and every bind, new or recycled, fills the row from its item
 * through fillDocumentView.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseDocumentListAdapter;
import com.cymelia.docushare.android.model.bean.BaseDocument;

public class DocumentListAdapter<Document extends BaseDocument>
        extends BaseDocumentListAdapter<Document> {

    public DocumentListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.files_list_item, parent, false);

            // Preparation runs only on freshly inflated rows; recycled rows are reused as they
            // are.
            rowView = prepareDocumentView(rowView);
        }

        BaseDocument item = getItem(position);
        rowView = fillDocumentView(rowView, item);

        return rowView;
    }

}
