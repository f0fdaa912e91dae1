/*
 * Plain holder whose public fields keep the child views of one upload row, so they are found once
 * and reused when the row is recycled.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UploadItemViewHolder {

    public ViewGroup progressContainer;
    public ImageView icon;
    public TextView name;
    public TextView description;
    public TextView failedUploadTag;
    public TextView progressLabel;
    public ProgressBar progressBar;
    public ImageButton retryButton;
    public ImageButton cancelButton;
    public View retryCancelBtnsGap;

}
