/*
 * Builds and binds the rows of a file browser for two kinds of item: new-document uploads and CMIS
 * repository objects. Subclasses supply the three layout ids and the icon function, and may
 * override fillView or the cancel/retry button handling to adjust a mode. createView must run
 * before fillView on a given view, because fillView reads back the holder or the per-id tags that
 * createView stores on it. The cancel, retry and info callbacks live in fields set through the
 * chained setters and are read only when a button is clicked, so they may be set after rows are
 * bound.
 */
package com.cymelia.docushare.android.fragment.view.mode.strategy;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.adapter.UploadItemViewHolder;
import com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.IconFunction;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.service.UploadService;

import java.math.BigInteger;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;

public abstract class BaseModeStrategy implements ModeStrategy {

    /**
     * Layout for the whole container; the next two ids are the per-row layouts that
     * inflateViewByType chooses by item type.
     */
    protected final int layoutResIdContainer;
    protected final int layoutResIdCmsiObject;
    protected final int layoutResIdDocumentUpload;
    /**
     * Shared by both item types: upload rows use its icon lookup, and CMIS rows use its fillView
     * with a file name or the ".url" extension.
     */
    protected final ExtensionInfoFiller extensionInfoFiller;
    /**
     * These callbacks stay null until a setter is called; each click handler checks for null and
     * only logs in that case.
     */
    protected ViewModeAdapter.CancelUploadCallback cancelUploadCallback;
    protected ViewModeAdapter.RetryUploadCallback retryUploadCallback;
    protected ViewModeAdapter.ItemClickListener onInfoButtonClickListener;

    /**
     * iconStrategy must be non-null, because checkNotNull throws NullPointerException before the
     * filler is built; extensionTypeFunction is passed through unchecked.
     */
    @SuppressLint("SimpleDateFormat")
    public BaseModeStrategy(int layoutResIdContainer, int layoutResIdCmsiObject, int layoutResIdDocumentUpload, IconFunction iconStrategy, Function<String, FileExtensionType> extensionTypeFunction) {
        this.layoutResIdContainer = layoutResIdContainer;
        this.layoutResIdCmsiObject = layoutResIdCmsiObject;
        this.layoutResIdDocumentUpload = layoutResIdDocumentUpload;
        this.extensionInfoFiller = new ExtensionInfoFiller(Preconditions.checkNotNull(iconStrategy), extensionTypeFunction);
    }

    @Override
    public ContainerViewHolder inflateContainer(LayoutInflater inflater) {
        return new ContainerViewHolder(inflater.inflate(layoutResIdContainer, null));
    }

    /**
     * Picks the row layout by type and inflates with attachToRoot false, so the parent is used for
     * layout params but the list attaches the row itself; any other type throws
     * IllegalArgumentException.
     */
    protected View inflateViewByType(ItemModel.Type type, LayoutInflater inflater, ViewGroup container) {
        Preconditions.checkNotNull(type);
        View view;
        switch (type) {
            case UPLOAD_NEW_DOCUMENT:
                view = inflater.inflate(layoutResIdDocumentUpload, container, false);
                break;
            case CMIS_OBJECT:
                view = inflater.inflate(layoutResIdCmsiObject, container, false);
                break;
            default:
                throw new IllegalArgumentException("unknown type:" + type.name());
        }
        return view;
    }

    @Override
    public View createView(ItemModel.Type type, View view, LayoutInflater inflater, ViewGroup container) {
        view = inflateViewByType(type, inflater, container);
        switch (type) {
            case UPLOAD_NEW_DOCUMENT:
                // Upload rows keep one holder object in the view's default tag, and fillView casts
                // getTag() back to UploadItemViewHolder.
                final UploadItemViewHolder viewHolder = new UploadItemViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                viewHolder.retryCancelBtnsGap = view.findViewById(R.id.retry_cancel_btns_gap);
                viewHolder.name = (TextView) view.findViewById(R.id.name);
                viewHolder.failedUploadTag = (TextView) view.findViewById(R.id.failed_upload_tag);
                viewHolder.progressContainer = (ViewGroup) view.findViewById(R.id.progress_container);
                // The label and bar are looked up inside the progress container, so the upload
                // layout must nest them there.
                viewHolder.progressLabel = (TextView) viewHolder.progressContainer.findViewById(R.id.progress_label);
                viewHolder.progressBar = (ProgressBar) viewHolder.progressContainer.findViewById(R.id.progress_bar);
                viewHolder.cancelButton = (ImageButton) view.findViewById(R.id.cancel_btn);
                viewHolder.retryButton = (ImageButton) view.findViewById(R.id.retry_btn);
                viewHolder.description = (TextView) view.findViewById(R.id.description);
                view.setTag(viewHolder);
                break;
            case CMIS_OBJECT:
                // CMIS rows store each child under its own id as the tag key; a child missing from
                // a layout is stored as null, which fillView checks for only size, description and
                // date.
                view.setTag(R.id.name, view.findViewById(R.id.name));
                view.setTag(R.id.info, view.findViewById(R.id.info));
                view.setTag(R.id.icon, view.findViewById(R.id.icon));
                view.setTag(R.id.extension, view.findViewById(R.id.extension));
                view.setTag(R.id.date, view.findViewById(R.id.date));
                view.setTag(R.id.content, view.findViewById(R.id.content));
                view.setTag(R.id.size, view.findViewById(R.id.size));
                view.setTag(R.id.description, view.findViewById(R.id.description));
                break;
        }
        return view;
    }


