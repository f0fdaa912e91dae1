/*
 * Grid layout mode: it uses the grid layouts and the large icon function, then restyles CMIS tiles
 * after the base binding. Folder and file tiles get different content backgrounds, info icon
 * images and info icon top margins. Upload tiles set the retry button and its gap to GONE rather
 * than leaving blank space.
 */
package com.cymelia.docushare.android.fragment.view.mode.strategy;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.function.extension.BigIconFunction;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.service.UploadService;

import org.apache.chemistry.opencmis.client.api.Folder;

public class GridModeStrategy extends BaseModeStrategy {
    public GridModeStrategy(Function<String, FileExtensionType> extensionTypeFunction) {
        // Passes the grid container, tile and upload tile layouts to the base, together with
        // BigIconFunction.
        super(R.layout.files_grid, R.layout.files_grid_item, R.layout.new_document_upload_grid_item, new BigIconFunction(), extensionTypeFunction);
    }

    @Override
    public View fillView(View view, int position, ItemModel item, boolean selected, DateFormatFunction dateFormat,
                         FileSizeFunction fileSizeFunction) {
        // The base binding runs first and clears the content background, so the backgrounds set
        // here are the ones that remain.
        view = super.fillView(view, position, item, selected, dateFormat, fileSizeFunction);
        if (item.type == ItemModel.Type.CMIS_OBJECT) {
            boolean isFolder = item.item1 instanceof Folder;

            ((ImageView) view.getTag(R.id.info)).setImageResource(isFolder ? R.drawable.ic_info_folder_normal : R.drawable.ic_info_grey_normal);
            ImageView imageView = (ImageView) view.getTag(R.id.info);
            // The cast requires the info view's parent to be a FrameLayout; the params object is
            // edited in place and set back, so the new margin takes effect in the next layout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            // Both branches assign topMargin, so the margin never depends on what an earlier bind
            // left on the same view.
            if (isFolder) {
                ((View) view.getTag(R.id.content)).setBackgroundResource(R.drawable.item_selector_folder);
                layoutParams.topMargin = view.getContext().getResources().getDimensionPixelOffset(R.dimen.info_icon_folder_top_margin);
            } else {
                ((View) view.getTag(R.id.content)).setBackgroundResource(R.drawable.item_selector_file);
                layoutParams.topMargin = 0;
            }
            imageView.setLayoutParams(layoutParams);
        }
        return view;
    }

    @Override
    protected void handleCancelRetryUploadButtons(final ItemModel item, UploadService.ProgressState.Status progressStatus, ImageButton cancelButton, ImageButton retryButton, View retryCancelBtnsGap) {
        // Unlike the base, hidden retry parts are set to GONE and the gap view is toggled with the
        // retry button, so in active and DONE states neither takes space; in FAILED both appear.
        switch (progressStatus) {
            case PENDING:
            case PREPARING:
            case UPLOADING:
            case FINISHING:
                cancelButton.setEnabled(true);
                retryCancelBtnsGap.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                retryButton.setEnabled(false);
                break;
            case FAILED:
                setListenerOnRetryButton(item, retryButton);
                cancelButton.setEnabled(true);
                retryCancelBtnsGap.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setEnabled(true);
                break;
            case DONE:
                cancelButton.setEnabled(false);
                retryButton.setEnabled(false);
                retryCancelBtnsGap.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                break;
        }
    }


}
