/*
 * Feeds a list or grid of offline documents in which each row is either a finished download or a
 * download still in progress. Finished rows are drawn through the base class's document views, and
 * in-progress rows use their own progress layout. getItemViewType and getViewTypeCount keep the
 * two row kinds in separate recycling pools, so getView can cast a recycled in-progress row's tag
 * to DownloadItemViewHolder without checking. Cancel and retry clicks go to the fragment's
 * callbacks with the Download bound at the row's last bind. getItemByDownloadId and
 * removeItemForDownload let a caller drop an in-progress row by download id.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.AvailableOfflineFragment;
import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseViewModeDocumentAdapter;
import com.cymelia.docushare.android.fragment.view.item.OfflineItemModel;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.DataClickListener;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.service.DownloadService;

import java.util.List;

public class AvailableOfflineListAdapter extends
        BaseViewModeDocumentAdapter<OfflineItemModel, DownloadedDocument> {

    /**
     * Stored as given and invoked only when the matching button of an in-progress row is clicked.
     */
    private final AvailableOfflineFragment.RetryDownloadCallback retryDownloadCallback;
    private final AvailableOfflineFragment.CancelDownloadCallback cancelDownloadCallback;

    /**
     * Formats the dataProgress amount shown in the progress label while a download is in the
     * DOWNLOADING state.
     */
    private final NormalFileSizeFunction fileSizeFunction;

    public AvailableOfflineListAdapter(Activity context,
                                       List<OfflineItemModel> objects,
                                       ViewModeDocumentFragment.ViewMode viewMode,
                                       AvailableOfflineFragment.CancelDownloadCallback cancelDownloadCallback,
                                       AvailableOfflineFragment.RetryDownloadCallback retryDownloadCallback) {
        super(context, objects, viewMode);
        this.retryDownloadCallback = retryDownloadCallback;
        this.cancelDownloadCallback = cancelDownloadCallback;

        fileSizeFunction = new NormalFileSizeFunction(context);
    }

    /**
     * Only a DOWNLOADED item changes the selection, through its DownloadedDocument. A non-null
     * in-progress item leaves the current selection as it was, and null clears it.
     */
    public void setSelected(OfflineItemModel selected) {
        if (selected != null) {
            switch (selected.type) {
                case DOWNLOADED:
                    setSelectedDocument(selected.item2);
                    break;
            }
        } else {
            setSelectedDocument(null);
        }
    }

    /**
     * Finished rows keep the base class's type for the current view mode. Every other row gets a
     * type just past the base range: with a base count of N, it is N in list mode and N + 1 in
     * preview mode. The two modes inflate different layouts, and these types stop one from being
     * recycled into the other.
     */
    @Override
    public int getItemViewType(int position) {
        OfflineItemModel item = getItem(position);
        if (item.type == OfflineItemModel.Type.DOWNLOADED) {
            return super.getItemViewType(position);
        } else {
            return super.getViewTypeCount() + (isViewModeList() ? 0 : 1);
        }
    }

    /**
     * Adds one slot per OfflineItemModel.Type to the base count. Type has at least DOWNLOADED and
     * DOWNLOAD_IN_PROGRESS, so this covers both N and N + 1 from getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + OfflineItemModel.Type.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OfflineItemModel item = getItem(position);

        View rowView = convertView;
        DownloadItemViewHolder holder;

        switch (item.type) {
            case DOWNLOADED:
                if (rowView == null) {
                    rowView = inflateDocumentView(parent);
                }
                fillDownloadedDocumentView(item.item2, rowView);
                break;
            case DOWNLOAD_IN_PROGRESS:
                // For a new in-progress row the layout follows the view mode, and the holder
                // caches its child views. Each button's tag gets a DataClickListener created once
                // per row, so later binds only swap the Download it carries.
                if (rowView == null) {
                    int layoutResId = isViewModeList()
                            ? R.layout.new_document_upload_list_item
                            : R.layout.new_document_upload_preview_item;
                    rowView = layoutInflater.inflate(layoutResId, parent, false);

                    holder = new DownloadItemViewHolder();
                    FindView fv = FindView.inView(rowView);
                    holder.icon = fv.image(R.id.icon);
                    holder.name = fv.text(R.id.name);
                    holder.failedDownloadTag = fv.text(R.id.failed_upload_tag);

                    holder.progressContainer = fv.viewGroup(R.id.progress_container);
                    holder.progressLabel = (TextView) holder.progressContainer.findViewById(R.id.progress_label);
                    holder.progressBar = (ProgressBar) holder.progressContainer.findViewById(R.id.progress_bar);

                    holder.cancelButton = fv.imageButton(R.id.cancel_btn);
                    holder.retryButton = fv.imageButton(R.id.retry_btn);

                    // The listener is parked in the tag rather than set as the click listener.
                    // fillDownloadInProgressView attaches it after setData binds the current
                    // download.
                    holder.cancelButton.setTag(new DataClickListener<Download>() {
                        @Override
                        protected void click(View view, Download download) {
                            cancelDownloadCallback.onCancelDownload(download);
                        }
                    });
                    holder.retryButton.setTag(new DataClickListener<Download>() {
                        @Override
                        protected void click(View view, Download download) {
                            retryDownloadCallback.onRetryDownload(download);
                        }
                    });

                    holder.description = fv.text(R.id.description);

                    rowView.setTag(holder);

                    // The failure text never changes, so it is set once at inflation and later
                    // binds only toggle its visibility.
                    holder.failedDownloadTag.setText(R.string.failed_to_download);
                } else {
                    // The cast holds because getItemViewType gives in-progress rows types that no
                    // finished row shares.
                    holder = (DownloadItemViewHolder) rowView.getTag();
                }
                fillDownloadInProgressView(holder, item.item1);
                break;
        }

        return rowView;
    }

    /**
     * Only finished downloads can be clicked or selected; in-progress rows act only through their
     * own buttons.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).type == OfflineItemModel.Type.DOWNLOADED;
    }

    /**
     * Fills the shared document row, then applies extension info taken from the stored content
     * file name.
     */
    private void fillDownloadedDocumentView(DownloadedDocument downloadedDocument, View rowView) {
        fillDocumentView(rowView, downloadedDocument);
        extensionInfoFiller.fillView(rowView, downloadedDocument.contentFileName);
    }

    /**
     * A linear scan that skips finished rows and returns the first in-progress row whose Download
     * id matches, or null when none does.
     */
    public OfflineItemModel getItemByDownloadId(int id) {
        OfflineItemModel item;
        final int N = getCount();
        for (int i = 0; i < N; i++) {
            item = getItem(i);
            if (item.type == OfflineItemModel.Type.DOWNLOAD_IN_PROGRESS && item.item1.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns false without touching the list when no in-progress row has this download's id;
     * otherwise returns what the base remove reports.
     */
    public boolean removeItemForDownload(Download download) {
        OfflineItemModel removeMe = getItemByDownloadId(download.id);
        return removeMe != null ? remove(removeMe) : false;
    }

    /**
     * Recycled rows keep the previous download's state, so each status branch sets the failure tag
     * and progress container visibility explicitly. The label is left alone only where its
     * container is hidden.
     */
    private void fillDownloadInProgressView(DownloadItemViewHolder holder, Download download) {
        Download.Properties properties = download.properties;

        holder.icon.setImageResource(extensionInfoFiller.icon(properties.documentFilename));
        holder.name.setText(properties.documentName);

        DownloadService.ProgressState progressState = download.progressState;

        holder.progressBar.setIndeterminate(progressState.indeterminate);
        holder.progressBar.setMax(progressState.percentMax);
        holder.progressBar.setProgress(progressState.percentProgress);

        // Guarded because the holder may have no description view; when one is present it is
        // always hidden for downloads.
        if (holder.description != null) {
            holder.description.setVisibility(View.GONE);
        }
        // Takes the listener parked in the tag and rebinds it to this download, so a cancel click
        // reports the row's current Download.
        @SuppressWarnings("unchecked")
        DataClickListener<Download> cancelBtnListener
                = (DataClickListener<Download>) holder.cancelButton.getTag();
        holder.cancelButton.setOnClickListener(cancelBtnListener.setData(download));

        switch (progressState.status) {
            case PENDING:
            case PREPARING:
                holder.failedDownloadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                holder.failedDownloadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.VISIBLE);
                // During DOWNLOADING the label shows the formatted dataProgress amount next to the
                // bar, while PENDING, PREPARING and FINISHING show the bar alone.
                holder.progressLabel.setText(fileSizeFunction
                        .apply(progressState.dataProgress.progress));
                break;
            case FINISHING:
                holder.failedDownloadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.GONE);
                break;
            case FAILED:
                holder.failedDownloadTag.setVisibility(View.VISIBLE);
                holder.progressContainer.setVisibility(View.GONE);
                break;
            case DONE:
                holder.failedDownloadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.GONE);
                break;
        }

        handleCancelRetryButtons(download,
                progressState.status,
                holder.cancelButton,
                holder.retryButton);
    }

    /**
     * Active states enable cancel and hide retry, and DONE disables both. FAILED enables both and
     * rebinds the retry listener to this download. Outside FAILED the retry listener may still
     * carry an earlier download, but the button is then invisible and disabled.
     */
    @SuppressWarnings("unchecked")
    private void handleCancelRetryButtons(final Download download,
                                          DownloadService.ProgressState.Status progressStatus,
                                          ImageButton cancelButton,
                                          ImageButton retryButton) {
        switch (progressStatus) {
            case PENDING:
            case PREPARING:
            case DOWNLOADING:
            case FINISHING:
                cancelButton.setEnabled(true);

                retryButton.setVisibility(View.INVISIBLE);
                retryButton.setEnabled(false);
                break;
            case FAILED:
                // changes click listener
                DataClickListener<Download> retryBtnListener
                        = (DataClickListener<Download>) retryButton.getTag();
                retryButton.setOnClickListener(retryBtnListener.setData(download));

                cancelButton.setEnabled(true);

                retryButton.setVisibility(View.VISIBLE);
                retryButton.setEnabled(true);
                break;
            case DONE:
                cancelButton.setEnabled(false);

                retryButton.setEnabled(false);
                retryButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

}
