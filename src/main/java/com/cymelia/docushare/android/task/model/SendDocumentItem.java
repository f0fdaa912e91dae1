/*
 * Serializable record of a document's id, display name and content file name, plus a local content
 * path and MIME type when known. Copying these strings out of a CMIS Document lets the item be
 * serialized without holding the Document itself. Three constructors fill it: from explicit
 * values, from a DocumentTaskData that already has local content, or from a bare Document.
 */
package com.cymelia.docushare.android.task.model;

import com.cymelia.docushare.android.task.data.DocumentTaskData;

import java.io.Serializable;

import org.apache.chemistry.opencmis.client.api.Document;

public class SendDocumentItem implements Serializable{

	/**
	 * A fixed serial version id keeps stored instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 2461683256387153376L;
	public final String documentId;
	public final String documentName;
	public final String documentFileName;
	public final String localContentPath;
	public final String mimeType;

	public SendDocumentItem(String documentId, String documentName, String documentFileName, String localContentPath, String mimeType) {
		this.documentId = documentId;
		this.documentName = documentName;
		this.documentFileName = documentFileName;
		this.localContentPath = localContentPath;
		this.mimeType = mimeType;
	}

	/**
	 * Reads the id, name and content-stream file name from the task data's document, and takes the
	 * local path and MIME type the task data already holds.
	 */
	public SendDocumentItem(DocumentTaskData documentTaskData) {
		this(documentTaskData.document.getId(), documentTaskData.document.getName(),
				documentTaskData.document.getContentStreamFileName(), documentTaskData.localContentPath, documentTaskData.mimeType);
	}

	/**
	 * The local path and MIME type stay null here, so consumers must handle both being absent.
	 */
	public SendDocumentItem(Document document) {
		this(document.getId(), document.getName(), document.getContentStreamFileName(), null, null);
	}

	@Override
	public String toString() {
		return "SendDocumentItem [documentId=" + documentId + ", documentName=" + documentName + ", documentFileName=" + documentFileName
				+ ", localContentPath=" + localContentPath + ", mimeType=" + mimeType + "]";
	}
}
