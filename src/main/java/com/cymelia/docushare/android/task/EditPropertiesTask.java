/*
 * Updates properties of one repository object: the parameter's serialized bundle is turned back
 * into a Bundle, its entries are copied into a map, and updateProperties is applied to the object
 * fetched by id. Fetch and update failures go through the usual session error conversion.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.helpers.Bundles;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.param.EditPropertiesTaskParam;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;

public class EditPropertiesTask extends BaseSessionTask<EditPropertiesTaskParam, Void, CmisObject> {
    private static final String TAG = EditPropertiesTask.class.getSimpleName();

    public EditPropertiesTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected CmisObject produceData(EditPropertiesTaskParam... args) throws Exception {
        Log.d(TAG, "produceData: entered");
        final EditPropertiesTaskParam param = args[0];
        final Bundle props = Bundles.deserialize(param.objectProperties);
        Log.d(TAG, "produceData: props bundle deserialized");

        final Map<String, Object> propertiesMap = new HashMap<String, Object>();
        // Values are copied as their Serializable form, with no type conversion.
        for (String key : props.keySet())
            propertiesMap.put(key, props.getSerializable(key));

        try {
            final CmisObject doc = session.getObject(param.objectId);
            // Returns the object as updateProperties returns it, not the object that was fetched.
            return doc.updateProperties(propertiesMap);
        } catch (Exception e) {
            throw ErrorHelper.convertSimpleSessionActionError(e);
        } finally {
            Log.d(TAG, "produceData: passed");
        }
    }

}
