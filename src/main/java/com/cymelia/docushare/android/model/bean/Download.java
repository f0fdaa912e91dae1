/*
 * Serializable record of one queued document download. It holds the account and document ids, the
 * local file name its content is stored under, descriptive Properties read from a CMIS Document,
 * and the current ProgressState. A new download starts in a shared pending state, and
 * resetProgressState puts it back there.
 */
package com.cymelia.docushare.android.model.bean;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.service.DownloadService.ProgressState;

import java.io.Serializable;

import org.apache.chemistry.opencmis.client.api.Document;

public class Download implements Serializable {

	private static final long serialVersionUID = -4487105017987003463L;

	/**
	 * Every download that is created or reset points at this same pending instance.
	 */
	private static final ProgressState PROGRESS_STATE_PENDING = new ProgressState(100, 0, true,
			ProgressState.Status.PENDING, null);

	public static final String KEY_ID = "id";
	
	//------------------------------------------------------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------------------------------------------------------

	public final int id;
	public final String accountId;
	public final String documentId;
	public final String localFilename;
	public Properties properties;
	public ProgressState progressState;

	//------------------------------------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------------------------------------

	public Download(int id, String accountId, String documentId, Properties properties) {
		// id is an int, so checkNotNull receives a boxed value and never fails here.
		this.id = Preconditions.checkNotNull(id);
		// The local name is the creation time in milliseconds plus the id, e.g. id 7 created at
		// 1000 ms gives "1000_7"; it is fixed at construction, so a deserialized Download keeps
		// its original name.
		this.localFilename = String.valueOf(System.currentTimeMillis()) + "_" + id;
		this.accountId = Preconditions.checkNotNull(accountId);
		this.documentId = Preconditions.checkNotNull(documentId);
		// accountId, documentId and properties must be non-null, or the constructor throws
		// NullPointerException.
		this.properties = Preconditions.checkNotNull(properties);
		resetProgressState();
	}

	//------------------------------------------------------------------------------------------------------------------
	// Public methods
	//------------------------------------------------------------------------------------------------------------------

	public void resetProgressState() {
		progressState = PROGRESS_STATE_PENDING;
	}
	
	public String getLocalFileName() {
		return localFilename;
	}
	
	@Override
	public String toString() {
		return "Download [id=" + id + ", accountId=" + accountId + ", documentId=" + documentId + ", localFilename="
				+ localFilename + ", properties=" + properties + ", progressState=" + progressState + "]";
	}

	//------------------------------------------------------------------------------------------------------------------
	// Nested classes
	//------------------------------------------------------------------------------------------------------------------

	public static class Properties implements Serializable {

		private static final long serialVersionUID = 4535305315478522027L;

		public final String documentName;
		public final String documentFilename;
		public final String mimeType;
		public final long documentSize;

		//--------------------------------------------------------------------------------------------------------------
		// Constructors
		//--------------------------------------------------------------------------------------------------------------

		public Properties(final Document document) {
			// The size is taken from the document's content stream length; the next constructor
			// lets a caller supply a different size.
			this(document, document.getContentStreamLength());
		}

		public Properties(final Document document, final long documentSize) {
			// Name, content file name and MIME type are read once from the Document, so Properties
			// holds only strings and a long and never keeps the Document itself.
			this(document.getName(), document.getContentStreamFileName(), document.getContentStreamMimeType(),
					documentSize);
		}

		public Properties(final String documentName, final String documentFilename, final String mimeType,
				final long documentSize) {
			this.documentName = documentName;
			this.documentFilename = documentFilename;
			this.mimeType = mimeType;
			this.documentSize = documentSize;
		}
		
		//--------------------------------------------------------------------------------------------------------------
		// Public methods
		//--------------------------------------------------------------------------------------------------------------

		@Override
		public String toString() {
			return "Properties [documentName=" + documentName + ", documentFilename=" + documentFilename
					+ ", mimeType=" + mimeType + ", documentSize=" + documentSize + "]";
		}
	}
}
