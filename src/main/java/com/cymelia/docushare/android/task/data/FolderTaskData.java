/*
 * Builds the data shown for one opened folder. make trims the incoming ID path, fetches the
 * children with a fixed property filter, and sorts them with folders first, each group by
 * locale-aware name. It then resolves the breadcrumb entries through CmisObjects.pickPathToRoot
 * and appends the folder itself. The constructor derives pathToRoot from the breadcrumb ids and a
 * set of child IDs, so both always match parents and cmisObjects.
 */
package com.cymelia.docushare.android.task.data;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar.NavBarFolderInfo;
import com.cymelia.docushare.android.helpers.CmisObjects;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public class FolderTaskData {
    /**
     * Maps a breadcrumb entry to its id; the constructor uses it to rebuild pathToRoot from
     * parents.
     */
    public static final Function<NavBarFolderInfo,String> NAV_BAR_FOLDER_INFO_TO_ID = new Function<NavBarFolderInfo,String>() {
        @Override
        public String apply(NavBarFolderInfo folderInfo)
        {
            return folderInfo.id;
        }
    };

	public final Folder folder;
	public final List <CmisObject> cmisObjects;
	public final ArrayList<String> pathToRoot;
	public final List<NavBarFolderInfo> parents;
    public final Set<String> childrenIds;

	public FolderTaskData(Folder folder, List<CmisObject> cmisObjects, List<NavBarFolderInfo> parents)
	{
		this.folder = folder;
		this.cmisObjects = cmisObjects;
		// Copied into a new ArrayList, so later changes to parents do not show here; its last
		// entry is the one make appended for the folder itself.
		this.pathToRoot = Lists.newArrayList(Lists.transform(parents, NAV_BAR_FOLDER_INFO_TO_ID));
		this.parents = parents;
        // ImmutableSet collapses duplicate IDs and throws NullPointerException if any child
        // returns a null id.
        this.childrenIds = ImmutableSet.<String>builder().addAll(
            Iterables.transform(cmisObjects, new Function<CmisObject, String>() {
                @Override
                public String apply(CmisObject item)
                {
                    return item.getId();
                }
            })
        ).build();
	}

    private static final Comparator<CmisObject> NAME_COMPARATOR = new Comparator<CmisObject>()
    {
        // Compares names by the default locale's collation rules rather than by raw character
        // values.
        private Collator collator = Collator.getInstance();
        @Override
        public int compare(CmisObject lhs, CmisObject rhs)
        {
            return collator.compare(lhs.getName(), rhs.getName());
        }
    };

    /**
     * Returns Boolean so it can feed Ordering.onResultOf; natural Boolean order puts false first,
     * which is why the ordering below is reversed.
     */
    private static final Function<CmisObject, Boolean> IS_FOLDER = new Function<CmisObject, Boolean>()
    {
        @Override
        public Boolean apply(CmisObject input)
        {
            return input instanceof Folder;
        }
    };

    /**
     * oldPathToRoot must not be null; when it ends with this folder's ID, the result is a view
     * over that list rather than a copy.
     */
    public static FolderTaskData make(Folder folder, Session session, List<String> oldPathToRoot) {
        // Drop the current folder's ID if it ends the old path; the folder itself is appended below.
        final List<String> pathToRoot;
        // For example, the old path [r, a, f] opening folder f becomes [r, a], while [r, a] stays
        // as is.
        if (!oldPathToRoot.isEmpty() && Objects.equal(oldPathToRoot.get(oldPathToRoot.size() - 1), CmisObjects.cleanId(folder))) {
            pathToRoot = oldPathToRoot.subList(0, oldPathToRoot.size() - 1);
        }
        else {
            pathToRoot = oldPathToRoot;
        }

        // Child listing uses its own wider property filter, separate from the one used to fetch
        // the folder.
        OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());
        operationContext.setFilterString("cmis:objectId,cmis:name,cmis:lastModifiedBy,cmis:creationDate,cmis:lastModificationDate,cmis:baseTypeId,cmis:objectTypeId,cmis:isLatestVersion,cmis:versionLabel,cmis:checkinComment,cmis:contentStreamLength,cmis:contentStreamMimeType,cmis:contentStreamFileName,cmis:createdBy,ds:summary$STRING,ds:url$URL");

        // Folders (true) sort before other objects, and ties are broken by NAME_COMPARATOR. For
        // example, [doc b, folder z, doc a] becomes [folder z, doc a, doc b]. Null children are
        // filtered out first, and the result is immutable.
        ImmutableList<CmisObject> sortedChildren = Ordering.natural()
            .onResultOf(IS_FOLDER)
            .reverse()
            .compound(NAME_COMPARATOR)
            .immutableSortedCopy(Iterables.filter(folder.getChildren(operationContext), Predicates.notNull()));

        // The list is added to below, so pickPathToRoot must return a modifiable list.
        List<NavBarFolderInfo> navFolderInfos = CmisObjects.pickPathToRoot(folder, pathToRoot);
        // Without parents the folder is shown as the root.
        if (navFolderInfos.isEmpty()) {
            navFolderInfos.add(NavBarFolderInfo.ROOT_FOLDER);
        }
        else {
            // The opened folder becomes the last breadcrumb; its id is what the next make call may
            // drop again.
            navFolderInfos.add(new NavBarFolderInfo(folder));
        }

        return new FolderTaskData(folder, sortedChildren, navFolderInfos);
    }
}
