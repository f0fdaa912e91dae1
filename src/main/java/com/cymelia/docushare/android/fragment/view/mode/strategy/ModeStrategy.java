/*
 * Contract for one display mode of the file browser: inflate the container, create a row view per
 * item type, then bind an item to that row with fillView. createView prepares the tags that
 * fillView reads, so the two must be called in that order on a view. The three setters register
 * click callbacks and return the strategy for chaining.
 */
package com.cymelia.docushare.android.fragment.view.mode.strategy;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;

public interface ModeStrategy {

    ContainerViewHolder inflateContainer(LayoutInflater inflater);

    View fillView(View view, int position, ItemModel item, boolean selected, DateFormatFunction dateFormat, FileSizeFunction fileSizeFunction);

    View createView(ItemModel.Type type, View view, LayoutInflater inflater, ViewGroup parent);

    ModeStrategy setCancelUploadCallBack(ViewModeAdapter.CancelUploadCallback callback);

    ModeStrategy setRetryUploadCallback(ViewModeAdapter.RetryUploadCallback callback);

    ModeStrategy setOnInfoButtonClickListener(ViewModeAdapter.ItemClickListener onClickListener);

    /**
     * Holds the inflated container root with its list view and swipe-refresh layout, found once
     * when the holder is constructed.
     */
    class ContainerViewHolder {
        public final View root;
        public final AbsListView absListView;
        public final SwipeRefreshLayout swipeRefreshLayout;

        public ContainerViewHolder(View root) {
            this.root = root;
            absListView = find(android.R.id.list);
            swipeRefreshLayout = find(R.id.swipe_refresh);
        }

        /**
         * The unchecked generic cast lets callers assign without a cast; an id absent from the
         * layout yields null, and a view of the wrong class fails with ClassCastException when it
         * is assigned.
         */
        private <T extends View> T find(int id) {
            return (T) root.findViewById(id);
        }
    }
}
