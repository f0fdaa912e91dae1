/*
 * Document record for a cached entry; it has no preview, passing a null previewFilePath to
 * BaseDocument, and adds nothing else.
 */
package com.cymelia.docushare.android.model.bean;

public class CachedDocument extends BaseDocument {

	//------------------------------------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------------------------------------

	public CachedDocument(String id, String fileName, String displayName, String mimetype, long timestamp, long size) {
		super(id, fileName, displayName, mimetype, timestamp, size, null);
	}
}