    @SuppressLint("DefaultLocale")
    @Override
    public View fillView(View view, int position, final ItemModel item, boolean selected, DateFormatFunction dateFormat, FileSizeFunction fileSizeFunction) {
        // Dispatches on item.type: upload rows read item2 and CMIS rows read item1.
        switch (item.type) {
            case UPLOAD_NEW_DOCUMENT:
                UploadItemViewHolder viewHolder = (UploadItemViewHolder) view.getTag();
                NewDocumentUpload upload = item.item2;
                String name;
                // In the media flow the icon comes from the content-stream file name property
                // while the label still shows documentName; if that property is absent,
                // String.valueOf gives the text "null" to the icon lookup.
                if (upload.isCreateMediaFlow) {
                    name = String.valueOf(upload.getCMISProperty(PropertyIds.CONTENT_STREAM_FILE_NAME));
                } else {
                    name = upload.documentName;
                }
                viewHolder.icon.setImageResource(extensionInfoFiller.icon(name));
                viewHolder.name.setText(upload.documentName);
                final UploadService.ProgressState progressState = upload.progressState;
                // The bar takes indeterminate, max and progress straight from the upload's
                // ProgressState, so max 100 with progress 40 shows 40 percent.
                viewHolder.progressBar.setIndeterminate(progressState.indeterminate);
                viewHolder.progressBar.setMax(progressState.percentMax);
                viewHolder.progressBar.setProgress(progressState.percentProgress);
                // Only some upload layouts have a description view; when the property is missing
                // the text is set to null rather than to "null".
                if (viewHolder.description != null) {
                    Object description = upload.getCMISProperty("ds:summary$STRING");
                    viewHolder.description.setText(description == null ? null : String.valueOf(description));
                }
                // The listener is replaced on every bind and captures this item, so a click
                // reports the item last bound to the row; the callback field is read at click
                // time.
                viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("TAG", "cancelButton onClick");
                        if (cancelUploadCallback != null) {
                            cancelUploadCallback.onCancelUpload(item);
                        } else {
                            Log.d("TAG", "cancelButton cancelUploadCallback==null");
                        }
                    }
                });
                // Status decides which of the failed tag, the progress container and the byte
                // label show; only UPLOADING shows the label, formatted from dataProgress.progress
                // by fileSizeFunction.
                switch (progressState.status) {
                    case PENDING:
                    case PREPARING:
                        viewHolder.failedUploadTag.setVisibility(View.GONE);
                        viewHolder.progressContainer.setVisibility(View.VISIBLE);
                        viewHolder.progressLabel.setVisibility(View.GONE);
                        break;
                    case UPLOADING:
                        viewHolder.failedUploadTag.setVisibility(View.GONE);
                        viewHolder.progressContainer.setVisibility(View.VISIBLE);
                        viewHolder.progressLabel.setVisibility(View.VISIBLE);
                        viewHolder.progressLabel.setText(fileSizeFunction.apply(progressState.dataProgress.progress));
                        break;
                    case FINISHING:
                        viewHolder.failedUploadTag.setVisibility(View.GONE);
                        viewHolder.progressContainer.setVisibility(View.VISIBLE);
                        break;
                    case FAILED:
                        viewHolder.failedUploadTag.setVisibility(View.VISIBLE);
                        viewHolder.progressContainer.setVisibility(View.GONE);
                        break;
                    case DONE:
                        viewHolder.failedUploadTag.setVisibility(View.GONE);
                        viewHolder.progressContainer.setVisibility(View.GONE);
                        break;
                }
                // Button states go through an overridable hook so grid mode can remove the retry
                // button and gap from layout instead of hiding them.
                handleCancelRetryUploadButtons(item, progressState.status, viewHolder.cancelButton, viewHolder.retryButton, viewHolder.retryCancelBtnsGap);
                break;
            // Background and icon are reset to 0 first, so the filler and the subclasses draw on a
            // cleared row.
            case CMIS_OBJECT:
                ((View) view.getTag(R.id.content)).setBackgroundResource(0);
                ((ImageView) view.getTag(R.id.icon)).setImageResource(0);
                // size stays empty for URLs, for folders and for documents without a content
                // length.
                String size = "";
                CmisObject cmisObject = item.item1;
                // Objects that CmisObjects.isUrl accepts are filled as if their file name were
                // ".url", instead of by a content-stream name.
                if (CmisObjects.isUrl(cmisObject)) {
                    extensionInfoFiller.fillView(view, ".url");
                } else {
                    if (cmisObject instanceof Document) {
                        Document document = (Document) cmisObject;
                        extensionInfoFiller.fillView(view, document.getContentStreamFileName());
                        // A document without a content stream has no length and keeps the empty size.
                        BigInteger length = document.getPropertyValue(PropertyIds.CONTENT_STREAM_LENGTH);
                        if (length != null) {
                            // For example, a length of 2048 becomes fileSizeFunction.apply(2048L);
                            // longValue keeps only the low 64 bits of larger values.
                            size = fileSizeFunction.apply(length.longValue());
                        }
                    }
                    // Folders hide the extension view and keep the cleared icon here; list and
                    // preview modes then set a folder icon.
                    if (cmisObject instanceof Folder) {
                        ((View) view.getTag(R.id.extension)).setVisibility(View.GONE);
                    }

                }
                if (view.getTag(R.id.size) != null) {
                    ((TextView) view.getTag(R.id.size)).setText(size);
                }
                // A missing summary property shows as empty text through nullToEmpty; the cast
                // expects the property value to be a String.
                if (view.getTag(R.id.description) != null) {
                    ((TextView) view.getTag(R.id.description)).setText(Strings.nullToEmpty((String) cmisObject.getPropertyValue("ds:summary$STRING")));
                }
                ((TextView) view.getTag(R.id.name)).setText(cmisObject.getName());
                if (view.getTag(R.id.date) != null) {
                    ((TextView) view.getTag(R.id.date)).setText(dateFormat.apply(cmisObject.getLastModificationDate().getTime()));
                }
                // The info view must be an ImageButton; its listener captures the bound item in
                // the same way as the upload cancel button.
                ImageButton imageButton = (ImageButton) view.getTag(R.id.info);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("TAG", "imageButton onClick");
                        if (onInfoButtonClickListener != null) {
                            onInfoButtonClickListener.onItemClick(item);
                        } else {
                            Log.d("TAG", "cancelButton onInfoButtonClickListener==null");
                        }
                    }
                });
                break;
        }
        return view;
    }

    @Override
    public BaseModeStrategy setCancelUploadCallBack(ViewModeAdapter.CancelUploadCallback callback) {
        this.cancelUploadCallback = callback;
        return this;
    }

    @Override
    public ModeStrategy setRetryUploadCallback(ViewModeAdapter.RetryUploadCallback callback) {
        this.retryUploadCallback = callback;
        return this;
    }

    @Override
    public BaseModeStrategy setOnInfoButtonClickListener(ViewModeAdapter.ItemClickListener onClickListener) {
        this.onInfoButtonClickListener = onClickListener;
        return this;
    }

    protected void handleCancelRetryUploadButtons(final ItemModel item, UploadService.ProgressState.Status progressStatus, ImageButton cancelButton, ImageButton retryButton, View retryCancelBtnsGap) {
        // Active states keep cancel enabled and hide retry as INVISIBLE, which still reserves its
        // space; FAILED enables both, and DONE disables both.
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
                // The retry listener is attached only on failure; in other states the button is
                // disabled, so it does not fire clicks.
                setListenerOnRetryButton(item, retryButton);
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

    protected void setListenerOnRetryButton(final ItemModel item, ImageButton retryButton) {
        // Retry goes through ClickListener.click rather than a plain OnClickListener; the callback
        // field is read when clicked, and a null callback is only logged.
        retryButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                Log.d("TAG", "retryButton onClick");
                if (retryUploadCallback != null) {
                    retryUploadCallback.onRetryUpload(item);
                } else {
                    Log.d("TAG", "retryButton retryUploadCallback==null");
                }
            }
        });
    }
}
