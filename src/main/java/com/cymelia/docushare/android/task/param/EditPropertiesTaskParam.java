/*
 * Input for editing an object's properties: its id plus the new properties, already serialized to
 * bytes.
 */
package com.cymelia.docushare.android.task.param;

public class EditPropertiesTaskParam {

	public final String objectId;
	public final byte[] objectProperties;

	public EditPropertiesTaskParam(String objectId, byte[] serializableProperties) {
		this.objectId = objectId;
		this.objectProperties = serializableProperties;
	}

}
