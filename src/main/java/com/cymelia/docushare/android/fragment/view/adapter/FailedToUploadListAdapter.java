/*
 * Renders upload rows with an icon, name, location, progress bar, and cancel and retry buttons,
 * all in one list layout whose child views are cached in an UploadItemViewHolder on the row's tag.
 * Each bind picks the icon from a file name and mirrors the upload's ProgressState in the bar and
 * labels. The upload's status also decides which buttons can be used. Clicks go to the fragment's
 * cancel and retry callbacks with the NewDocumentUpload shown in the row at bind time.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.FailedToUploadFragment;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.service.UploadService;

import java.util.List;

public class FailedToUploadListAdapter extends BaseListAdapter<NewDocumentUpload> {

    private final FailedToUploadFragment.CancelUploadCallback cancelUploadCallback;
    private final FailedToUploadFragment.RetryUploadCallback retryUploadCallback;
    /**
     * Built in the constructor from the standard icon function and the app-wide extension type
     * function; only its icon lookup is used here.
     */
    private final ExtensionInfoFiller extensionInfoFiller;
    
    private final NormalFileSizeFunction fileSizeFunction;

    public FailedToUploadListAdapter(Activity context, List<NewDocumentUpload> failedUploads,
            FailedToUploadFragment.CancelUploadCallback cancelUploadCallback,
            FailedToUploadFragment.RetryUploadCallback retryUploadCallback) {
        super(context, failedUploads);
        extensionInfoFiller
                = new ExtensionInfoFiller(new NormalIconFunction(),
                        DocuShareApp.get(context).fileExtensionTypeFunction);
        // Null callbacks are rejected here with a NullPointerException, so the click handlers can
        // call them without checks.
        this.cancelUploadCallback = Preconditions.checkNotNull(cancelUploadCallback);
        this.retryUploadCallback = Preconditions.checkNotNull(retryUploadCallback);
        fileSizeFunction = new NormalFileSizeFunction(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        UploadItemViewHolder holder;

        // Every row uses a single layout, so any recycled view already carries an
        // UploadItemViewHolder in its tag.
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.new_document_upload_list_item, parent, false);

            holder = new UploadItemViewHolder();
            holder.icon = (ImageView) rowView.findViewById(R.id.icon);
            holder.retryCancelBtnsGap = rowView.findViewById(R.id.retry_cancel_btns_gap);
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.failedUploadTag = (TextView) rowView.findViewById(R.id.failed_upload_tag);

            holder.progressContainer = (ViewGroup) rowView.findViewById(R.id.progress_container);
            holder.progressLabel = (TextView) holder.progressContainer.findViewById(R.id.progress_label);
            holder.progressBar = (ProgressBar) holder.progressContainer.findViewById(R.id.progress_bar);

            holder.cancelButton = (ImageButton) rowView.findViewById(R.id.cancel_btn);
            holder.retryButton = (ImageButton) rowView.findViewById(R.id.retry_btn);
            
            holder.description = (TextView) rowView.findViewById(R.id.description);

            rowView.setTag(holder);
        } else {
            holder = (UploadItemViewHolder) rowView.getTag();
        }

        final NewDocumentUpload upload = getItem(position);

        String fileName;
        // In the create-media flow the icon comes from the CMIS content stream file name property,
        // converted to text. Otherwise the document name is used, so its extension decides the
        // icon.
        if (upload.isCreateMediaFlow) {
            fileName = String.valueOf(upload.getCMISProperty("cmis:contentStreamFileName"));
        } else {
            fileName = upload.documentName;
        }
        holder.icon.setImageResource(extensionInfoFiller.icon(fileName));

        holder.name.setText(upload.documentName);

        UploadService.ProgressState progressState = upload.progressState;
        holder.progressBar.setIndeterminate(progressState.indeterminate);
        holder.progressBar.setMax(progressState.percentMax);
        holder.progressBar.setProgress(progressState.percentProgress);

        // Set only when the layout has a description view, and then shows the upload's location.
        if (holder.description != null) {
            holder.description.setText(upload.location);
        }
        
        // A new listener is made on each bind so that it captures this row's upload. It replaces
        // whatever listener the recycled row kept from its previous item.
        holder.cancelButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                cancelUploadCallback.onCancelUpload(upload);
            }
        });

        // Each branch sets both the failure tag and the progress container, because recycled rows
        // keep their old visibility. For example, an UPLOADING row shows the bar and the formatted
        // progress amount, while PENDING, PREPARING and FINISHING show the bar without a label.
        switch (progressState.status) {
            case PENDING:
            case PREPARING:
                holder.failedUploadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.GONE);
                break;
            case UPLOADING:
                holder.failedUploadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.VISIBLE);
                holder.progressLabel.setText(fileSizeFunction
                        .apply(progressState.dataProgress.progress));
                break;
            case FINISHING:
                holder.failedUploadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.GONE);
                break;
            case FAILED:
                holder.failedUploadTag.setVisibility(View.VISIBLE);
                holder.progressContainer.setVisibility(View.GONE);
                break;
            case DONE:
                holder.failedUploadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.GONE);
                break;
        }

        handleCancelRetryUploadButtons(upload,
                progressState.status,
                holder.cancelButton,
                holder.retryButton,
                holder.retryCancelBtnsGap);

        return rowView;
    }

    /**
     * While work is pending or running, cancel is enabled and retry is hidden. FAILED shows retry
     * and rebinds it to this upload, and DONE disables both. Outside FAILED the retry listener may
     * still point to an earlier upload, but the button is then invisible and disabled.
     */
    private void handleCancelRetryUploadButtons(final NewDocumentUpload upload,
            UploadService.ProgressState.Status progressStatus,
            ImageButton cancelButton,
            ImageButton retryButton,
            View retryButtonAditionalView) {
        switch (progressStatus) {
            case PENDING:
            case PREPARING:
            case UPLOADING:
            case FINISHING:
                cancelButton.setEnabled(true);

                retryButton.setVisibility(View.INVISIBLE);
                retryButton.setEnabled(false);
                break;
            case FAILED:
                // changes click listener
                retryButton.setOnClickListener(new ClickListener() {
                    @Override
                    protected void click(View view) {
                        retryUploadCallback.onRetryUpload(upload);
                    }
                });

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
