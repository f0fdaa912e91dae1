/*
 * Caches the child views of an in-progress download row in the row's tag, so a recycled row can be
 * rebound without looking its views up again.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadItemViewHolder {
    public TextView description;
    public ImageView icon;
    public TextView name;
    public TextView failedDownloadTag;
    public ViewGroup progressContainer;
    public TextView progressLabel;
    public ProgressBar progressBar;
    public ImageButton cancelButton;
    public ImageButton retryButton;
}
