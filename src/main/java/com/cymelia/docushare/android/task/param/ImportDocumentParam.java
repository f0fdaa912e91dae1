package com.cymelia.docushare.android.task.param;

import android.content.Context;
import android.net.Uri;

public class ImportDocumentParam {

	public final Uri uri;
	public final String mimetype;
	public final long timestamp;
	public final Context context;

	/**
	 * modifiedDate is stored as timestamp. The Context reference is held for
	 * as long as this object lives.
	 */
	public ImportDocumentParam(Uri uri, String mimeType, long modifiedDate, Context context) {
		this.uri = uri;
		this.mimetype = mimeType;
		this.timestamp = modifiedDate;
		this.context = context;
	}

}
