/*
 * Serializable record of one pending upload of a new document: source URI, target folder and
 * account, flags and a ProgressState. Its CMIS properties arrive as a Bundle and are kept twice.
 * One copy is a transient map of live objects. The other is propertiesSource, with each value
 * Java-serialized and Base64-encoded, and it is the copy that survives serialization. After
 * deserialization the transient map is gone, and getCMISProperties or getCMISProperty rebuild
 * values from the encoded form on demand, each holding the object's lock.
 */
package com.cymelia.docushare.android.model.bean;

import android.os.Bundle;
import android.util.Base64;

import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.service.UploadService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NewDocumentUpload implements Serializable {

	private static final long serialVersionUID = -9173364313293509695L;

	public static final String KEY_ID = "id";
	
	public int id;
	public String documentName;
	public UploadService.ProgressState progressState;
	public HashMap<String, String> propertiesSource;
	public String uri;
	public String folderId;
	public String accountId;
	public String mimeType;
	public boolean fileCopied;
	public boolean failedOnce;
	public String location;
	public boolean isCreateMediaFlow;
	public boolean isAudio;
	public int imageResizePercents = -1;
	
	private transient HashMap<String, Object> properties;
	/**
	 * Transient, so both start empty after deserialization; propertiesCreated records that every
	 * source entry has been decoded into properties, after which lookups go straight to the map.
	 */
	private transient boolean propertiesCreated;
	
	public NewDocumentUpload(final int id, final String uri, final String documentName, final Bundle properties, final String folderId, final String accountId, final String location, int imageResizePercents) {
		this.id = id;
		this.uri = uri;
		this.documentName = documentName;
		this.location = location;
		this.imageResizePercents = imageResizePercents;
		// Both maps are filled under the same lock that guards the lazy decoding in the getters.
		synchronized (this) {
			this.properties = new HashMap<String, Object>();
			for (String key : properties.keySet()) {
				this.properties.put(key, properties.getSerializable(key));
			}
			propertiesSource = new HashMap<String, String>();
			for (String key : this.properties.keySet()) {
				Object value = this.properties.get(key);
				ObjectOutputStream objectOutput = null;
				try {
					ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
					objectOutput = new ObjectOutputStream(bOutputStream);
					// A value that is not Serializable makes writeObject throw, which surfaces as
					// a RuntimeException from the constructor.
					objectOutput.writeObject(value);
					// NO_WRAP produces a single line with no line breaks, matching the flag
					// deserialize decodes with.
					propertiesSource.put(key, Base64.encodeToString(bOutputStream.toByteArray(), Base64.NO_WRAP));
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				} finally {
					IOHelper.safelyClose(objectOutput);
				}
			}
		}
		this.folderId = folderId;
		this.accountId = accountId;
		
		resetProgressState();
	}
	
	public void resetProgressState() {
		progressState = new UploadService.ProgressState(100, 0, true, UploadService.ProgressState.Status.PENDING, null);
	}

	public String getUploadFileName() {
		// The upload file name is just the id, e.g. id 42 gives "42".
		return String.valueOf(id);
	}
	
	@Override
	public String toString() {
		// properties prints as null after deserialization until one of the getters rebuilds it.
		return "NewDocumentUpload [" +
				"id=" + id + 
				", documentName=" + documentName +
				", progressState=" + (progressState != null ? progressState.toString() : null) +
				", properties=" + properties +
				", uri=" + uri +
				", folderId=" + folderId +
				", accountId=" + accountId + 
				", mimeType=" + mimeType +
				", fileCopied=" + fileCopied +
				", failedOnce=" + failedOnce +
				"]";
	}

	public synchronized Map<String, Object> getCMISProperties() {
		// The first call decodes every source entry not yet in the map and then sets
		// propertiesCreated, so later calls return the map as it is; the internal map itself is
		// returned, so changes the caller makes show in later lookups.
		if (!propertiesCreated) {
			if (properties == null) {
				properties = new HashMap<String, Object>();
			}
			for (String key : this.propertiesSource.keySet()) {
				if (!this.properties.containsKey(key)) {
					this.properties.put(key, deserialize(this.propertiesSource.get(key)));
				}
			}
			propertiesCreated = true;
		}
		return properties;
	}

	public synchronized Object getCMISProperty(final String key) {
		final Object property;
		// Once everything is decoded, only the map is consulted; before that, a miss decodes just
		// the requested key and caches it, and a key absent from propertiesSource yields null.
		if (propertiesCreated) {
			property = properties.get(key);
		} else {
			if (properties == null) {
				properties = new HashMap<String, Object>();
			}
			Object propertyValue = properties.get(key);
			if (propertyValue == null) {
				String propertyValueString = propertiesSource.get(key);
				if (propertyValueString != null) {
					propertyValue = deserialize(propertyValueString);
					properties.put(key, propertyValue);
				}
			}
			property = propertyValue; 
		}
		return property;
	}
	
	private Object deserialize(String source) {
		Object object;
		ObjectInputStream objectInput = null;
		try {
			// Reverses the constructor's encoding, Base64 with NO_WRAP and then Java
			// deserialization; any failure, including an unknown class, becomes a
			// RuntimeException.
			objectInput = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(source, Base64.NO_WRAP)));
			object = objectInput.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOHelper.safelyClose(objectInput);
		}
		return object;
	}
}
