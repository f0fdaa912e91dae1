/*
 * Helpers over OpenCMIS objects: they detect URL-type objects, strip an id up to its first
 * backslash, and build folder navigation paths. getPathsToRoot splits the object's flat
 * paths-to-root property into one list per root-started path. pickPathToRoot chooses among those
 * lists the one closest to a previous path of ids.
 */
package com.cymelia.docushare.android.helpers;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.task.data.FolderTaskData;

import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;

public class CmisObjects {

    public static boolean isUrl(final CmisObject cmisObject) {
        // Casting to Object makes String.valueOf turn a null type id into the text "null", so
        // startsWith is never called on null.
        final String objectType = String.valueOf((Object) cmisObject.getPropertyValue("cmis:objectTypeId"));
        return "ds:URL".equals(objectType) || objectType.startsWith("ds:url;");
    }

    public static String cleanId(final String objectId) {
        // With no backslash, indexOf returns -1 and the whole id is kept; a\b gives b.
        return objectId.substring(objectId.indexOf('\\') + 1);
    }

    public static String cleanId(final CmisObject cmisObject) {
        return cleanId(cmisObject.getId());
    }

    public static List<List<FolderNavigationBar.NavBarFolderInfo>> getPathsToRoot(final CmisObject cmisObject) {
        final List<List<FolderNavigationBar.NavBarFolderInfo>> pathsToRoot = Lists.newArrayList();
        final List<FolderNavigationBar.NavBarFolderInfo> paths = Lists.newArrayList(Lists.transform(cmisObject
                .<String> getProperty("ds:paths_to_root$PATHS_TO_ROOT").getValues(),
                FolderNavigationBar.NAV_BAR_FOLDER_INFO_CONVERTER));
        // For a folder with a non-empty name, a root entry is put in front so the first path also
        // begins at root.
        if (!TextUtils.isEmpty(cmisObject.getName()) && cmisObject instanceof Folder) {
            paths.add(0, FolderNavigationBar.NavBarFolderInfo.ROOT_FOLDER);
        }
        int start, end = paths.size();

        // split the flat list into separate paths, each starting at a root folder entry
        while ((start = paths.subList(0, end).lastIndexOf(FolderNavigationBar.NavBarFolderInfo.ROOT_FOLDER)) > 0) {
            final List<FolderNavigationBar.NavBarFolderInfo> subpath = paths.subList(start, end);
            pathsToRoot.add(subpath);
            end = start;
        }
        // Whatever remains from index 0 is added last. For example, R a R b c yields R b c and
        // then R a, so paths come in reverse order. Each path is a subList view of paths.
        final List<FolderNavigationBar.NavBarFolderInfo> subpath = paths.subList(0, end);
        pathsToRoot.add(subpath);

        return pathsToRoot;
    }

    public static List<FolderNavigationBar.NavBarFolderInfo> pickPathToRoot(
            final List<List<FolderNavigationBar.NavBarFolderInfo>> pathsToRoot, final List<String> oldPath) {
        List<List<FolderNavigationBar.NavBarFolderInfo>> navBars = pathsToRoot;

        // A single candidate is returned as is. Otherwise candidates are narrowed in stages: most
        // ids shared with oldPath, then fewest entries, then most position-wise matches.
        if (navBars.size() > 1) {
            final Set<String> oldIds = Sets.newHashSet(oldPath);

            // Groups candidates by how many of their folder ids also appear in oldPath, in any
            // order. Only the group with the highest count is kept.
            Multimap<Integer, List<FolderNavigationBar.NavBarFolderInfo>> multimap = Multimaps.index(navBars,
                    new Function<List<FolderNavigationBar.NavBarFolderInfo>, Integer>() {
                        @Override
                        public Integer apply(final List<FolderNavigationBar.NavBarFolderInfo> navBarFolderInfos) {
                            return Sets.intersection(
                                    Sets.newHashSet(Lists.transform(navBarFolderInfos,
                                            FolderTaskData.NAV_BAR_FOLDER_INFO_TO_ID)), oldIds).size();
                        }
                    });
            navBars = Lists.newArrayList(multimap.get(Ordering.natural().max(multimap.keySet())));

            if (navBars.size() > 1) {
                multimap = Multimaps.index(navBars, new Function<List<FolderNavigationBar.NavBarFolderInfo>, Integer>() {
                    @Override
                    public Integer apply(final List<FolderNavigationBar.NavBarFolderInfo> navBarFolderInfos) {
                        return navBarFolderInfos.size();
                    }
                });
                final int minSize = Ordering.natural().min(multimap.keySet());
                navBars = Lists.newArrayList(multimap.get(minSize));

                if (navBars.size() > 1) {
                    final int[] chainLengths = new int[navBars.size()];
                    int longest = 0;
                    // Counts equal ids position by position up to the shorter length, not only an
                    // unbroken prefix. For example, r a b and r c b compared against r a x score 2
                    // and 1, so only the first is kept.
                    final int commonPathLength = Math.min(minSize, oldPath.size());
                    for (int i = 0; i < navBars.size(); i++) {
                        final List<FolderNavigationBar.NavBarFolderInfo> navBar = navBars.get(i);
                        for (int j = 0; j < commonPathLength; j++) {
                            if (Objects.equal(navBar.get(j).id, oldPath.get(j))) {
                                chainLengths[i]++;
                            }
                        }
                        longest = Math.max(longest, chainLengths[i]);
                    }
                    // Removing from the back keeps the indexes of chainLengths aligned with
                    // navBars while entries are dropped.
                    for (int i = chainLengths.length - 1; i >= 0; i--) {
                        if (longest != chainLengths[i]) {
                            navBars.remove(i);
                        }
                    }

                    if (navBars.size() > 1) {
                        // leave first arbitrarily
                    }
                }
            }
        }
        // pathsToRoot must not be empty, or this throws; getPathsToRoot always returns at least
        // one list.
        return navBars.get(0);
    }

    public static List<FolderNavigationBar.NavBarFolderInfo> pickPathToRoot(final CmisObject cmisObject,
            final List<String> oldPath) {
        return pickPathToRoot(getPathsToRoot(cmisObject), oldPath);
    }

}
