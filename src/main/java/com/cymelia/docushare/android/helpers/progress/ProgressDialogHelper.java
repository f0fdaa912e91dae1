/*
 * Static helpers for an Android ProgressDialog: updateProgress shows byte counts as formatted file
 * sizes and scales the bar values to fit the dialog's int range, and the other two apply app
 * drawables and text styles.
 */
package com.cymelia.docushare.android.helpers.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;

public class ProgressDialogHelper {

	public static void updateProgress(Context context, long max, long progress, ProgressDialog progressDialog) {
		NormalFileSizeFunction fileSizeFunction = new NormalFileSizeFunction(context);
		String progressNumberFormat = fileSizeFunction.apply(progress);
		if (max != -1) {
			progressNumberFormat += "/" + fileSizeFunction.apply(max);
		}
		
		// ProgressDialog takes ints, so counts above Integer.MAX_VALUE are divided by 1024, then
		// by 1048576 more if still too large; e.g. max 5,000,000,000 becomes 4,882,812, while the
		// label keeps the unscaled sizes.
		if (Math.max(max, progress) > Integer.MAX_VALUE) {
			max /= 1024;
			progress /= 1024;
			if (Math.max(max, progress) > Integer.MAX_VALUE) {
				max /= 1048576;
				progress /= 1048576;
			}
		}
		// The bar never gets a max of 0: an unknown max (-1) becomes 1, and a zero max becomes 1
		// with progress shifted by one, so 0 of 0 shows as a full bar (1/1).
		if (max <= 0) {
			if (max == 0) {
				max++;
				progress++;
			}
			if (max == -1) {
				max = 1;
			}
		}
		progressDialog.setMax((int) max);
		progressDialog.setProgress((int) progress);
		progressDialog.setProgressNumberFormat(progressNumberFormat);
	}
	
	public static void setCancelButtonStyle(Button button, Context context) {
		button.setBackgroundResource(R.drawable.dialog_btn_negative);
		button.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		button.setTextColor(context.getResources().getColor(R.color.white));
	}
	
	public static void setHorizontalProgressStyle(ProgressDialog progressDialog, Context context) {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		Resources resources = context.getResources();
		progressDialog.setProgressDrawable(resources.getDrawable(R.drawable.docushare_theme_progress_horizontal_holo_light));
		progressDialog.setIndeterminateDrawable(resources.getDrawable(R.drawable.docushare_theme_progress_indeterminate_horizontal_holo_light));
	}
}
