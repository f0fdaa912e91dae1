/*
 * Serializable value object with what an email request needs: document IDs, recipient address,
 * subject, body and attachment type, all set once in the constructor.
 */
package com.cymelia.docushare.android.task.data;

import java.io.Serializable;
import java.util.ArrayList;

public class DSEmailTaskData implements Serializable
{
	/**
	 * Fixed, so serialized instances stay readable while the field layout remains compatible.
	 */
	private static final long serialVersionUID = 7654562743307990363L;
	
	/**
	 * The reference is final, but the caller's list is stored as given and stays mutable.
	 */
	public final ArrayList<String> documentIds;
	public final String toAddress;
	public final String subject;
	public final String body;
	public final String attachmentType;
	
	public DSEmailTaskData(ArrayList<String> documentIds, String toAddress, String subject, String body, String attachmentType)
	{
		this.documentIds = documentIds;
		this.toAddress = toAddress;
		this.subject = subject;
		this.body = body;
		this.attachmentType = attachmentType;
	}
	
	
	@Override
	public String toString()
	{
		return "DSEmailTaskData [documentIds=" + documentIds + ", toAddress="
				+ toAddress + ", subject=" + subject + ", body=" + body
				+ ", attachmentType=" + attachmentType + "]";
	}

	
}
