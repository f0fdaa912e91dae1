/*
 * Document record for an imported file; it adds no fields or behaviour and passes every value,
 * including the preview path, straight to BaseDocument.
 */
package com.cymelia.docushare.android.model.bean;

public class ImportedDocument extends BaseDocument {

	//------------------------------------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------------------------------------

	public ImportedDocument(String id, String fileName, String displayName, String mimetype, long timestamp, long size,
			String previewFilePath) {
		super(id, fileName, displayName, mimetype, timestamp, size, previewFilePath);
	}
}
