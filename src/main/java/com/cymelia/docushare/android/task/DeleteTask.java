/*
 * Deletes CMIS objects by id and returns which ids were deleted and which were not. With exactly
 * one id, any failure is converted by ErrorHelper and thrown. With several ids, each failure is
 * logged and that id is listed as not deleted, so the rest still run. Folders are removed with
 * their whole tree and then looked up again to confirm.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.DeleteTaskData;
import com.cymelia.docushare.android.task.param.DeleteTaskParam;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class DeleteTask extends BaseSessionTask<DeleteTaskParam, Void, DeleteTaskData> {

    private static final String TAG = DeleteTask.class.getSimpleName();

    public DeleteTask(Session session, Context appContext) {
        super(session, appContext);
    }

    @Override
    protected DeleteTaskData produceData(DeleteTaskParam... args) throws Exception {
        ImmutableList.Builder<String> deletedBuilder = ImmutableList.builder();
        ImmutableList.Builder<String> notDeletedBuilder = ImmutableList.builder();

        // An empty id list takes the loop branch and returns two empty lists.
        if (isSingleObjectCase(args)) {
            try {
                String objectId = args[0].ids.get(0);
                boolean deleted = delete(objectId);
                if (deleted) {
                    deletedBuilder.add(objectId);
                } else {
                    notDeletedBuilder.add(objectId);
                }
            } catch (Exception e) {
                Log.e(TAG, "produceData:" + e.getMessage(), e);
                throw ErrorHelper.convertSimpleSessionActionError(e);
            }
        } else {
            for (String id : args[0].ids) {
                try {
                    boolean deleted = delete(id);
                    if (deleted) {
                        deletedBuilder.add(id);
                    } else {
                        notDeletedBuilder.add(id);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "produceData:" + e.getMessage(), e);
                    // The error is swallowed here so one bad id does not stop the batch.
                    notDeletedBuilder.add(id);
                }
            }
        }

        return new DeleteTaskData(deletedBuilder.build(), notDeletedBuilder.build());
    }

    private boolean isSingleObjectCase(DeleteTaskParam... args) {
        // Only the first parameter is looked at, here and in the loop.
        return args[0].ids.size() == 1;
    }

    private boolean delete(String objectId) {
        CmisObject object = session.getObject(objectId);
        boolean deleted = true;
        if (object instanceof Folder) {
            Folder folder = (Folder) object;
            // Arguments are all versions, delete single-filed objects, and continue on failure;
            // because failures do not stop deleteTree, the lookup below decides the result.
            folder.deleteTree(true, UnfileObject.DELETESINGLEFILED, true);
            try {
                // If the folder can still be fetched, it counts as not deleted; only a lookup that
                // finds no such object means it was removed. Other failures are thrown.
                session.getObject(objectId);
                deleted = false;
            } catch (CmisObjectNotFoundException ignore) {
            }
        } else {
            // Non-folders count as deleted when session.delete returns without throwing.
            session.delete(object);
        }
        return deleted;
    }
}
