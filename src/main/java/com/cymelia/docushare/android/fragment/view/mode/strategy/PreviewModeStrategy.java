/*
 * Preview mode: list-like rows using the preview layouts and the normal icon function. After the
 * base binding, each row gets a selected or normal background from the selected flag, and folders
 * get the small folder icon.
 */
package com.cymelia.docushare.android.fragment.view.mode.strategy;

import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;

import org.apache.chemistry.opencmis.client.api.Folder;

public class PreviewModeStrategy extends BaseModeStrategy {
    public PreviewModeStrategy(Function<String, FileExtensionType> extensionTypeFunction) {
        super(R.layout.files_preview, R.layout.files_preview_item,R.layout.new_document_upload_preview_item, new NormalIconFunction(), extensionTypeFunction);
    }

    @Override
    public View fillView(View view, int position, ItemModel item, boolean selected, DateFormatFunction dateFormat,
                         FileSizeFunction fileSizeFunction) {
        view = super.fillView(view, position, item, selected, dateFormat, fileSizeFunction);
        // The background is set on every bind in both branches, so a row that was selected and is
        // bound again as unselected loses the highlight.
        view.setBackgroundResource(selected ? R.drawable.item_selector_selected : R.drawable.item_selector_normal);

        // This runs after super.fillView, which clears the icon, so this folder icon is the one
        // shown.
        if (item.item1 instanceof Folder){
            ((ImageView)view.getTag(R.id.icon)).setImageResource(R.drawable.ic_folder_small_normal);
        }
        return view;
    }
}
