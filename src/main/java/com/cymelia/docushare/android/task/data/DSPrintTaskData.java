/*
 * Serializable holder for the document IDs of a print request; the list passed in is stored
 * without copying.
 */
package com.cymelia.docushare.android.task.data;

import java.io.Serializable;
import java.util.ArrayList;

public class DSPrintTaskData implements Serializable
{

	private static final long serialVersionUID = -5202132677680271682L;
	
	public final ArrayList<String> documentIds;

	public DSPrintTaskData(ArrayList<String> documentIds)
	{
		this.documentIds = documentIds;
	}
	
	@Override
	public String toString() {
		return "DSPrintTaskData [documentIds=" + documentIds + "]";
	}
	
}
