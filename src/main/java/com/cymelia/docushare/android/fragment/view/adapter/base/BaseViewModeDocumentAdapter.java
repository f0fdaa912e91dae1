/*
 * Adds a view mode and one selected document to the document adapter. The mode decides which row
 * layout is inflated (the list layout for LIST, the preview layout for any other mode) and which
 * view type is reported. The selected id decides each row's background when it is filled. Both
 * setters notify the adapter so that visible rows are rebuilt.
 */
package com.cymelia.docushare.android.fragment.view.adapter.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.model.bean.BaseDocument;

import java.util.List;

public abstract class BaseViewModeDocumentAdapter<Item, Document extends BaseDocument> extends BaseDocumentListAdapter<Item> {

    protected String selectedDocumentId;
    protected ViewModeDocumentFragment.ViewMode viewMode;

    public BaseViewModeDocumentAdapter(Activity activity, List<Item> data, ViewModeDocumentFragment.ViewMode viewMode) {
        super(activity, data);

        this.viewMode = viewMode;
    }

    @Override
    public int getItemViewType(int position) {
        return isViewModeList() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return ViewModeDocumentFragment.ViewMode.values().length;
    }

    public void setSelectedDocument(final Document document) {

        if (document != null) {
            selectedDocumentId = document.id;
        } else {
            selectedDocumentId = null;
        }

        notifyDataSetChanged();
    }

    public void setViewMode(ViewModeDocumentFragment.ViewMode viewMode) {

        // Setting the current mode again does nothing, which avoids a needless redraw.
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            notifyDataSetChanged();
        }
    }

    protected boolean isViewModeList() {

        return viewMode == ViewModeDocumentFragment.ViewMode.LIST;
    }

    protected View inflateDocumentView(final ViewGroup parent) {
        // The parent is given with attachToRoot false, so the parent's layout params apply while
        // the list view stays in charge of adding the row.
        final View view = layoutInflater.inflate(isViewModeList() ? R.layout.files_list_item : R.layout.files_preview_item, parent, false);

        return prepareDocumentView(view);
    }

    @Override
    protected View fillDocumentView(final View view, final BaseDocument item) {
        super.fillDocumentView(view, item);

        // Objects.equal accepts nulls, so with no selection an item whose id is null also counts
        // as selected.
        view.setBackgroundResource(Objects.equal(selectedDocumentId, item.id)  ? R.drawable.item_selector_selected : R.drawable.item_selector_normal);

        return view;
    }

}
