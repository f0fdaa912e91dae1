/*
 * Turns a list of content uris into NewDocumentUpload records for one folder, account and
 * location, and stores them. Each uri gets a fresh id from the DAO and a property bundle built
 * from its display name. A uri whose record cannot be built is logged and skipped, so the result
 * can be shorter than the input. Cancelled-upload entries for the new ids are then cleared before
 * the records are saved in a single put and returned.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.task.base.ContextDataTask;
import com.cymelia.docushare.android.task.param.MultipleUploadTaskParam;

import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/**
 * Creates and stores new document uploads for several uris at once.
 */
public class MultipleUploadTask extends ContextDataTask<MultipleUploadTaskParam, Void, ArrayList<NewDocumentUpload>> {
    private static final String TAG = MultipleUploadTask.class.getSimpleName();

    public MultipleUploadTask(Context context) {
        super(context);
    }

    @Override
    protected ArrayList<NewDocumentUpload> produceData(MultipleUploadTaskParam... params) throws Exception {
        // Only params[0] is used.
        MultipleUploadTaskParam param = params[0];

        ArrayList<Uri> uris = param.getUris();
        // Sized for the best case where every uri succeeds.
        ArrayList<NewDocumentUpload> newUploads = Lists.newArrayListWithExpectedSize(uris.size());

        NewDocumentUploadDao newDocumentUploadDao = new NewDocumentUploadDao(getContext());
        CancelledNewDocumentUploadDao cancelledUploadsDao = new CancelledNewDocumentUploadDao(getContext());

        for (Uri uri : uris) {
            try {
                String uriStr = uri.toString();
                String displayName = IOHelper.getDocumentDisplayName(getContext(), uriStr);

                // The display name is used both as the CMIS name and as the content stream file
                // name, and the object type is always the base document type.
                Bundle properties = new Bundle();
                properties.putString(PropertyIds.NAME, displayName);
                properties.putString(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.value());
                properties.putString("cmis:contentStreamFileName", displayName);

                // assignId is called once per uri before the record is built, so each record gets
                // its own id.
                NewDocumentUpload newDocumentUpload = new NewDocumentUpload(
                        newDocumentUploadDao.assignId(),
                        uriStr,
                        displayName,
                        properties,
                        param.folderId,
                        param.accountId,
                        param.location,
                        -1
                );

                newUploads.add(newDocumentUpload);
            } catch (Exception ex) {
                // Failure is per uri: the loop continues with the next one instead of failing the
                // task.
                Log.e(TAG, ex.getMessage() , ex);
            }
        }
        // clear cancelled-upload entries for the newly assigned ids:
        cancelledUploadsDao.delAll(Collections2.transform(newUploads, new Function<NewDocumentUpload, Integer>() {
            // Collections2.transform gives a lazy view, so this runs as delAll iterates it.
            @Override
            public Integer apply(NewDocumentUpload newDocumentUpload) {
                return newDocumentUpload.id;
            }
        }));
        // Saved after the cancelled entries are cleared, so the stored uploads are not paired with
        // leftover cancelled markers for the same ids.
        newDocumentUploadDao.put(newUploads);

        return newUploads;
    }

}
