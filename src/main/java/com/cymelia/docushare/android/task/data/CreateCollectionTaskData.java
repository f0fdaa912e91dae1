/*
 * Holds two folders, a parent and a folder, as one immutable task result; neither is null-checked.
 */
package com.cymelia.docushare.android.task.data;

import org.apache.chemistry.opencmis.client.api.Folder;

public class CreateCollectionTaskData
{
    public final Folder parent;
    public final Folder folder;

    public CreateCollectionTaskData(Folder parent, Folder folder)
    {
        this.parent = parent;
        this.folder = folder;
    }
}
