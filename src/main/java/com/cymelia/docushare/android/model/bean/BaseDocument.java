/*
 * Immutable description of a document known to the app: id, names, MIME type, timestamp, size and
 * an optional preview path. It is the common base for cached, downloaded and imported documents.
 * equals and hashCode compare only the id, while compareTo orders by timestamp and then display
 * name, so ordering and equality can disagree.
 */
package com.cymelia.docushare.android.model.bean;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;

public class BaseDocument implements Comparable<BaseDocument>, Serializable {

	private static final long serialVersionUID = -7535491827566334441L;

	//------------------------------------------------------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------------------------------------------------------

	public final String id;
	public final String fileName;
	public final String displayName;
	public final String mimetype;
	public final long timestamp;
	public final long size;
	public final String previewFilePath;

	//------------------------------------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------------------------------------

	public BaseDocument(String id, String fileName, String displayName, String mimetype, long timestamp, long size,
			String previewFilePath) {
		this.id = id;
		this.fileName = fileName;
		this.displayName = displayName;
		this.mimetype = mimetype;
		this.timestamp = timestamp;
		this.size = size;
		this.previewFilePath = previewFilePath;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Object
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		final boolean equal;
		if (this == obj) {
			equal = true;
		} else if (obj == null || !(obj instanceof BaseDocument)) {
			equal = false;
		} else {
			BaseDocument other = (BaseDocument) obj;
			// Subclasses inherit this, so a CachedDocument and a DownloadedDocument with the same
			// id are equal; a null id equals only another null id.
			equal = Objects.equal(id, other.id);
		}
		return equal;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Comparable
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public int compareTo(BaseDocument another) {
		// Oldest first, ties broken by display name in natural String order, which throws on a
		// null displayName when timestamps tie; two different ids with equal timestamp and name
		// compare as 0.
		return ComparisonChain.start().compare(timestamp, another.timestamp)
				.compare(displayName, another.displayName).result();
	}

	//------------------------------------------------------------------------------------------------------------------
	// Public methods
	//------------------------------------------------------------------------------------------------------------------

	public String toString() {
		return "BaseDocument [id=" + id + ", fileName=" + fileName + ", displayName=" + displayName + ", mimetype="
				+ mimetype + ", timestamp=" + timestamp + ", size=" + size + ", previewFilePath=" + previewFilePath
				+ "]";
	}
}
