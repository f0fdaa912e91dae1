/*
 * Backs a list that mixes CMIS object rows with rows for new-document uploads in progress. Row
 * creation and filling for each ItemModel type and view mode are delegated to
 * ViewModeStrategyWrapper. The adapter supplies the selection, the info-icon visibility and the
 * date and size formatters. While registered, it receives upload progress broadcasts, updates
 * matching upload rows and replaces a finished upload with its document. Cancel and retry
 * callbacks passed to the wrapper update upload records through the DAOs and signal UploadService.
 * unregisterReceivers must be called to undo the registration made in the constructor.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.fragment.view.mode.ViewMode;
import com.cymelia.docushare.android.fragment.view.mode.ViewModeStrategyWrapper;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.function.time.SettingsAwareDateFormatFunction;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.service.UploadService;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class ViewModeAdapter extends BaseListAdapter<ItemModel> {

    /**
     * Creates and fills rows for each item type in the current view mode, and holds the
     * info-button listener set through setItemInfoListener.
     */
    public final ViewModeStrategyWrapper viewModeStrategyWrapper;

    private final SettingsAwareDateFormatFunction dateFormat;
    private final NormalFileSizeFunction fileSizeFunction;

    /**
     * Holds only CMIS object ids; upload rows are never selected.
     */
    private String selectedId;

    private boolean showInfoIcon = true;
    private LocalBroadcastManager broadcastManager;
    private CancelledNewDocumentUploadDao cancelledUploadsDao;
    private NewDocumentUploadDao uploadsDao;

    public ViewModeAdapter(Activity context, ViewMode viewMode, List<ItemModel> data) {
        super(context, data);

        dateFormat = new SettingsAwareDateFormatFunction(context);
        fileSizeFunction = new NormalFileSizeFunction(context);

        // The callbacks are fields declared further down, but field initializers run before the
        // constructor body, so both are already set when passed here.
        viewModeStrategyWrapper = new ViewModeStrategyWrapper(
                viewMode,
                DocuShareApp.get(context).fileExtensionTypeFunction,
                cancelUploadCallback,
                retryUploadCallback);

        broadcastManager = LocalBroadcastManager.getInstance(context);

        cancelledUploadsDao = new CancelledNewDocumentUploadDao(context);
        uploadsDao = new NewDocumentUploadDao(context);

        // The receiver stays registered until unregisterReceivers is called.
        broadcastManager.registerReceiver(uploadNewDocumentProgressReceiver,
                new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
    }

    /**
     * This method itself does not call notifyDataSetChanged.
     */
    public void setViewMode(ViewMode viewMode) {
        viewModeStrategyWrapper.setViewMode(viewMode);
    }

    /**
     * A null item or a non-CMIS item leaves the selection unchanged and triggers no refresh.
     */
    public void setSelected(ItemModel item) {
        if (item != null) {
            switch (item.type) {
            case CMIS_OBJECT:
            	CmisObject cmisObject = item.item1;
            	selectedId = (cmisObject != null) ? cmisObject.getId() : null;
            	notifyDataSetChanged(); 	
            }
        }
    }
    
    /**
     * Only CMIS object rows are checked; returns null when nothing is selected or no such row
     * remains.
     */
    public CmisObject getSelectedCmisObject() {
        if (selectedId != null) {
            final int count = data.size();
            for (int i = 0; i < count; i++) {
                ItemModel item = data.get(i);
                if (item.type == ItemModel.Type.CMIS_OBJECT) {
                    if (selectedId.equals(item.item1.getId())) {
                        return item.item1;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Matches when an object's id ends with the given string and returns the first such position,
     * or -1 if none match.
     */
    public int getCmisObjectPositionById(String id){
        final int count = data.size();
        for (int i = 0; i < count; i++) {
            ItemModel item = data.get(i);
            if (item.type == ItemModel.Type.CMIS_OBJECT) {
                if (item.item1.getId().endsWith(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        ItemModel item = getItem(position);
        return item.type == ItemModel.Type.CMIS_OBJECT;
    }

    /**
     * This is very important to know which delegate view strategy should be
     * used
     */
    @Override
    public int getItemViewType(int position) {
        ItemModel item = getItem(position);
        // Ordinals run from 0 to getViewTypeCount() - 1, the range ListView requires, and let it
        // hand back only a recycled row of the same type.
        return item.type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemModel.Type.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemModel item = getItem(position);

        // A row is created only when none can be recycled; because view types are separated, a
        // recycled row always fits this item's type.
        if (convertView == null) {
            convertView = viewModeStrategyWrapper.createView(
                    item.type, convertView, layoutInflater, parent);
        }

        // Rows that are not CMIS objects never show as selected.
        boolean selected = false;

        switch (item.type) {
        case CMIS_OBJECT:
            selected = Objects.equal(selectedId, item.item1.getId());
            break;
        }

        View info = convertView.findViewById(R.id.info);
        if (info != null) {
            // INVISIBLE keeps the icon's space so the row layout does not shift when it is
            // toggled.
            info.setVisibility(showInfoIcon ? View.VISIBLE : View.INVISIBLE);
        }

        return viewModeStrategyWrapper.fillView(convertView, position, item,
                selected, dateFormat, fileSizeFunction);
    }

    /**
     * Refreshes only when the value actually changes.
     */
    public void changeInfoIconVisivility(boolean showIcon) {
        if (showInfoIcon != showIcon) {
            showInfoIcon = showIcon;
            notifyDataSetChanged();
        }
    }

    public void unregisterReceivers() {
        broadcastManager.unregisterReceiver(uploadNewDocumentProgressReceiver);
    }

    public interface CancelUploadCallback {
        void onCancelUpload(ItemModel itemModel);
    }

    private final CancelUploadCallback cancelUploadCallback = new CancelUploadCallback() {
        @Override
        public void onCancelUpload(ItemModel itemModel) {

            Log.d("TAG", "onCancelUpload");
            Trackers.sendEventUploads(getContext(),
                    R.string.ga_action_cancel_upload);

            NewDocumentUpload upload = itemModel.item2;

            // The upload is recorded as cancelled before UploadService is told about it.
            cancelledUploadsDao.put(upload);

            // Send broadcast to UploadService with id of upload being cancelled
            Intent cancelIntent = new Intent(UploadService.ACTION_CANCEL_UPLOAD);
            cancelIntent.putExtra("id", upload.id);
            // sendBroadcastSync runs the receivers before returning, so a flag they put on this
            // same Intent can be read on the next line.
            broadcastManager.sendBroadcastSync(cancelIntent);

            // With no KEY_CANCEL_UPLOAD_HANDLED flag set, the default false counts the cancel as
            // not handled by the service, and the adapter cleans up itself.
            boolean fileCanceled = !cancelIntent.getBooleanExtra(
                    UploadService.KEY_CANCEL_UPLOAD_HANDLED, false);
            
            if (fileCanceled) {
                UploadService.removeUploadFile(getContext(), upload);
                if (upload.isAudio) {
                    UploadService.removeSrcFile(upload);
                }

                Intent discardIntent = new Intent(MainActivity.ACTION_DISCARD_UPLOAD_NEW_DOCUMENT);
                broadcastManager.sendBroadcastSync(discardIntent);
            }

            // The row is dropped whether or not the service handled the cancel.
            remove(itemModel);

        }

    };

    public void setItemInfoListener(ItemClickListener itemListener) {
        viewModeStrategyWrapper.setOnInfoButtonClickListener(itemListener);
    }

    public interface ItemClickListener {
        void onItemClick(ItemModel itemModel);
    }

    public interface RetryUploadCallback {
        void onRetryUpload(ItemModel itemModel);
    }

    private final RetryUploadCallback retryUploadCallback = new RetryUploadCallback() {
        @Override
        public void onRetryUpload(ItemModel itemModel) {

            Log.d("TAG", "onRetryUpload");
            Trackers.sendEventUploads(getContext(),
                    R.string.ga_action_retry_upload);

            NewDocumentUpload upload = itemModel.item2;
            // The progress is reset and stored before the refresh, so the row shows the reset
            // state before UploadService.start runs.
            upload.resetProgressState();
            uploadsDao.put(upload);

            notifyDataSetChanged();

            UploadService.start(getContext(), upload);

        }
    };

    private BroadcastReceiver uploadNewDocumentProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without an id falls back to 0.
            int uploadId = intent.getIntExtra("id", 0);

            for (int i = 0, ilen = data.size(); i < ilen; i++) {
                ItemModel itemModel = data.get(i);
                if (itemModel.type == ItemModel.Type.UPLOAD_NEW_DOCUMENT) {
                    NewDocumentUpload upload = itemModel.item2;
                    if (upload.id == uploadId) {

                        UploadService.ProgressState progressState = (UploadService.ProgressState) intent
                                .getSerializableExtra("progress_state");

                        // On DONE the upload row is swapped for a row holding the uploaded
                        // document.
                        if (progressState.status == UploadService.ProgressState.Status.DONE) {

                            CmisObject document = (CmisObject) intent
                                    .getSerializableExtra("document");
                            // Replace the upload item with the uploaded document
                            boolean setComplete = substitute(itemModel,
                                    new ItemModel(document));

                            // If the swap fails, the code falls through and records the progress
                            // on the old upload row instead.
                            if (setComplete) {
                                break;
                            }
                        }

                        upload.progressState = progressState;
                        notifyDataSetChanged();

                        // there should be only one upload with this id
                        break;
                    }
                }
            }

        }
    };

}
