/*
 * Document record for content that has been downloaded, adding the name of the file that holds the
 * content to the BaseDocument fields.
 */
package com.cymelia.docushare.android.model.bean;

import java.io.Serializable;

public class DownloadedDocument extends BaseDocument implements Serializable {

	/**
	 * Declared here as well as in BaseDocument, because each class in a serializable hierarchy
	 * carries its own serialization version.
	 */
	private static final long serialVersionUID = -8095647866028698883L;

	//------------------------------------------------------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------------------------------------------------------

	public final String contentFileName;

	//------------------------------------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------------------------------------

	public DownloadedDocument(String id, String fileName, String displayName, String mimetype, long timestamp,
			long size, String contentFileName, String previewFilePath) {
		super(id, fileName, displayName, mimetype, timestamp, size, previewFilePath);
		// contentFileName is separate from fileName; toString prints it, but equals, hashCode and
		// compareTo ignore it and stay based on id, timestamp and name.
		this.contentFileName = contentFileName;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Public methods
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "DownloadedDocument [id=" + id + ", fileName=" + fileName + ", displayName=" + displayName
				+ ", mimetype=" + mimetype + ", timestamp=" + timestamp + ", size=" + size + ", contentFileName="
				+ contentFileName + ", previewFilePath=" + previewFilePath + "]";
	}
}
