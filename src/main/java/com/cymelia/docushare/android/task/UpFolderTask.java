package com.cymelia.docushare.android.task;

import android.content.Context;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.cymelia.docushare.android.helpers.ArrayLists;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.task.base.BaseFolderTask;
import com.cymelia.docushare.android.task.param.FolderTaskParam;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;

/**
 * Returns the parent of param.folderId, or null at the root or when there is no parent.
 * param.pathToRoot is changed in place as a breadcrumb trail.
 */
public class UpFolderTask extends BaseFolderTask {

    public UpFolderTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected Folder produceFolder(FolderTaskParam param, OperationContext oc) throws Exception {
        Folder currentFolder = (Folder) session.getObject(CmisObjects.cleanId(param.folderId));

        Optional<String> lastPathToRoot = ArrayLists.getLast(param.pathToRoot);
        // If the trail ends with the current folder itself, drop that entry so the last entry is
        // the candidate parent.
        if(lastPathToRoot.isPresent() && Objects.equal(lastPathToRoot.get(), CmisObjects.cleanId(currentFolder))){
            ArrayLists.removeLast(param.pathToRoot);
        }

        Folder upFolder;
        // At the root the trail is not shortened any further.
        if(currentFolder.isRootFolder()) {
            // can't go up from root
            upFolder = null;
        } else {
            // inside repository:
            // an empty id in pathToRoot can't name a folder, so the parents are asked instead
            lastPathToRoot = ArrayLists.getLast(param.pathToRoot);
            if(!lastPathToRoot.isPresent() || Objects.equal(lastPathToRoot.get(), CmisObjects.cleanId(currentFolder)) || Objects.equal(lastPathToRoot.get(), "")){
                List<Folder>parents = currentFolder.getParents(oc);
                if(parents == null || parents.isEmpty()){
                    // no parent
                    return null;
                }else if(parents.size() <= 1 || !lastPathToRoot.isPresent()){
                    // normal one parent case
                    upFolder = parents.get(0);
                }else{
                    // more than one parent: prefer the one recorded in pathToRoot
                    String recordedParentId = lastPathToRoot.get();
                    upFolder = null;
                    for(Folder folder:parents){
                        if(Objects.equal(recordedParentId,CmisObjects.cleanId(folder))){
                            upFolder=folder;
                            break;
                        }
                    }
                    // The recorded id is not among the parents, so fall back to the first one.
                    if(upFolder==null){
                        upFolder = parents.get(0);
                    }
                }
            }else{
                // path to root holds the parent id
                upFolder = (Folder) session.getObject(ArrayLists.getLast(param.pathToRoot).get() , oc);
            }

            // Drops the entry for the folder being returned, so the trail stays in step with
            // navigation. The no-parent return above leaves it in place.
            ArrayLists.removeLast(param.pathToRoot);
        }

        return upFolder;
    }
}
