/*
 * List mode: binds rows with the list layouts and the normal icon function. After the base binding
 * it replaces the icon of folder rows with a small folder drawable.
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

public class ListModeStrategy extends BaseModeStrategy {
    public ListModeStrategy(Function<String, FileExtensionType> extensionTypeFunction) {
        // Uses the same icon function as preview mode; only the layouts differ.
        super(R.layout.files_list, R.layout.files_list_item, R.layout.new_document_upload_list_item, new NormalIconFunction(), extensionTypeFunction);
    }

    @Override
    public View fillView(View view, int position, ItemModel item, boolean selected, DateFormatFunction dateFormat,
            FileSizeFunction fileSizeFunction) {
        view = super.fillView(view, position, item, selected, dateFormat, fileSizeFunction);
        // This runs after super.fillView, which clears the icon to 0, so the folder icon is the
        // one shown; instanceof is false when item1 is null, so rows without a CMIS object keep
        // their icon.
        if (item.item1 instanceof Folder) {
            ((ImageView) view.getTag(R.id.icon)).setImageResource(R.drawable.ic_folder_small_normal);
        }
        return view;
    }

}
