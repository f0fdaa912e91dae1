/*
 * Serializable input for uploading several URIs, with an optional account, target folder and
 * location. The URIs are turned into strings on construction and back into Uri objects on each
 * getUris call, so every call returns a new list.
 */
package com.cymelia.docushare.android.task.param;

import android.net.Uri;

import com.google.common.base.Functions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.helpers.Uris;

import java.io.Serializable;
import java.util.ArrayList;

public class MultipleUploadTaskParam implements Serializable {

	private static final long serialVersionUID = 7479075622914846857L;

	// Stored as strings because Uri is not serializable
	private final ArrayList<String> uris;
	public final String accountId;
	public final String folderId;
	public final String location;

	public MultipleUploadTaskParam(ArrayList<Uri> uris, String accountId, String folderId, String location) {
		// Collections2.transform returns a lazy view, so newArrayList copies it into a plain
		// ArrayList that can be serialized.
		this.uris = Lists.newArrayList(Collections2.transform(uris, Functions.toStringFunction()));
		this.accountId = accountId;
		this.folderId = folderId;
		this.location = location;
	}

	public MultipleUploadTaskParam(ArrayList<Uri> uris) {
		// The account, folder and location stay null when only URIs are given.
		this(uris, null, null, null);
	}

	public ArrayList<Uri> getUris() {
		return Lists.newArrayList(Collections2.transform(uris, Uris.FROM_PATH_FUNCTION));
	}

}
