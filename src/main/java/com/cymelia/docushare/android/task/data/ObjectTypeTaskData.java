package com.cymelia.docushare.android.task.data;

import org.apache.chemistry.opencmis.client.api.ObjectType;

/**
 * Holds an object type as the data of a task result.
 */
public class ObjectTypeTaskData
{
    public final ObjectType objectType;

    /**
     * Stores the type as given; null is accepted.
     */
    public ObjectTypeTaskData(ObjectType objectType)
    {
        this.objectType = objectType;
    }
}
