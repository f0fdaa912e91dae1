/*
 * Holds either an in-progress download or a downloaded document for the offline list, and gives
 * them a total order for sorting.
 */
package com.cymelia.docushare.android.fragment.view.item;

import com.google.common.base.Objects;
import com.google.common.primitives.Ints;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;

public class OfflineItemModel extends BaseViewItem<OfflineItemModel.Type, Download, DownloadedDocument>
                              implements Comparable<OfflineItemModel> {

    public enum Type {
        DOWNLOAD_IN_PROGRESS, DOWNLOADED
    }

    public OfflineItemModel(final Download item) {
        super(Type.DOWNLOAD_IN_PROGRESS, item, null);
    }

    public OfflineItemModel(final DownloadedDocument item) {
        super(Type.DOWNLOADED, null, item);
    }

    @Override
    public int compareTo(OfflineItemModel other) {
        // Different types sort in reverse enum order, so DOWNLOADED comes before
        // DOWNLOAD_IN_PROGRESS. Downloads of the same type go by ascending int id, for example 3
        // before 7, and downloaded documents use their own compareTo.
        return this == other ? 0 :
                Objects.equal(this.type, other.type) ? this.type == OfflineItemModel.Type.DOWNLOAD_IN_PROGRESS ?
                        Ints.compare(this.item1.id, other.item1.id) :
                        this.item2.compareTo(other.item2)
                        :
                        other.type.compareTo(this.type);
    }

    @Override
    protected Object getItem1Id(final Download item) {
        return item.id;
    }

    @Override
    protected Object getItem2Id(final DownloadedDocument item) {
        return item.id;
    }
}
