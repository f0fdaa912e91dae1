/*
 * Forwards every ModeStrategy call to an inner strategy that is replaced whenever the view mode
 * changes, so callers can keep one wrapper across mode changes. The wrapper stores the cancel,
 * retry and info-click callbacks itself and gives them to each new strategy, so callbacks set
 * before a mode change stay in effect after it. The extension type function is fixed at
 * construction and passed to every strategy it creates.
 */
package com.cymelia.docushare.android.fragment.view.mode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.fragment.view.mode.strategy.GridModeStrategy;
import com.cymelia.docushare.android.fragment.view.mode.strategy.ListModeStrategy;
import com.cymelia.docushare.android.fragment.view.mode.strategy.ModeStrategy;
import com.cymelia.docushare.android.fragment.view.mode.strategy.PreviewModeStrategy;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;

/**
 * Wrap the {@link com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter} creation, filling and
 * {@link ViewMode} behaviour.
 */
public class ViewModeStrategyWrapper implements ModeStrategy {

    /**
     * Shared by every strategy created here, so it must be set before the first setViewMode call.
     */
    private final Function<String, FileExtensionType> extensionTypeStrategy;
    private ViewMode viewMode;
    /**
     * Replaced together with viewMode in setViewMode and never null after construction.
     */
    private ModeStrategy modeStrategy;
    private ViewModeAdapter.CancelUploadCallback cancelUploadCallback;
    private ViewModeAdapter.RetryUploadCallback retryUploadCallback;
    /**
     * Not a constructor argument, so it stays null, and the first strategy receives null, until
     * setOnInfoButtonClickListener is called.
     */
    private ViewModeAdapter.ItemClickListener itemClickListener;

    public ViewModeStrategyWrapper(final ViewMode viewMode,
                                   final Function<String, FileExtensionType> extensionTypeStrategy,
                                   final ViewModeAdapter.CancelUploadCallback cancelUploadCallback,
                                   final ViewModeAdapter.RetryUploadCallback retryUploadCallback) {
        // These must be stored before setViewMode runs below, because it hands the stored
        // callbacks to the new strategy; in any other order the first strategy would get nulls.
        this.cancelUploadCallback = cancelUploadCallback;
        this.retryUploadCallback = retryUploadCallback;

        this.extensionTypeStrategy = Preconditions.checkNotNull(extensionTypeStrategy);

        setViewMode(viewMode);
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public ViewModeStrategyWrapper setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        // A null mode makes Guava's checkNotNull throw NullPointerException.
        switch (Preconditions.checkNotNull(viewMode)) {
            case GRID:
                modeStrategy = new GridModeStrategy(extensionTypeStrategy);
                break;

            case LIST:
                modeStrategy = new ListModeStrategy(extensionTypeStrategy);
                break;

            case PREVIEW:
                modeStrategy = new PreviewModeStrategy(extensionTypeStrategy);
                break;

            // Reached only if ViewMode gains a constant that has no case here.
            default:
                throw new IllegalArgumentException("Unknown view mode:" + viewMode.name());
        }

        // Each new strategy gets the current callbacks; the chain works because each setter
        // returns a ModeStrategy.
        modeStrategy.setCancelUploadCallBack(cancelUploadCallback).setRetryUploadCallback(retryUploadCallback)
                .setOnInfoButtonClickListener(itemClickListener);

        return this;
    }

    @Override
    public View createView(ItemModel.Type type, View convertView, LayoutInflater inflater, ViewGroup parent) {
        // Delegates to the current strategy, so views are created and filled by whichever mode is
        // active at the time of the call.
        return modeStrategy.createView(type, convertView, inflater, parent);
    }

    @Override
    public View fillView(View view, int position, ItemModel element, boolean selected,
                         DateFormatFunction dateFormatFunction, FileSizeFunction fileSizeFunction) {
        return modeStrategy.fillView(view, position, element, selected, dateFormatFunction, fileSizeFunction);
    }

    @Override
    public ModeStrategy.ContainerViewHolder inflateContainer(LayoutInflater inflater) {
        return modeStrategy.inflateContainer(inflater);
    }

    @Override
    public ViewModeStrategyWrapper setCancelUploadCallBack(ViewModeAdapter.CancelUploadCallback cancelUploadCallBack) {
        // The assignment inside the argument stores the callback and forwards it, so a later
        // setViewMode applies it again.
        this.modeStrategy.setCancelUploadCallBack(this.cancelUploadCallback = cancelUploadCallBack);

        return this;
    }

    @Override
    public ModeStrategy setRetryUploadCallback(ViewModeAdapter.RetryUploadCallback retryUploadCallback) {
        // Declared to return ModeStrategy, though the value returned is this wrapper.
        this.modeStrategy.setRetryUploadCallback(this.retryUploadCallback = retryUploadCallback);

        return this;
    }

    @Override
    public ViewModeStrategyWrapper setOnInfoButtonClickListener(final ViewModeAdapter.ItemClickListener listener) {
        // Stored as well as forwarded, which makes this the only way to set the listener that new
        // strategies receive.
        this.modeStrategy.setOnInfoButtonClickListener(this.itemClickListener = listener);

        return this;
    }
}
