/*
 * Ids of the objects to delete, copied into an immutable list.
 */
package com.cymelia.docushare.android.task.param;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class DeleteTaskParam {

	public final List<String> ids;

	public DeleteTaskParam(String... ids) {
		this.ids = ImmutableList.copyOf(ids);
	}
}
