/*
 * Keeps the folder that a browsing screen shows and loads it through a FolderTaskFragment. It
 * stores the folder id, the path to root and the go-up and refresh flags in the bundle. onCreate
 * merges bundle values over the current fields and remembers the folder being left, and isReady
 * compares the wanted folder with the last result. compute starts the task or reattaches to one
 * that is running. A successful task adopts the folder and path it returned, and onBack can replay
 * the previous successful result instead of loading again.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.RetryBackOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.FolderTaskFragment;
import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.model.Result;

import java.util.ArrayList;

public abstract class FolderDataState extends RetryBackOnErrorDataState<FolderTaskData>
        implements FolderTaskFragment.FolderTaskFragmentListener {

    private static final String TAG = FolderDataState.class.getSimpleName();

    //////////////////////////////////////////////////////////////
    // Keys and values
    //////////////////////////////////////////////////////////////

    public static final String KEY_FOLDER_ID = TAG + ".folder_id";
    public static final String KEY_GO_UP = TAG + ".go_up";
    public static final String KEY_REFRESH = TAG + ".refresh";
    public static final String KEY_PATH_TO_ROOT = TAG + ".path_to_root";

    /**
     * Used as the fallback folder id when neither the bundle nor the current state names a folder.
     */
    public static final String VALUE_ROOT_DIRECTORY = "";

    //////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////

    private String folderId;
    private boolean goUp;
    private boolean refresh;
    private ArrayList<String> pathToRoot;
    /**
     * Holds the folder that was shown before the last change of folder, refresh or go-up; onBack
     * needs it to check that previousResult belongs to that folder.
     */
    private String previousFolderId;

    //////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////

    public static Bundle put(Bundle extras, String folderId, ArrayList<String> pathToRoot, boolean goUp, boolean refresh) {
        // Mirrors the keys onCreate reads, so extras built here drive the next navigation step.
        extras.putString(KEY_FOLDER_ID, folderId);
        extras.putBoolean(KEY_GO_UP, goUp);
        extras.putBoolean(KEY_REFRESH, refresh);
        extras.putStringArrayList(KEY_PATH_TO_ROOT, pathToRoot);
        return extras;
    }

    public FolderDataState (Fragment fragment) {
        super (fragment, TAG, R.string.error_title_reading_collection);
    }

    //////////////////////////////////////////////////////////////
    // Callbacks
    //////////////////////////////////////////////////////////////

    @Override
    public void onFolderTaskFinished(Result<FolderTaskData> result) {
        if (result.success) {
            // The id is taken from the loaded folder, not from the request, so a go-up settles on
            // whatever folder the task resolved. On failure all fields keep their requested
            // values, so a retry repeats the same load.
            folderId = result.data.folder.getId();
            pathToRoot = result.data.pathToRoot;
            goUp = false;
            refresh = false;
        }
        onTaskFinished(result, findFolderTaskFragment());
    }

    //////////////////////////////////////////////////////////////
    // Activity callbacks
    //////////////////////////////////////////////////////////////

    @Override
    public boolean onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clean(findFolderTaskFragment());

        final String oldFolderId = folderId;
        // Picks the first non-null of the bundle value, the current id and the root value. For
        // example, with no key and a current id of "abc" the result is "abc", and with neither the
        // root value is used, so find always has a match.
        folderId = Iterables.find(
                Lists.newArrayList(
                        savedInstanceState.getString(KEY_FOLDER_ID),
                        folderId,
                        VALUE_ROOT_DIRECTORY
                ),
                Predicates.notNull());

        // The same precedence applies to the path: bundle list first, then the current list, then
        // a new empty list.
        pathToRoot = firstNotNullOrDefault(savedInstanceState.getStringArrayList(KEY_PATH_TO_ROOT), pathToRoot, Lists.<String>newArrayList());
        // The flags default to false when absent, so go-up and refresh apply only to the onCreate
        // whose bundle sets them.
        goUp = savedInstanceState.getBoolean(KEY_GO_UP);
        refresh = savedInstanceState.getBoolean(KEY_REFRESH);

        // The folder being left is remembered only when something will reload, so onBack does not
        // record a step that changed nothing.
        if (!Objects.equal(folderId, oldFolderId) || refresh || goUp) {
            previousFolderId = oldFolderId;
        }

        return true;
    }

    @Override
    public Bundle onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        return put(outState, folderId, pathToRoot, goUp, refresh);
    }

    @Override
    public void onResume(Bundle savedInstanceState) {
        super.onResume(savedInstanceState);
        setListener(this, findFolderTaskFragment());
    }

    @Override
    public void onPause(Bundle savedInstanceState) {
        super.onPause(savedInstanceState);
        setListener(findFolderTaskFragment());
    }

    //////////////////////////////////////////////////////////////
    // State management
    //////////////////////////////////////////////////////////////

    @Override
    public boolean isReady() {
        // result.data is read only after super.isReady() passes. A pending go-up or refresh keeps
        // the state not ready even when the folder id matches.
        return super.isReady() && result.data.folder.getId().equals(folderId) && !goUp && !refresh;
    }

    @Override
    public void compute() {
        if (onPreCompute()) {
            // Find previous task fragment
            FolderTaskFragment folderTaskFragment = (FolderTaskFragment) setListener(this, findFolderTaskFragment());
            // A task is created only when none is attached, and it is given the current path and
            // go-up flag; an existing task is reused.
            if (folderTaskFragment == null) {
                // Create new task fragment
                folderTaskFragment = FolderTaskFragment.create(folderId, pathToRoot, goUp);
                addFragment(this, folderTaskFragment);
            }
        }
    }

    private FolderTaskFragment findFolderTaskFragment() {
        return (FolderTaskFragment) findFragmentByTag(FolderTaskFragment.TAG);
    }

    @Override
    protected boolean onBack() {
        // previousResult is replayed only if it is a success for exactly the folder that was left.
        // Because previousFolderId is cleared here, a second back press returns false.
        if ((previousFolderId != null) && (previousResult != null) && previousResult.success &&
                Objects.equal(previousResult.data.folder.getId(), previousFolderId)) {
            result = null;
            previousFolderId = null;
            // Routing through onFolderTaskFinished restores folderId and pathToRoot and clears
            // both flags, as if the task had just returned.
            onFolderTaskFinished(previousResult);
            return true;
        } else {
            return false;
        }
    }

}
