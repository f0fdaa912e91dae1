/*
 * Carries the outcome of loading a document: its CMIS ID, local content path, MIME type, the
 * Document object, optional preview data and whether content loading was canceled. PreviewData
 * pairs a preview file path with an HTML rendition.
 */
package com.cymelia.docushare.android.task.data;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Rendition;

public class DocumentTaskData {
	public final String cmisDocumentId;
	public final String localContentPath;
	public final String mimeType;
	public final Document document;
	public final PreviewData previewData;
	public final boolean contentLoadingCanceled;
	/**
	 * The only non-final field; the constructor leaves it false, and callers may set it
	 * afterwards.
	 */
	public boolean refresh;

	public DocumentTaskData(String cmisDocumentId, String localContentPath, String mimeType, Document document, PreviewData previewData, boolean contentLoadingCanceled) {
		this.cmisDocumentId = cmisDocumentId;
		this.localContentPath = localContentPath;
		this.mimeType = mimeType;
		this.document = document;
		this.previewData = previewData;
		this.contentLoadingCanceled = contentLoadingCanceled;
	}

	@Override
	public String toString() {
		// Leaves document and refresh out of the string.
		return "DocumentTaskData [cmisDocumentId=" + cmisDocumentId + ", localContentPath=" + localContentPath + ", mimeType=" + mimeType
				+ ", previewData=" + previewData + ", contentLoadingCanceled=" + contentLoadingCanceled + "]";
	}

	public static class PreviewData {
		public final String filePath;
		public final Rendition htmlRendition;

		public PreviewData(String filePath, Rendition htmlRendition) {
			this.filePath = filePath;
			this.htmlRendition = htmlRendition;
		}

		@Override
		public String toString() {
			return "PreviewData [filePath=" + filePath + ", htmlRendition=" + htmlRendition + "]";
		}

	}
}
