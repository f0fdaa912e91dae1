/*
 * Kinds of content a user can add, each tied to the string resource used as the title of its
 * properties dialog.
 */
package com.cymelia.docushare.android.task.model;

import com.cymelia.docushare.android.R;

public enum DocumentMediaType {

	DOCUMENT(R.string.pre_upload_document_properties_dialog_title),
	PHOTO(R.string.take_photo_document_properties_dialog_title),
	VIDEO(R.string.record_video_document_properties_dialog_title),
	AUDIO(R.string.record_audio_document_properties_dialog_title);

	private final int dialogTitleResId;

	private DocumentMediaType(int dialogTitleResId) {
		this.dialogTitleResId = dialogTitleResId;
	}

	public int getDialogTitleResId() {
		return dialogTitleResId;
	}

	/**
	 * Returns true for PHOTO, VIDEO and AUDIO. It returns false for DOCUMENT, and also for null,
	 * since the comparisons are by identity.
	 */
	public static boolean isMediaType(DocumentMediaType type) {
		return (type == PHOTO) || (type == VIDEO) || (type == AUDIO);
	}

}
