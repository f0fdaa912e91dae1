/*
 * Reports which IDs were deleted and which were not after a delete task.
 */
package com.cymelia.docushare.android.task.data;

import java.util.List;

public class DeleteTaskData {
	public final List<String> deletedIds;
	public final List<String> notDeletedIds;

	public DeleteTaskData(List<String> deletedIds, List<String> notDeletedIds) {
		this.deletedIds = deletedIds;
		this.notDeletedIds = notDeletedIds;
	}
	
	// True when the result concerns exactly one file
	public boolean isSigleFileDeleteResult() {
		// Both lists count, so one failure with no successes also gives true: sizes 0 and 1 sum to
		// 1.
		return deletedIds.size() + notDeletedIds.size() == 1;
	}
}
