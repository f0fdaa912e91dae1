/*
 * Browses the folders of one account's CMIS repository in list, grid or preview mode, and starts
 * uploads, new versions, deletes, print and email sends, downloads and property dialogs from
 * there. Loading runs through a StateList: a login state, a folder state and a document state each
 * store their result in a field (folderTaskData, documentTaskData) in onReady, refresh the UI and
 * call state.compute() to go on, while short-lived pre-upload states are added on demand and
 * remove themselves once ready. Long server calls run in task fragments, whose listener is set to
 * this fragment in onResume and cleared in onPause. switchViewModeTo rebuilds the list container
 * for a mode, and updatePreviewContent with handleAbsListVisibility derive what the preview and
 * the list show from the mode and the loaded data. persistState writes the same keys that onCreate
 * reads back from the arguments.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.AvailableOfflineDocumentPickActivity;
import com.cymelia.docushare.android.activity.ImportedDocumentPickActivity;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.CreateCollectionDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.DSEmailDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.EditObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.UploadDocumentPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.UploadNewVersionDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.ViewObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseFileSourceFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseSendTypeFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.CreateMediaDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.DeleteConfirmationAlertDialog;
import com.cymelia.docushare.android.fragment.dialog.error.RetryBackErrorDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.state.DocumentDataState;
import com.cymelia.docushare.android.fragment.state.FolderDataState;
import com.cymelia.docushare.android.fragment.state.LoginDataState;
import com.cymelia.docushare.android.fragment.state.PreMultipleUploadState;
import com.cymelia.docushare.android.fragment.state.PreUploadDocumentState;
import com.cymelia.docushare.android.fragment.state.PreUploadNewVersionState;
import com.cymelia.docushare.android.fragment.state.RefreshPreviewAfterNewVersionUploadedState;
import com.cymelia.docushare.android.fragment.state.base.StateList;
import com.cymelia.docushare.android.fragment.task.DSEmailTaskFragment;
import com.cymelia.docushare.android.fragment.task.DSPrintTaskFragment;
import com.cymelia.docushare.android.fragment.task.DeleteTaskFragment;
import com.cymelia.docushare.android.fragment.task.GetObjectPropertiesTaskFragment;
import com.cymelia.docushare.android.fragment.task.MultipleUploadTaskFragment;
import com.cymelia.docushare.android.fragment.task.ObjectTypeTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.fragment.view.DocumentPreview;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.fragment.view.ListViewSelectionContext;
import com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.fragment.view.mode.ViewMode;
import com.cymelia.docushare.android.fragment.view.mode.strategy.ModeStrategy;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.Intents;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.SearchViewStyleHelper;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.helpers.WebViews;
import com.cymelia.docushare.android.helpers.network.API2WebViewClient;
import com.cymelia.docushare.android.helpers.stubs.MultiChoiceModeListenerStub;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.CancelledNewVersionUploadDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.provider.DocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;
import com.cymelia.docushare.android.service.UploadService;
import com.cymelia.docushare.android.task.data.CreateCollectionTaskData;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.data.DeleteTaskData;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.data.ObjectTypeTaskData;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.data.PreUploadNewVersionData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.model.DocumentMediaType;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.model.SendDocumentItem;
import com.cymelia.docushare.android.task.param.MultipleUploadTaskParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/**
 * Fragment holding the folder browser. It acts as the listener for every dialog and task fragment
 * it opens, so each callback below continues a flow that one of its menu items, list clicks or
 * activity results started.
 */
public class FilesFragment extends BaseFragment implements UploadDocumentPropertiesDialogFragment.UploadDocumentPropertiesDialogListener,
                                                           ObjectTypeTaskFragment.ObjectTypeTaskFragmentListener, CreateCollectionDialogFragment.CreateCollectionDialogListener, UploadNewVersionDialogFragment.UploadNewVersionDialogListener,
                                                           ViewObjectPropertiesDialogFragment.ViewObjectPropertiesDialogListener,
                                                           EditObjectPropertiesDialogFragment.EditObjectPropertiesDialogListener,
                                                           UploadNewVersionFragment.UploadNewVersionListener,
                                                           ChooseFileSourceFragment.ChooseFileSourceListener,
                                                           DeleteTaskFragment.DeleteTaskFragmentListener,
                                                           DeleteConfirmationAlertDialog.OnDeleteListener,
                                                           SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener, RetryBackErrorDialogFragment.RetryBackErrorDialogFragmentListener,
                                                           CreateMediaDialogFragment.CreateMediaDialogListener,
                                                           ChooseSendTypeFragment.ChooseSendTypeListener,
                                                           DSEmailDialogFragment.DSEmailDialogListener, DSEmailTaskFragment.DSEmailTaskFragmentListener,
                                                           DSPrintTaskFragment.DSPrintTaskFragmentListener,
                                                           MultipleUploadTaskFragment.MultipleUploadTaskFragmentListener,
                                                           GetObjectPropertiesTaskFragment.GetObjectPropertiesListener {
    // Used as the log tag, as the back stack tag returned by getBackStackTag, and as the prefix of
    // the three argument keys below.
    public static final String TAG = FilesFragment.class.getSimpleName();

    // Bundle key under which a failed NewVersionUpload travels through the retry/back error dialog
    // and comes back in onRetryBackErrorDialogDismissed.
    private static final String KEY_UPLOAD_NEW_VERSION = TAG + ".upload_new_version";
    // Argument key for the file URI handed to the camera. Keeping it in the arguments bundle
    // instead of a field lets onActivityResult and handleTakePhotoResult read it after the camera
    // returns.
    private static final String KEY_TAKE_PHOTO_URI = TAG + ".takePhotoUri";
    // Bundle key for the list of SendDocumentItem passed through ChooseSendTypeFragment and read
    // back in onSendTypeChosen.
    private static final String KEY_SEND_ITEMS = TAG + ".send_items";

    // Request codes that onActivityResult tells apart; the two pick codes share the URI parsing
    // code and differ only in the final switch.
    private static final int REQUEST_CODE_PICK_FILE_FOR_UPLOAD = 0;
    private static final int REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private static final int REQUEST_CODE_RECORD_VIDEO = 3;
    // Flow id given to RetryBackErrorDialogFragment so onRetryBackErrorDialogDismissed knows the
    // dialog belongs to a new version upload.
    private static final int FLOW_ID_UPLOAD_NEW_VERSION = 1;
    // Tag of the accounts crumb in the navigation bar. The click handler compares tags with
    // Objects.equal, so a null tag on the clicked view goes back to the accounts screen instead of
    // reading a folder.
    private static final String NAVIGATION_BAR_TAG_ACCOUNTS = null;
    // Current state
    private StateList state;

    // View
    private FolderNavigationBar folderNavigationBar;
    // Single adapter shared by all view modes; it holds pending upload rows followed by repository
    // object rows and is rebound to each new AbsListView that switchViewModeTo creates.
    private ViewModeAdapter listAdapter;
    // When true, the next folder load scrolls to the top. refreshFolder clears it so a
    // pull-to-refresh keeps the position, and FolderDataState.onReady sets it back to true after
    // each use.
    private boolean needMoveFocusToTop = true;
    // Set by the scroll listener; tells switchViewModeTo that the current first visible position
    // is worth saving before the list is replaced.
    private boolean ifListWasScrolled;
    // Position restored with setSelection at the end of each switchViewModeTo, so switching
    // between list, grid and preview keeps the user near the same row.
    private int listFirstVisiblePosition = 0;
    // True only between onCreateView and onDestroyView; readFolderFromOutside runs its request at
    // once only when the views exist.
    private boolean viewCreated;
    // Folder read requested by readFolderFromOutside before the view existed; onCreateView runs it
    // instead of its normal mode switch and state compute.
    private Runnable readFolderOutsideRequest;

    // Listener for the contextual multi-select bar in list and grid mode. It is kept as a field so
    // its collected selections survive the list being rebuilt and so the preview listener can
    // restart selection with it.
    private MultiChoiceModeListenerStub multiChoiceModeListener;
    // Non-null only while the contextual action bar is open; finishActionMode uses it to close the
    // bar after batch actions, deletes and drawer opening.
    private ActionMode actionMode;

    // UI
    private ViewGroup absListContainer;
    private ViewGroup previewContainer;
    private ViewGroup defaultPreviewContainer;
    private ViewGroup webViewPreviewContainer;
    private ImageButton hideAbsListBtn;
    private ImageButton unhideAbsListBtn;
    // Replaced on every switchViewModeTo together with absListView, and disabled while a
    // multi-select action mode is open.
    private SwipeRefreshLayout swipeRefreshLayout; 

    // Either a ListView or a GridView depending on the mode strategy; it is created anew for every
    // mode switch, so references to the old view must not be kept.
    private AbsListView absListView;

    // State data
    private String accountId;
    // Null until the first folder is read; folderTaskData.parents holds the crumbs, and a size
    // above 1 is used throughout as the test for being inside a non-root folder.
    private FolderTaskData folderTaskData;
    // Null whenever no document is open in preview; set by DocumentDataState.onReady and cleared
    // on errors, on onOk and before a new document is requested.
    private DocumentTaskData documentTaskData;

    // Message from a finished delete, shown by FolderDataState.onReady once the refreshed folder
    // arrives, then cleared so it is shown a single time.
    private String toastMessageAfterDeleteRefreshFolder;

    // id of the object to move the focus to after the folder content is reloaded
    private String cmisObjectIdToShowAfterFolderReloaded;

    // Data access objects
    private NewDocumentUploadDao uploadDao;
    // The cancelled-upload DAOs mark uploads that must not be listed; the folder filter and the
    // upload callbacks consult and clear these marks by upload id.
    private CancelledNewDocumentUploadDao cancelledUploadsDao;
    private NewVersionUploadDao newVersionUploadDao;
    private CancelledNewVersionUploadDao cancelledNewVersionUploadDao;
    private DownloadDao downloadsDao;

    // Factory that attaches the given bundle as arguments; onCreate reads every piece of its state
    // from that bundle.
    public static FilesFragment create(Bundle bundle) {
        return Fragments.setArguments(new FilesFragment(), bundle);
    }

    // Argument keys for the view state that persistState writes and onCreate reads back.
    private static final String LIST_SELECTION_CONTEXT = "list_selection_context";
    private static final String EXTRA_LAST_NAVIGATION_MODE = "last_navigation_mode";
    private static final String EXTRA_ABS_LIST_HIDDEN = "abs_list_hidden";
    private static final String EXTRA_VIEW_MODE = "view_mode";
    private static final String NEED_MOVE_FOCUS_TOP = "need_move_focus_top";
    private static final String LIST_FIRST_VISIBLE_POSITION = "first_visible_position";
    private static final String CMIS_OBJECT_ID_TO_SHOW_AFTER_FOLDER_RELOADED = "cmis_object_id_to_show_after_folder_reloaded";

    // Builds the argument bundle with the login state's data for the given account and delegates
    // to the bundle factory.
    public static FilesFragment create(String accountId) {
        return create(LoginDataState.put(new Bundle(), accountId));
    }

    // Current display mode; PREVIEW shows a document and, depending on screen size, the list
    // beside it.
    private ViewMode viewMode;
    // Mode to return to when leaving PREVIEW; it is recorded from the current mode just before a
    // document click switches to PREVIEW.
    private ViewMode lastNavigationMode;
    // Whether the user hid the list beside the preview with the hide button; only honoured on
    // large layouts in landscape preview.
    private boolean absListHidden;

    // Serializable selection helper saved into the arguments so the highlighted row can be
    // restored in preview mode.
    private ListViewSelectionContext listViewSelectionContext;

    // Restores fields from the arguments, builds the state chain and the adapter, and creates the
    // navigation bar and multi-select listener. The StateList must exist before
    // state.onCreate(args), and listAdapter is created afterwards, so the state callbacks only
    // touch the adapter after onCreate has finished.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Initialize instance variables from arguments
        Bundle args = getArguments();
        accountId = args.getString("account_id");
        // The selection context is absent on a first start, so a fresh one is made.
        listViewSelectionContext = (ListViewSelectionContext)args.getSerializable(LIST_SELECTION_CONTEXT);
        if (listViewSelectionContext == null) {
            listViewSelectionContext = new ListViewSelectionContext();
        }
        // Defaults to true so a first load starts at the top of the folder.
        needMoveFocusToTop = args.getBoolean(NEED_MOVE_FOCUS_TOP, true);
        listFirstVisiblePosition = args.getInt(LIST_FIRST_VISIBLE_POSITION, 0);
        cmisObjectIdToShowAfterFolderReloaded = args.getString(CMIS_OBJECT_ID_TO_SHOW_AFTER_FOLDER_RELOADED);

        // A retained instance keeps the state list, adapter and DAOs across configuration changes
        // such as rotation; only the views are rebuilt through onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // DAOs are created once per fragment instance with the activity as context and used by the
        // folder filter and upload callbacks.
        uploadDao = new NewDocumentUploadDao(getActivity());
        cancelledUploadsDao = new CancelledNewDocumentUploadDao(getActivity());
        newVersionUploadDao = new NewVersionUploadDao(getActivity());
        cancelledNewVersionUploadDao = new CancelledNewVersionUploadDao(getActivity());
        downloadsDao = new DownloadDao(getActivity());

        // Initialize state
        state = new StateList(
            new LoginDataState(FilesFragment.this) {
                // The login result itself is not kept; once logged in the chain simply moves on to
                // the folder state.
                @Override
                public void onReady(LoginTaskData result) {
                    state.compute();
                }

                // If the state does not handle back itself, back from this state leaves for the
                // accounts screen and reports the press as handled.
                @Override
                protected boolean onBack() {
                    if (super.onBack()) {
                        return true;
                    }

                    backToAccounts();
                    return true;
                }
            },

            new FolderDataState(FilesFragment.this) {
                // Turns a folder result into list rows and decides where to scroll. Pending
                // uploads for this folder come first, then the folder's objects, and
                // continueOnReady finishes the UI update after any scroll.
                @Override
                public void onReady(FolderTaskData result) {
                    if (toastMessageAfterDeleteRefreshFolder != null) {
                        showToast(toastMessageAfterDeleteRefreshFolder);
                        toastMessageAfterDeleteRefreshFolder = null;
                    }
                    // process result
                    folderTaskData = result;

                    // Keeps only uploads targeting the loaded folder that are not marked
                    // cancelled; Iterables.filter is a lazy view, evaluated once when the list
                    // below is copied.
                    Iterable<NewDocumentUpload> uploadsFiltered = Iterables.filter(uploadDao.asList(), new Predicate<NewDocumentUpload>() {
                        @Override
                        public boolean apply(NewDocumentUpload upload) {
                            return folderTaskData.folder.getId().equals(upload.folderId)
                                   && cancelledUploadsDao.get(upload.id) == null;
                        }
                    });
                    Iterable<ItemModel> upItems = Iterables.transform(uploadsFiltered, new Function<NewDocumentUpload, ItemModel>() {
                        @Override
                        public ItemModel apply(NewDocumentUpload upload) {
                            return new ItemModel(upload);
                        }
                    });
                    Iterable<ItemModel> objItems = Iterables.transform(folderTaskData.cmisObjects, new Function<CmisObject, ItemModel>() {
                        @Override
                        public ItemModel apply(CmisObject input) {
                            return new ItemModel(input);
                        }
                    });

                    // Lists.newArrayList materializes the lazy filter and transforms in one pass,
                    // giving the adapter a plain list with upload rows before object rows.
                    listAdapter.reload(Lists.newArrayList(Iterables.concat(upItems, objItems)));

                    // An object id requested by a create or edit callback takes priority over
                    // scrolling to the top. For example, after creating a collection its id is
                    // stored, the refreshed folder is searched for it, and the list moves to that
                    // row; if the row is absent the position is -1 and no scroll happens.
                    if (cmisObjectIdToShowAfterFolderReloaded != null) {
                        // set focus to show the specified item
                        needMoveFocusToTop = true;
                        final int positionToMoveTo = listAdapter.getCmisObjectPositionById(cmisObjectIdToShowAfterFolderReloaded);
                        // Cleared straight after lookup so a later reload does not jump to the
                        // same object again.
                        cmisObjectIdToShowAfterFolderReloaded = null;

                        if (positionToMoveTo != -1) {
                            moveFocusToPositionAndContinueOnReady(positionToMoveTo);
                        } else {
                            //item not found
                            continueOnReady();
                        }
                    } else if (needMoveFocusToTop) {
                        // Normal folder navigation lands on the first row.
                        moveFocusToPositionAndContinueOnReady(0);
                    } else {
                        // no need to move
                        needMoveFocusToTop = true;
                        // A refresh keeps the current scroll and re-arms the flag so the next
                        // ordinary navigation goes to the top again.
                        continueOnReady();
                    }

                }

                // Both branches call continueOnReady only after setSelection, so the rest of
                // onReady always runs after the scroll request. A GridView selection is posted to
                // run after the pending layout pass, delaying continueOnReady by one message.
                private void moveFocusToPositionAndContinueOnReady(final int position) {
                    if (absListView instanceof GridView) {
                        // for grids, select after the pending layout pass
                        absListView.post(new Runnable() {
                            @Override
                            public void run() {
                                absListView.setSelection(position);

                                continueOnReady();
                            }
                        });
                    } else {
                        absListView.setSelection(position);
                        continueOnReady();
                    }
                }

                // Finishes onReady after the list is filled: crumbs, preview, menu, then
                // state.compute() last so later states in the chain run against an updated UI.
                private void continueOnReady() {
                    // update navigation bar
                    updateNavigationBar();

                    // if folder changed while we're in preview mode, switch to last navigation mode
                    if (documentTaskData != null
                        && documentTaskData.document != null
                        && !folderTaskData.childrenIds.contains(documentTaskData.document.getId())) {

                        Bundle bundle = DocumentDataState.put(new Bundle(), accountId, "", false, false);
                        state.onCreate(bundle);

                        switchViewModeTo(lastNavigationMode);
                    }

                    // Called even when nothing changed in preview, because it also sets the list
                    // choice mode from whether the folder is root or not.
                    updatePreviewContent();

                    // update menu
                    getActivity().invalidateOptionsMenu();

                    state.compute();
                }

                // Same fallback as the login state: unhandled back returns to the accounts screen.
                @Override
                protected boolean onBack() {
                    if (super.onBack()) {
                        return true;
                    }

                    backToAccounts();
                    return true;
                }
            },

            new DocumentDataState(FilesFragment.this) {
                // Stores the document result, replaces the matching list row when the result is a
                // refresh, redraws the preview and moves the chain on.
                @Override
                public void onReady(DocumentTaskData result) {
                    // process result
                    documentTaskData = result;
                    Log.d(TAG, "DocumentDataState.onReady: documentTaskData = " + documentTaskData);

                    // If need to refresh, find the document in the folder items list by id and substitute it by new one
                    if (result != null && result.refresh) {
                        // The refreshed document replaces the first object row with the same id,
                        // so the list shows the new version's data without reloading the folder;
                        // the loop stops after one replacement.
                        Document doc = result.document;
                        String docId = doc.getId();
                        for (ItemModel item : listAdapter.getList()) {
                            if (item.type == ItemModel.Type.CMIS_OBJECT && item.item1.getId().equals(docId)) {
                                ItemModel newItem = new ItemModel(doc);
                                listAdapter.substitute(item, newItem);
                                break;
                            }
                        }
                    }

                    // update preview
                    updatePreviewContent();

                    state.compute();
                }

                // On failure the stored document is dropped and the preview falls back to its
                // default content before the base class handles the error.
                @Override
                protected void onError(Throwable e) {
                    // process error
                    Log.e(TAG, "DocumentDataState.onError: " + e);
                    documentTaskData = null;

                    // update preview
                    updatePreviewContent();

                    super.onError(e);
                }

                // Clears the document and redraws the preview; nothing further in the chain is
                // computed here.
                @Override
                protected void onOk() {
                    Log.d(TAG, "DocumentDataState.onOk");

                    // reset state
                    documentTaskData = null;

                    // update preview
                    updatePreviewContent();
                }
            },

            createPreUploadDocumentState(null),
            createPreUploadNewVersionState(),
            createRefreshPreviewAfterNewVersionUploadedState()
        );

        // Initialize more instance variables from arguments
        viewMode = MoreObjects.firstNonNull((ViewMode)args.getSerializable(EXTRA_VIEW_MODE), ViewMode.DEFAULT);
        // Missing modes fall back to ViewMode.DEFAULT, and a missing hidden flag reads as false.
        lastNavigationMode = MoreObjects.firstNonNull((ViewMode)args.getSerializable(EXTRA_LAST_NAVIGATION_MODE), ViewMode.DEFAULT);
        absListHidden = args.getBoolean(EXTRA_ABS_LIST_HIDDEN);

        // Initialize more instance variables from state
        state.onCreate(args);

        // Initialize adapter
        listAdapter = new ViewModeAdapter(getActivity(), viewMode, new ArrayList<ItemModel>()) {
            // Any open action mode is finished before a row is removed; finishing it runs
            // onDestroyActionMode, which clears the listener's collected ids and documents.
            @Override
            public boolean remove(ItemModel itemToRemove) {
                finishActionMode();
                return super.remove(itemToRemove);
            }
        };

        // Initialize views
        folderNavigationBar = new FolderNavigationBar(FilesFragment.this, new View.OnClickListener() {
            // Crumb click handler. In preview the web view is disabled first, then the crumb's tag
            // decides between going back to accounts and reading that folder.
            @Override
            public void onClick(View v) {
                if (viewMode == ViewMode.PREVIEW) {
                    disableWebView();
                }

                String folderId = (String)v.getTag();

                if (Objects.equal(NAVIGATION_BAR_TAG_ACCOUNTS, folderId)) {
                    backToAccounts();
                } else {
                    readFolderAndHandleViewMode(folderId);
                }
            }
        });

        // Collects the checked rows in three lists while the contextual bar is open and runs batch
        // delete, offline download, print and email over them; all lists are cleared when the bar
        // closes.
        multiChoiceModeListener = new MultiChoiceModeListenerStub() {
            // documentsIds and documents stay parallel: a checked document is added to both and an
            // unchecked one removed from both. Folders and URL objects go only to folderAndUrlIds.
            private final List<String> documentsIds = Lists.newLinkedList();
            private final List<String> folderAndUrlIds = Lists.newLinkedList();
            private final List<Document> documents = Lists.newLinkedList();

            // Disables pull-to-refresh and hides the per-row info icons while selecting, and
            // records the mode so finishActionMode can close it.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(false);
                }

                listAdapter.changeInfoIconVisivility(false);
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.files_context, menu);
                return true;
            }

            // Delete covers every checked object; print, email and download use only documents.
            // Download closes the bar at once, while print, email and delete leave it open until
            // their task callbacks call finishActionMode on success.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        Trackers.sendEventDocuments(getActivity(), R.string.ga_action_batch,
                                R.string.ga_label_delete);
                        // Documents are added before folders and URLs. For example 2 documents and
                        // 1 folder give 3 ids, and the confirmation uses the plural message with
                        // quantity 3.
                        List<String> toDelete = Lists.newArrayListWithExpectedSize(documentsIds.size()
                                + folderAndUrlIds.size());
                        toDelete.addAll(documentsIds);
                        toDelete.addAll(folderAndUrlIds);
                        Log.d(TAG, "to delete size" + toDelete.size());
                        DeleteConfirmationAlertDialog.showForMultipleItems(getFragmentManager(),
                                getResources().getQuantityString(R.plurals.delete_items_from_server_confirmation_message,toDelete.size(),toDelete.size()),
                                toDelete.toArray(new String[toDelete.size()]));
                        return true;
                    case R.id.download_for_offline:
                        Trackers.sendEventDocuments(getActivity(), R.string.ga_action_batch,
                                R.string.ga_label_download_for_offline);
                        DownloadService.downloadForOffline(getActivity(), downloadsDao, documents, accountId);
                        mode.finish();
                        return true;
                    case R.id.docushare_print:
                        Trackers.sendEventDocuments(getActivity(), R.string.ga_action_batch,
                                R.string.ga_label_docushare_print);
                        DSPrintTaskData printData = new DSPrintTaskData(
                                Lists.newArrayList(documentsIds));
                        DSPrintTaskFragment fr = DSPrintTaskFragment.create(printData, accountId);
                        TaskFragments.addFragment(getFragmentManager(), FilesFragment.this,fr);
                        return true;
                    case R.id.docushare_email:
                        Trackers.sendEventDocuments(getActivity(), R.string.ga_action_batch,
                                R.string.ga_label_docushare_email);
                        final ArrayList<SendDocumentItem> sendDocumentItems =  Lists.newArrayListWithExpectedSize(documents.size());
                        for (Document document : documents) {
                            sendDocumentItems.add(new SendDocumentItem(document));
                        }
                        // The email dialog is prefilled with the account's user name, read fresh
                        // from the account DAO.
                        String user = (new AccountDao(getActivity())).get(accountId).username;
                        DSEmailDialogFragment.createAndShow(getChildFragmentManager(),sendDocumentItems,user);
                        return true;
                }
                return super.onActionItemClicked(mode, item);

            }

            // Sorts each checked or unchecked row into the folder/URL list or the document lists;
            // pending upload rows are not CMIS objects and are not collected. URL objects are
            // tested before the Document branch so they land in folderAndUrlIds.
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                ItemModel item = listAdapter.getItem(position);
                if (item.type == ItemModel.Type.CMIS_OBJECT) {
                    String cmisObjectId = item.item1.getId();
                    if((item.item1 instanceof Folder) || CmisObjects.isUrl(item.item1) ){
                        if (checked) {
                            folderAndUrlIds.add(cmisObjectId);
                        } else {
                            folderAndUrlIds.remove(cmisObjectId);
                        }
                    }
                    else if(item.item1 instanceof Document ){
                        if (checked) {
                            documents.add((Document)item.item1);
                            documentsIds.add(cmisObjectId);
                        } else {
                            documents.remove(item.item1);
                            documentsIds.remove(cmisObjectId);
                        }
                    }
                }

                // Invalidating the mode makes onPrepareActionMode run again, so menu items follow
                // the current selection.
                mode.invalidate();
            }

            // Print, email and offline download are shown only while no folder or URL is checked.
            // For example 3 documents show all three; adding 1 folder hides them and leaves
            // delete.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                boolean containsOnlyDocuments = folderAndUrlIds.isEmpty();
                prepareMenuItem(menu, R.id.docushare_print, containsOnlyDocuments);
                prepareMenuItem(menu, R.id.docushare_email, containsOnlyDocuments);
                prepareMenuItem(menu, R.id.download_for_offline, containsOnlyDocuments);
                return true;
            }

            // Undoes onCreateActionMode and empties the three selection lists so the next action
            // mode starts with no selection.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(true);
                }
                listAdapter.changeInfoIconVisivility(true);
                actionMode = null;
                documentsIds.clear();
                folderAndUrlIds.clear();
                documents.clear();
                super.onDestroyActionMode(mode);
            }
        };
    }

    // Inflates the layout and looks up the containers and hide/unhide buttons before any mode
    // switch, since switchViewModeTo and the preview code use them. A pending outside folder
    // request does its own mode switch and folder read, so it replaces the usual switch and
    // compute.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_files, container, false);

        absListContainer = (ViewGroup)view.findViewById(R.id.abs_list_container);

        previewContainer = (ViewGroup)view.findViewById(R.id.preview_container);
        defaultPreviewContainer = (ViewGroup)previewContainer.findViewById(R.id.default_preview);
        webViewPreviewContainer = (ViewGroup)previewContainer.findViewById(R.id.web_view_preview);

        hideAbsListBtn = (ImageButton)previewContainer.findViewById(R.id.hide_abs_list_btn);
        unhideAbsListBtn = (ImageButton)previewContainer.findViewById(R.id.unhide_abs_list_btn);
        hideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);
        unhideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);

        if (readFolderOutsideRequest != null) {
            readFolderOutsideRequest.run();
        } else {
            switchViewModeTo(viewMode);
            state.compute();
        }

        viewCreated = true;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        folderNavigationBar.onViewCreated();
    }

    // Rebinds rows so their dates are redrawn with the new format.
    @Override
    protected void onDateFormatSettingChanged() {
        listAdapter.notifyDataSetChanged();
    }

    // Builds the state that prepares a single upload. userInput is handed to the properties
    // dialog, so re-preparing after an object type change can pass the user's earlier entries
    // along.
    private PreUploadDocumentState createPreUploadDocumentState(final Bundle userInput) {
        return new PreUploadDocumentState(FilesFragment.this) {
            @Override
            public void onReady(PreUploadDocumentData result) {
                // The state removes itself, lets the chain continue, then fills in the target
                // folder id and display location before showing the properties dialog; this needs
                // a folder to be loaded.
                Log.d(TAG, "PreUploadDocumentState.onReady: " + result);

                // remove state
                state.remove(this);

                // compute (it is desirable in case it was the last in the list)
                state.compute();

                // go further
                result.folderId = folderTaskData.folder.getId();
                result.location = getDisplayLocation();

                UploadDocumentPropertiesDialogFragment.createAndShow(getChildFragmentManager(), result, userInput);
            }

            @Override
            protected void onError(Throwable e) {
                Log.d(TAG, "PreUploadDocumentState.onError: " + e);

                // remove state
                state.remove(this);

                // show feedback
                if (e instanceof DocuShareException) {
                    DocuShareException ex = (DocuShareException) e;
                    // The dialog title follows the media type when the prepared data exists,
                    // otherwise the generic pre-upload title is used.
                    int titleResId = preUploadDocumentData != null
                                     ? preUploadDocumentData.mediaType.getDialogTitleResId()
                                     : R.string.pre_upload_document_properties_dialog_title;
                    SimpleErrorDialogFragment.show(FilesFragment.this, -1, titleResId, ex.errorType);

                } else {
                    throw new RuntimeException("PreUploadDocumentState.onError: unexpected error " + result.error); // should never happen
                }


            }
        };
    }

    // e.g. "DocuShare\Projects\Reports"
    private String getDisplayLocation() {
        // Builds the location from the crumbs; a crumb with an empty name is shown with the
        // account's description. For parents named "" and "Projects" the result is the
        // description, a backslash, then "Projects".
        return Joiner.on('\\').join(Iterables.transform(folderTaskData.parents, new Function<FolderNavigationBar.NavBarFolderInfo, String>() {
            @Override
            public String apply(FolderNavigationBar.NavBarFolderInfo input) {
                String name = input.name;
                if (TextUtils.isEmpty(name)) {
                    name = (new AccountDao(getActivity())).get(accountId).description;
                }
                return name;
            }
        }));
    }

    // Prepares a new version upload for the document currently open in preview, then opens the new
    // version dialog with that document attached.
    private PreUploadNewVersionState createPreUploadNewVersionState() {
        return new PreUploadNewVersionState(FilesFragment.this) {
            @Override
            public void onReady(PreUploadNewVersionData result) {
                Log.d(TAG, "PreUploadNewVersionState.onReady: " + result);

                // remove state
                state.remove(this);

                // compute (it is desirable in case it was the last in the list)
                state.compute();

                // go further
                result.document = documentTaskData.document;

                UploadNewVersionDialogFragment.createAndShow(getChildFragmentManager(), result);
            }
        };
    }

    // Runs after a new version upload finished: it drops the current document, redraws the preview
    // and requests the document again by the upload's current document id so the preview and list
    // row show the new version.
    private RefreshPreviewAfterNewVersionUploadedState createRefreshPreviewAfterNewVersionUploadedState() {
        return new RefreshPreviewAfterNewVersionUploadedState(FilesFragment.this) {
            @Override
            public void onReady(NewVersionUpload result) {
                Log.d(TAG, "RefreshPreviewAfterNewVersionUploadedState.onReady: " + result);

                // remove state
                state.remove(this);

                // compute (it is desirable in case it was the last in the list)
                state.compute();

                // reset document state
                documentTaskData = null;
                updatePreviewContent();

                // run callback document state
                state.change(DocumentDataState.put(new Bundle(), accountId, result.currentDocumentId, true, false));
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        folderNavigationBar.onViewCreated();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    // Resumes the state chain, redraws the crumbs, and attaches this fragment as listener to
    // whichever task fragments still exist, so results of tasks started earlier reach these
    // callbacks.
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        state.onResume();
        updateNavigationBar();

        TaskFragments.setListener(this, findGetObjectPropertiesTaskFragment());
        TaskFragments.setListener(this, findObjectTypeTaskFragment());
        TaskFragments.setListener(this, findDeleteTaskFragment());
        TaskFragments.setListener(this, findDSEmailFragment());
        TaskFragments.setListener(this, findDSPrintFragment());
        TaskFragments.setListener(this, findMultipleUploadTaskFragment());
        listAdapter.setItemInfoListener(itemInfoListener);
    }

    // Mirror of onResume: pauses the state chain and detaches every task listener and the row info
    // listener.
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        state.onPause();
        folderNavigationBar.applyNormalMode();

        TaskFragments.setListener(null, findGetObjectPropertiesTaskFragment());
        TaskFragments.setListener(null, findObjectTypeTaskFragment());
        TaskFragments.setListener(null, findDeleteTaskFragment());
        TaskFragments.setListener(null, findDSEmailFragment());
        TaskFragments.setListener(null, findDSPrintFragment());
        TaskFragments.setListener(null, findMultipleUploadTaskFragment());
        listAdapter.setItemInfoListener(null);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    // Releases the adapter's receivers when the retained instance is finally destroyed rather than
    // on each view rebuild.
    @Override
    public void onDestroy() {
        super.onDestroy();
        listAdapter.unregisterReceivers();
    }

    // Inflates the menu and installs a SearchView as the search action's view, styled for the app.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.files_fragment, menu);

        final MenuItem searchAction = menu.findItem(R.id.action_search);
        SearchView searchView = new SearchView(getActivity());
        SearchViewStyleHelper.applyDocuShareStyle(searchView);
        searchAction.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than two characters after trimming are ignored; for example "a "
                // trims to length 1. Returning true marks the submit as handled, so the SearchView
                // does nothing further either way.
                if (query.trim().length() >= 2) {
                    Log.v(TAG, "Search: " + query);
                    Trackers.sendEventDocuments(getActivity(), R.string.ga_action_search);
                    
                    // Inside a subfolder, the search is limited to that folder. At the root, or
                    // while no folder is loaded, folderId is null and the whole account is searched.
                    boolean searchInCurrentFolder = folderTaskData != null && folderTaskData.parents.size() > 1;
                    String folderId = searchInCurrentFolder ? folderTaskData.folder.getId() : null;
                    // Without a loaded folder the path to root is an empty list.
                    SearchResultsFragment fr = SearchResultsFragment.create(accountId,
                            folderId, folderTaskData != null ? folderTaskData.pathToRoot : new ArrayList<String>(), query,
                            getApplicationPreferences().getUseFullTextSearch());
                    startFragmentInBackStack(fr);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
    }

    // Computes each menu item's visibility from the drawer, the mode, the loaded folder and the
    // document's allowable CMIS actions; every item is hidden while the drawer is open.
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final boolean drawerClosed = isDrawerClosed();
        final boolean nonRootFolder = folderTaskData != null && folderTaskData.parents.size() > 1;
        // False only in PREVIEW with the list not visible. For example a phone in preview hides
        // the list, so upload, create media and create collection are hidden; a large landscape
        // layout with the list shown keeps them.
        final boolean visibleFullScreenPreview = viewMode != ViewMode.PREVIEW || absListContainer.getVisibility() == View.VISIBLE;
        boolean canCreateDocument = false;
        boolean canCreateFolder = false;

        boolean canDeleteDocument = false;

        // Folder permissions gate creating documents and collections.
        if (folderTaskData != null && folderTaskData.folder != null) {
            Set<Action> allowableActions = folderTaskData.folder.getAllowableActions().getAllowableActions();
            canCreateDocument = allowableActions.contains(Action.CAN_CREATE_DOCUMENT);
            canCreateFolder = allowableActions.contains(Action.CAN_CREATE_FOLDER);
        }

        boolean canUploadNewVersion = false;
        boolean canViewVersionHistory = false;
        boolean isContentDownloadable = false;

        // Document permissions are read only in PREVIEW with a loaded document, so version, delete
        // and download items stay hidden elsewhere.
        if (drawerClosed && viewMode == ViewMode.PREVIEW && documentTaskData != null && documentTaskData.document != null) {
            Set<Action> allowableActions = documentTaskData.document.getAllowableActions().getAllowableActions();
            canUploadNewVersion = allowableActions.contains(Action.CAN_CHECK_IN);
            canViewVersionHistory = allowableActions.contains(Action.CAN_GET_ALL_VERSIONS);
            canDeleteDocument = allowableActions.contains(Action.CAN_DELETE_OBJECT);
            isContentDownloadable = allowableActions.contains(Action.CAN_GET_CONTENT_STREAM);
        }

        // Upload and create media share one condition: not at the root, list visible, and the
        // folder allows document creation.
        boolean uploadMenuEnabled = drawerClosed && nonRootFolder && visibleFullScreenPreview && canCreateDocument;

        prepareMenuItem(menu, R.id.view_mode_list, drawerClosed && viewMode == ViewMode.GRID);
        prepareMenuItem(menu, R.id.view_mode_grid, drawerClosed && viewMode == ViewMode.LIST);
        prepareMenuItem(menu, R.id.upload, uploadMenuEnabled);
        prepareMenuItem(menu, R.id.create_media, uploadMenuEnabled);
        prepareMenuItem(menu, R.id.create_collection, drawerClosed && nonRootFolder && visibleFullScreenPreview && canCreateFolder);
        // Open in, send and print need the document's content to have a local path.
        prepareMenuItem(menu, R.id.open_in, drawerClosed && viewMode == ViewMode.PREVIEW && documentTaskData != null
                                            && documentTaskData.localContentPath != null);

        prepareMenuItem(menu, R.id.send, drawerClosed && viewMode == ViewMode.PREVIEW && documentTaskData != null
                                          && documentTaskData.localContentPath != null);

        prepareMenuItem(menu, R.id.print, drawerClosed && viewMode == ViewMode.PREVIEW && documentTaskData != null
                && documentTaskData.localContentPath != null);

        prepareMenuItem(menu, R.id.upload_new_version, canUploadNewVersion);
        prepareMenuItem(menu, R.id.view_version_history, canViewVersionHistory);
        prepareMenuItem(menu, R.id.delete, drawerClosed && canDeleteDocument && viewMode == ViewMode.PREVIEW && documentTaskData != null && documentTaskData.document != null);

        prepareMenuItem(menu, R.id.action_search, drawerClosed);

        prepareMenuItem(menu, R.id.download_for_offline, isContentDownloadable);

        super.onPrepareOptionsMenu(menu);

        if (folderNavigationBar != null) {
            folderNavigationBar.applyScroll();
        }
    }

    // Handles the fragment's menu items; every branch falls through to the base class call at the
    // end.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send:
                Bundle data = new Bundle();
                // Send wraps the previewed document in a single-item list that travels through the
                // chooser dialog's bundle.
                data.putSerializable(KEY_SEND_ITEMS, Lists.newArrayList(new SendDocumentItem(documentTaskData)));
                ChooseSendTypeFragment.show(getFragmentManager(), R.string.email_send, data);
                break;
            case R.id.delete:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_delete);

                DeleteConfirmationAlertDialog.showForSingleItem(getFragmentManager(), documentTaskData.document.getId());
                break;
           case R.id.download_for_offline:
               Trackers.sendEventDocuments(getActivity(), R.string.ga_action_download_for_offline);
               DownloadService.downloadForOffline(getActivity(), downloadsDao,
                       documentTaskData.document, accountId);
                break;
            case R.id.view_mode_list:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_view_mode,
                        R.string.ga_label_view_mode_list);
                switchViewModeTo(ViewMode.LIST);
                break;
            case R.id.view_mode_grid:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_view_mode,
                        R.string.ga_label_view_mode_grid);
                switchViewModeTo(ViewMode.GRID);
                break;
            case R.id.upload:
                ChooseFileSourceFragment.show(getFragmentManager(), R.string.upload_new_document_chooser_title, R.id.upload);
                break;
            case R.id.create_collection:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_create_collection);
                // Creating a collection first fetches the folder object type in a task; the dialog
                // is opened from onObjectTypeTaskFinished.
                ObjectTypeTaskFragment ot = ObjectTypeTaskFragment.create(BaseTypeId.CMIS_FOLDER.value());
                TaskFragments.addFragment(getFragmentManager(), this, ot);
                break;
            case R.id.open_in:
                Intents.createOpenInChooser(getActivity(), DocumentProvider.getUri(documentTaskData.localContentPath), documentTaskData.mimeType, toastShort);
                break;
            case R.id.upload_new_version:
                ChooseFileSourceFragment.show(getFragmentManager(), R.string.upload_new_version_chooser_title, R.id.upload_new_version);
                break;
            case R.id.view_version_history:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_view_version_history);
                String documentId = documentTaskData.document.getId();
                VersionHistoryFragment fr = VersionHistoryFragment.create(accountId, documentId, folderTaskData.pathToRoot);
                startFragmentInBackStack(fr);
                break;
            case R.id.create_media:
                CreateMediaDialogFragment.show(getFragmentManager());
                break;
            case R.id.print:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_docushare_print);
                // Printing proceeds when the account's print feature is ENABLED or UNCHECKED; any
                // other state shows a print error dialog instead of starting the task.
                DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability dsPrintState = DocuShareApp.dSPrintSendAvailabilityMap.get(accountId).getPrintState();
                if(dsPrintState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED || dsPrintState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED){
                    Document document = documentTaskData.document;
                    DSPrintTaskData printData = new DSPrintTaskData(Lists.newArrayList(document.getId()));
                    TaskFragments.addFragment(getFragmentManager(), this,DSPrintTaskFragment.create(printData, accountId));
                }
                else {
                    SimpleErrorDialogFragment.show(this, -1, R.string.print_error_dialog_title,
                            API2ErrorType.PRINT_ERROR_404);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Routes picker, camera and video results. Multi-item picks go to startMultipleUpload, a
    // single item goes either to a new document upload or to a new version upload depending on the
    // request code.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult state req=" + requestCode + " res=" + resultCode + " data=" + intent);
        super.onActivityResult(requestCode, resultCode, intent);

        // On cancel of a photo, the stored URI is forgotten and the file created for the camera is
        // deleted if it is still empty.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                File tmpFile = new File(Uri.parse(getPhotoUri()).getPath());
                setTakePhotoUri(null);
                if (tmpFile.exists() && tmpFile.length() == 0) {
                    tmpFile.delete();
                }
            }
            return;
        }

        Uri uri;
        // The camera wrote to the URI given as EXTRA_OUTPUT, so the stored URI is used rather than
        // the intent's data.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            uri = Uri.parse(getPhotoUri());
            if (!isBadFileUri(uri, R.string.photo_not_found)) {
                handleTakePhotoResult();
            }
            return;
        }

        // Video capture returns its file in the intent data.
        if (requestCode == REQUEST_CODE_RECORD_VIDEO) {
            uri = intent.getData();
            if (!isBadFileUri(uri, R.string.video_not_found)) {
                handleRecordVideoResult(uri.toString());
            }
            return;
        }

        if (requestCode != REQUEST_CODE_PICK_FILE_FOR_UPLOAD && requestCode != REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION) {
            return;
        }

        // URIs from extras or clip data take precedence over intent data
        uri = intent.getData();
        ArrayList<Uri> uris;
        // A "uris" extra, when usable, takes priority over clip data. With more than one URI the
        // multiple upload path is taken; with exactly one it replaces the intent data; an empty
        // list keeps the intent data.
        if (Intents.areExtrasUsable(intent) && intent.hasExtra("uris")
                && (uris = intent.getParcelableArrayListExtra("uris")) != null) {
            if (uris.size() > 0) {
                if (uris.size() > 1) {
                    startMultipleUpload(uris);
                    return;
                } else {
                    uri = uris.get(0);
                }
            }
        } else if (AndroidVersions.isClipDataSuported()) {
            // Clip data carries multi-selection results. For example 3 items start a multiple
            // upload of 3 URIs, while 1 item becomes the single URI.
            ClipData clipData = Intents.getClipData(intent);
            if (clipData != null && clipData.getItemCount() > 0) {
                if (clipData.getItemCount() != 1) {
                    final ArrayList<Uri> pathUris = Lists.newArrayListWithExpectedSize(clipData.getItemCount());
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        pathUris.add(clipData.getItemAt(i).getUri());
                    }
                    startMultipleUpload(pathUris);
                    return;
                } else {
                    uri = clipData.getItemAt(0).getUri();
                }
            }
        }

        Log.d(TAG, "onActivityResult: picked file uri = " + uri);

        // Only a usable URI continues; its string form feeds the pre-upload data.
        if (!isBadFileUri(uri, R.string.file_not_found)) {
            String uriStr = uri.toString();
            switch (requestCode) {
                case REQUEST_CODE_PICK_FILE_FOR_UPLOAD:
                    PreUploadDocumentData uploadData = new PreUploadDocumentData(uriStr,
                                                                                 DocumentMediaType.DOCUMENT,
                                                                                 BaseTypeId.CMIS_DOCUMENT.value());
                    prepareUpload(uploadData, null);
                    break;

                case REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION:
                    // A new version needs the picked file's display name and the account's
                    // description before its pre-upload state is added.
                    String newVersionDocumentName = IOHelper.getDocumentDisplayName(getActivity(), uriStr);
                    Account account  = new AccountDao(getActivity()).get(accountId);
                    PreUploadNewVersionData newVersionData = new PreUploadNewVersionData(uriStr, account.description, newVersionDocumentName);
                    state.add(createPreUploadNewVersionState(), PreUploadNewVersionState.put(new Bundle(), newVersionData));
                    break;
            }
        }
    }

    // the URIs are prepared in a state first, then the multiple upload task is started
    private void startMultipleUpload(ArrayList<Uri> uris){
        MultipleUploadTaskParam multipleUploadTaskParam = new MultipleUploadTaskParam(uris);
        // After preparation the state removes itself and starts the multiple upload task against
        // the currently loaded folder and its display location.
        PreMultipleUploadState preMultipleUploadState = new PreMultipleUploadState(FilesFragment.this) {
            @Override
            public void onReady(MultipleUploadTaskParam result) {
                state.remove(this);
                state.compute();
                MultipleUploadTaskFragment fr = MultipleUploadTaskFragment
                        .create(result.getUris(), accountId,
                                folderTaskData.folder.getId(), getDisplayLocation());
                TaskFragments.addFragment(getFragmentManager(), FilesFragment.this,
                        fr);
            }
        };
        state.add(preMultipleUploadState, PreMultipleUploadState.put(new Bundle(), multipleUploadTaskParam));
    }

    // Adds a fresh pre-upload state to the chain; the state does the preparation and then opens
    // the properties dialog.
    private void prepareUpload(PreUploadDocumentData data, Bundle userInput) {
        state.add(createPreUploadDocumentState(userInput), PreUploadDocumentState.putPreUploadData(new Bundle(), data));
    }

    // Opening the drawer closes any multi-select bar and redraws the crumbs.
    @Override
    public void onDrawerOpened() {
        super.onDrawerOpened();

        finishActionMode();
        updateNavigationBar();
    }

    @Override
    public void onDrawerClosed() {
        super.onDrawerClosed();

        updateNavigationBar();
    }

    // Writes the view state under the keys onCreate reads, then lets the state chain add its own
    // data.
    @Override
    public Bundle persistState() {
        Bundle bundle = super.persistState();

        bundle.putSerializable(EXTRA_VIEW_MODE, viewMode);
        bundle.putSerializable(EXTRA_LAST_NAVIGATION_MODE, lastNavigationMode);
        bundle.putBoolean(EXTRA_ABS_LIST_HIDDEN, absListHidden);
        bundle.putSerializable(LIST_SELECTION_CONTEXT, listViewSelectionContext);
        bundle.putBoolean(NEED_MOVE_FOCUS_TOP, needMoveFocusToTop);
        bundle.putInt(LIST_FIRST_VISIBLE_POSITION, listFirstVisiblePosition);

        bundle.putString(CMIS_OBJECT_ID_TO_SHOW_AFTER_FOLDER_RELOADED, cmisObjectIdToShowAfterFolderReloaded);
        return state.onSaveInstanceState(bundle);
    }

    // Leaves preview by clearing the document state and returning to the last navigation mode,
    // then reads the folder.
    private void readFolderAndHandleViewMode(String folderId) {
        if (viewMode == ViewMode.PREVIEW) {
            resetDocumentDataState();
            switchViewModeTo(lastNavigationMode);
        }
        readFolder(folderId);
    }

    // Entry point for other components to open a folder. It clears both results and the list,
    // leaves preview if needed, and reads the folder with refresh set. If the view does not exist
    // yet, the request is stored and run by onCreateView.
    public void readFolderFromOutside(final String folderId) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                readFolderOutsideRequest = null;

                // reset state
                folderTaskData = null;
                documentTaskData = null;

                // reset view
                listAdapter.reload(new ArrayList<ItemModel>());

                // prepare
                Bundle bundle = new Bundle();
                if (viewMode == ViewMode.PREVIEW) {
                    // In preview the document state is cleared inside the same bundle that the
                    // folder read uses, so both changes go to the state chain in one change call.
                    DocumentDataState.put(bundle, accountId, "", false, false);
                    switchViewModeTo(lastNavigationMode);
                } else {
                    switchViewModeTo(viewMode);
                }

                // read
                readFolder(bundle, folderId, false, true);
            }
        };

        if (viewCreated) {
            request.run();
        } else {
            readFolderOutsideRequest = request;
        }
    }

    // Cuts the path to root back when the target folder is already on it. For example with path
    // [A, B, C] and target B, index 1 gives [A]; the first entry (index 0) and unknown ids leave
    // the path unchanged.
    private void readFolder(Bundle bundle, String folderId, boolean isUpFolder, boolean refresh) {
        ArrayList<String> pathToRoot = folderTaskData != null ? folderTaskData.pathToRoot : Lists.<String>newArrayList();
        int index = pathToRoot.lastIndexOf(folderId);
        if (index > 0) {
            pathToRoot = Lists.newArrayList(pathToRoot.subList(0, index));
        }

        state.change(FolderDataState.put(bundle, folderId, pathToRoot, isUpFolder, refresh));
    }

    private void readFolder(String folderId, boolean isUpFolder, boolean refresh) {
        readFolder(new Bundle(), folderId, isUpFolder, refresh);
    }

    // Plain navigation drops any pending object to focus.
    private void readFolder(String folderId) {
        cmisObjectIdToShowAfterFolderReloaded = null;

        readFolder(folderId, false, false);
    }

    // A null folder id with isUpFolder set asks the folder state for the parent.
    private void goUpFolder() {
        cmisObjectIdToShowAfterFolderReloaded = null;

        readFolder(null, true, false);
    }

    // A null id with refresh set reloads the current folder, and the cleared flag keeps the scroll
    // position when the result arrives.
    private void refreshFolder() {
        readFolder(null, false, true);
        needMoveFocusToTop = false;
    }

    // With no folder loaded the bar gets an empty crumb list.
    private void updateNavigationBar() {
        folderNavigationBar.apply(folderTaskData == null ? ImmutableList.<FolderNavigationBar.NavBarFolderInfo>of() : folderTaskData.parents);
    }

    // Back leaves preview first, then climbs one folder while not at the root, and only at the
    // root defers to the base class.
    @Override
    public boolean onBackPressed() {
        boolean result = true;

        Log.d(TAG, "onBackPressed");
        if (viewMode == ViewMode.PREVIEW) {
            disableWebView();

            switchViewModeTo(lastNavigationMode);

            resetDocumentDataState();
        } else if (folderTaskData != null && folderTaskData.parents.size() > 1) {
            resetDocumentDataState();
            goUpFolder();
        } else {
            result = super.onBackPressed();
        }

        return result;
    }

    // An empty document id clears the document state.
    private void resetDocumentDataState() {
        state.change(DocumentDataState.put(new Bundle(), accountId, "", false, false));
    }

    // Row info icon handler: loads the object's properties in a task; the dialog opens in
    // onGetPropertiesTaskFinished.
    private final ViewModeAdapter.ItemClickListener itemInfoListener = new ViewModeAdapter.ItemClickListener() {

        @Override
        public void onItemClick(ItemModel itemModel) {
            Trackers.sendEventDocuments(getActivity(), R.string.ga_action_view_properties);
            GetObjectPropertiesTaskFragment.add(itemModel.item1.getId(), getFragmentManager(), FilesFragment.this);
        }
    };

    // Rebuilds the list for a mode. It saves the scroll position, detaches the old view, inflates
    // a new container from the adapter's mode strategy, wires refresh, click, scroll and
    // multi-select handlers, then updates the preview and restores the position.
    private void switchViewModeTo(ViewMode viewMode) {

        // Leaving PREVIEW clears the highlighted row.
        if (viewMode != this.viewMode && this.viewMode == ViewMode.PREVIEW) {
            listAdapter.setSelected(null);
        }

        // remember settings
        this.viewMode = viewMode;
        listAdapter.setViewMode(viewMode);
        getActivity().invalidateOptionsMenu();

        // update list
        absListContainer.removeAllViews();

        if (absListView != null) {
            // The position is kept only when moving to grid or after the user scrolled; otherwise
            // the previously saved one stays.
            if (viewMode == ViewMode.GRID || ifListWasScrolled) {
                listFirstVisiblePosition = absListView.getFirstVisiblePosition();
                ifListWasScrolled = false;
            }
            absListView.setAdapter(null);
            absListView.setOnItemClickListener(null);
        }

        ModeStrategy.ContainerViewHolder containerViewHolder = listAdapter.viewModeStrategyWrapper.inflateContainer(getActivity().getLayoutInflater());
        absListView = containerViewHolder.absListView;
        swipeRefreshLayout = containerViewHolder.swipeRefreshLayout;

        containerViewHolder.swipeRefreshLayout.setColorScheme(R.color.green,
                R.color.white,
                R.color.green,
                R.color.grey);

        containerViewHolder.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; the refresh itself runs through the folder
                // state.
                containerViewHolder.swipeRefreshLayout.setRefreshing(false);
                refreshFolder();
            }
        });

        absListView.setAdapter(listAdapter);
        absListContainer.addView(containerViewHolder.root);
        absListContainer.setVisibility(View.VISIBLE);

        // In preview the previously selected row is highlighted again.
        if (this.viewMode == ViewMode.PREVIEW) {
            listViewSelectionContext.selectListItem(absListView);
        }

        absListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on a folder opens it, a URL object opens its URL through a chooser, and
                // a document opens in preview.
                listViewSelectionContext.updateSelectionState(absListView, position, FilesFragment.this.viewMode);

                ItemModel item = listAdapter.getItem(position);
                switch (item.type) {
                    case CMIS_OBJECT:
                        CmisObject object = item.item1;
                        if (object instanceof Folder) {
                            readFolderAndHandleViewMode(object.getId());
                        } else {
                            if (CmisObjects.isUrl(object)) {
                                String url = object.getPropertyValue("ds:url$URL");

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                                  Uri.parse(url));
                                Intents.createOpenInChooser(getActivity(), browserIntent, toastShort);
                            } else {
                                // A new request is made only for a different document or when the
                                // previous load was cancelled, so tapping the open document again
                                // does nothing.
                                if (documentTaskData == null
                                        || documentTaskData.contentLoadingCanceled
                                        || !documentTaskData.cmisDocumentId.equals(object.getId())) {

                                    documentTaskData = null;
                                    listAdapter.setSelected(item);

                                    // The current mode is stored before switching so back and
                                    // crumb clicks can return to it.
                                    if (FilesFragment.this.viewMode != ViewMode.PREVIEW) {
                                        lastNavigationMode = FilesFragment.this.viewMode;
                                        switchViewModeTo(ViewMode.PREVIEW);
                                    } else {
                                        updatePreviewContent();
                                    }

                                    Log.d(TAG, "onItemClick: requesting new DocumentTask..");
                                    state.change(DocumentDataState.put(new Bundle(), accountId, object.getId(), false, true));
                                }
                            }
                        }
                        break;
                }
            }
        });

        // Any scroll state change marks the list as scrolled for the next mode switch.
        absListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ifListWasScrolled = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // update list item selection
        absListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        // List and grid share the collecting listener; preview uses a listener that hands
        // selection over to list mode.
        if (viewMode == ViewMode.GRID || viewMode == ViewMode.LIST) {
            absListView.setMultiChoiceModeListener(multiChoiceModeListener);
        } else if (viewMode == ViewMode.PREVIEW) {
            // A long press in preview does not select there; the handler below moves to list mode
            // and starts the real action mode with the same item checked.
            absListView.setMultiChoiceModeListener(new MultiChoiceModeListenerStub() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, final int position, long id, final boolean checked) {
                    // switch to list mode after a short delay and continue the selection there
                    Log.d(TAG, "onItemCheckedStateChanged");
                    // The switch runs after 100 ms on the view's message queue rather than inside
                    // the callback that is still using the current list.
                    absListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Scroll position and top offset are read before switchViewModeTo
                            // replaces absListView, then reapplied to the new ListView.
                            int index = absListView.getFirstVisiblePosition();
                            View topView = absListView.getChildAt(0);
                            int top = topView != null ? topView.getTop() : 0;
                            switchViewModeTo(ViewMode.LIST);

                            // leave the preview and restore the checked item and scroll position in the list
                            resetDocumentDataState();
                            // The shared listener is started on the new list so the checked item
                            // is collected like a normal list selection.
                            absListView.startActionMode(multiChoiceModeListener);
                            absListView.setItemChecked(position, checked);
                            ((ListView)absListView).setSelectionFromTop(index, top);
                        }
                    }, 100);
                }
            });
        }

        // The preview area exists only in PREVIEW; handleAbsListVisibility later reads
        // visibilities that depend on this.
        previewContainer.setVisibility(viewMode == ViewMode.PREVIEW ? View.VISIBLE : View.GONE);

        // update preview content
        updatePreviewContent();

        // set focus to current item
         absListView.setSelection(listFirstVisiblePosition);
    }

    // Sets the list choice mode, and in preview shows the document in a web view when a preview
    // file exists, or falls back to the default preview.
    private void updatePreviewContent() {
        // Multi-select is turned on only inside a non-root folder; at the root no rows can be
        // checked.
        if (folderTaskData != null && folderTaskData.parents.size() > 1) {
            absListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        } else {
            absListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        if (viewMode == ViewMode.PREVIEW) {
            if (documentTaskData != null) {
                // select item
                listAdapter.setSelected(new ItemModel(documentTaskData.document));
                listViewSelectionContext.selectListItem(absListView);

                ((TextView)previewContainer.findViewById(R.id.text)).setText(documentTaskData.document.getName());

                // update menu
                getActivity().invalidateOptionsMenu();

                // show preview content
                if (!documentTaskData.contentLoadingCanceled && documentTaskData.previewData != null && documentTaskData.previewData.filePath != null) {
                    // A preview file exists and loading was not cancelled, so the web view
                    // replaces the default preview.
                    defaultPreviewContainer.setVisibility(View.GONE);
                    WebView webView = (WebView)webViewPreviewContainer.findViewById(R.id.web_view);
                    webViewPreviewContainer.setVisibility(View.VISIBLE);

                    final WebSettings settings = webView.getSettings();
                    settings.setDisplayZoomControls(true);
                    settings.setBuiltInZoomControls(true);
                    // File access is enabled because the preview is loaded from a local file URI.
                    settings.setAllowFileAccess(true);

                    // Images get a wide viewport with overview mode so they fit the screen and can
                    // be zoomed; other content renders at normal scale.
                    if (MimeTypeHelper.isSupportedImage(documentTaskData.mimeType)) {
                        // for images, we want scale to fit screen and allow zoom in
                        settings.setUseWideViewPort(true);
                        settings.setLoadWithOverviewMode(true);
                    } else {
                        settings.setUseWideViewPort(false);
                        settings.setLoadWithOverviewMode(false);
                    }

                    // HTML renditions are loaded with the account-aware client
                    if (documentTaskData.previewData.htmlRendition != null) {
                        // HTML renditions use a client built from the account and preview data;
                        // other previews use no custom client.
                        Account account  = new AccountDao(getActivity()).get(accountId);
                        WebViewClient client = new API2WebViewClient(account, documentTaskData.previewData);
                        webView.setWebViewClient(client);
                    } else {
                        webView.setWebViewClient(null);
                    }

                    File previewFile = new File(documentTaskData.previewData.filePath);
                    // The web view is cleared before loading so the previous document is not shown
                    // while the new file loads.
                    WebViews.clearWebViewAndMakeVisible(webView);
                    webView.loadUrl(Uri.fromFile(previewFile).toString());
                } else {
                    webViewPreviewContainer.setVisibility(View.GONE);
                    showDefaultPreview();
                }
            } else {
                // No document loaded in preview: the menu is refreshed, the web view disabled and
                // the default preview shown.
                getActivity().invalidateOptionsMenu();
                disableWebView();
                showDefaultPreview();
            }
        }

        // depends on the preview container visibility set above
        handleAbsListVisibility();
    }

    // Decides whether the list is shown next to or instead of the preview. On large layouts in
    // preview the list shows only in landscape and when not hidden by the user; on large layouts
    // outside preview it is always shown and the hidden flag is reset; on smaller layouts it is
    // hidden in preview and shown otherwise.
    private void handleAbsListVisibility() {
        boolean visible;

        if (DocumentPreview.isLayoutAtLeastLarge(this)) {
            if (viewMode == ViewMode.PREVIEW) {
                boolean land = DocumentPreview.isOrientationLandscape(this);
                // The hide/unhide buttons appear only in landscape with a document loaded, showing
                // whichever one undoes the current hidden flag.
                if (land && documentTaskData != null) {
                    hideAbsListBtn.setVisibility(absListHidden ? View.GONE : View.VISIBLE);
                    unhideAbsListBtn.setVisibility(absListHidden ? View.VISIBLE : View.GONE);
                } else {
                    hideAbsListBtn.setVisibility(View.GONE);
                    unhideAbsListBtn.setVisibility(View.GONE);
                }

                if (defaultPreviewContainer.getVisibility() == View.VISIBLE) {
                    // no hide/unhide buttons while the default preview is shown
                    hideAbsListBtn.setVisibility(View.GONE);
                    unhideAbsListBtn.setVisibility(View.GONE);
                }

                visible = !absListHidden && land;
            } else {
                absListHidden = false;
                visible = true;
            }
        } else {
            if (viewMode == ViewMode.PREVIEW) {
                visible = false;
            } else {
                visible = true;
            }
        }

        FindView.visibility(absListContainer, visible);
    }

    // Without a document, shows the selected row's name with the open-in button hidden, or hides
    // the default preview when nothing is selected. With a document, shows its name and an open-in
    // button unless loading was cancelled.
    private void showDefaultPreview() {
        if (documentTaskData == null) {
            CmisObject selectedCmisObject = listAdapter.getSelectedCmisObject();
            if (selectedCmisObject != null) {
                defaultPreviewContainer.setVisibility(View.VISIBLE);

                Button openInBtn = (Button)defaultPreviewContainer.findViewById(R.id.open_in_button);
                openInBtn.setVisibility(View.GONE);

                TextView documentName = (TextView)defaultPreviewContainer.findViewById(R.id.document_name);
                documentName.setText(selectedCmisObject.getName());
            } else {
                defaultPreviewContainer.setVisibility(View.GONE);
            }
        } else {
            defaultPreviewContainer.setVisibility(View.VISIBLE);

            Button openInBtn = (Button)defaultPreviewContainer.findViewById(R.id.open_in_button);
            if (documentTaskData.contentLoadingCanceled) {
                openInBtn.setVisibility(View.GONE);
            } else {
                openInBtn.setVisibility(View.VISIBLE);

                // Path and type are copied into finals when the listener is set, so the button
                // opens the content this preview was built for.
                final String filePath = documentTaskData.localContentPath;
                final String mimeType = documentTaskData.mimeType;
                openInBtn.setOnClickListener(new ClickListener() {
                    @Override
                    protected void click(View v) {
                        Intents.createOpenInChooser(getActivity(),
                                                    DocumentProvider.getUri(filePath),
                                                    mimeType,
                                                    toastShort);
                    }
                });
            }

            TextView documentName = (TextView)defaultPreviewContainer.findViewById(R.id.document_name);
            documentName.setText(documentTaskData.document.getName());
        }
    }

    private void disableWebView() {
        WebViews.disableWebView(webViewPreviewContainer);
    }

    @Override
    public void onUploadDocumentPropertiesDialogCancelled(PreUploadDocumentData data) {
        Log.d(TAG, "onUploadDocumentPropertiesDialogCancelled");
        // do nothing
    }

    // Creates a NewDocumentUpload from the dialog's properties, stores it, shows it in the list
    // and starts the upload service.
    @Override
    public void onUploadDocumentPropertiesDialogOk(PreUploadDocumentData data) {
        Log.d(TAG, "onUploadDocumentPropertiesDialogOk");
        Bundle properties = data.propertyValues;

        // A missing object type falls back to the base CMIS document type.
        if (!properties.containsKey("cmis:objectTypeId")) {
            properties.putString("cmis:objectTypeId",
                                 BaseTypeId.CMIS_DOCUMENT.value());
        }

        Log.v(TAG, "Uploading with properties: " + properties);

        NewDocumentUpload upload = new NewDocumentUpload(uploadDao.assignId(),
                                                         data.uri,
                                                         properties.getString("cmis:name"),
                                                         properties,
                                                         data.folderId,
                                                         accountId,
                                                         data.location,
                                                         data.resizeImagePercents);

        // Media flags come from the prepared media type; an audio upload also counts as a
        // create-media flow.
        upload.isAudio = data.mediaType == DocumentMediaType.AUDIO;
        upload.isCreateMediaFlow = DocumentMediaType.isMediaType(data.mediaType);

        uploadDao.put(upload);

        // Clearing a cancelled mark under this id lets the FolderDataState filter list the upload
        // on the next reload.
        cancelledUploadsDao.del(upload.id);
        // The row is added only when a folder is loaded, since it belongs to the displayed
        // folder's list.
        if (folderTaskData != null) {
            listAdapter.add(new ItemModel(upload));
        }
        UploadService.start(getActivity(), upload);
    }

    // A new object type restarts preparation with the user's earlier input so the dialog can be
    // reopened with it.
    @Override
    public void onUploadObjectTypeChanged(ObjectType newObjectType, PreUploadDocumentData data, Bundle userInput) {
        data.setObjectType(newObjectType);
        prepareUpload(data, userInput);
    }

    // Removes the finished task, then opens the create collection dialog for the current folder or
    // shows the task's error.
    @Override
    public void onObjectTypeTaskFinished(Result<ObjectTypeTaskData> result) {
        Log.d(TAG, "onObjectTypeTaskFinished");
        TaskFragments.removeFragment(getFragmentManager(), findObjectTypeTaskFragment());
        if (result.success) {
            ObjectType objectType = result.data.objectType;
            CreateCollectionDialogFragment.create(getFragmentManager(),
                                                  objectType,
                                                  folderTaskData.folder.getId());
        } else {
            if (result.error instanceof DocuShareException) {
                SimpleErrorDialogFragment.show(this, -1, R.string.create_collection, ((DocuShareException)result.error).errorType);
            } else {
                throw new RuntimeException("onObjectTypeTaskFinished: unexpected error " + result.error); // should never happen
            }
        }
    }

    private ObjectTypeTaskFragment findObjectTypeTaskFragment() {
        return (ObjectTypeTaskFragment)TaskFragments.findByTag(getFragmentManager(), ObjectTypeTaskFragment.TAG);
    }

    private GetObjectPropertiesTaskFragment findGetObjectPropertiesTaskFragment() {
        return (GetObjectPropertiesTaskFragment)TaskFragments.findByTag(getFragmentManager(), GetObjectPropertiesTaskFragment.TAG);
    }

    // After the collection is created, the folder is refreshed and the list moves to the new
    // collection's row.
    @Override
    public void onCreateCollectionSuccess(CreateCollectionTaskData data) {
        cmisObjectIdToShowAfterFolderReloaded = data.folder.getId();
        refreshFolder();
    }

    @Override
    public void onEditObjectPropertiesButtonPressed(String objectId, String objectName, byte[] objectType, byte[] objectProperties, boolean showAllProperties) {
        EditObjectPropertiesDialogFragment.createAndShow(getChildFragmentManager(), objectId, objectName, objectType, objectProperties, showAllProperties);
    }

    // Removes the finished task and shows the properties dialog or the task's error.
    @Override
    public void onGetPropertiesTaskFinished(Result<CmisObject> result) {
        GetObjectPropertiesTaskFragment.remove(getFragmentManager());
        if (result.success) {
            ViewObjectPropertiesDialogFragment.createAndShow(getChildFragmentManager(), result.data);
        } else {
            if (result.error instanceof DocuShareException) {
                SimpleErrorDialogFragment.show(this, -1, R.string.error_title_reading_properties, ((DocuShareException)result.error).errorType);
            } else {
                throw new RuntimeException("onGetPropertiesTaskFinished: unexpected error " + result.error); // should never happen
            }
        }
    }

    // After an edit, the refreshed folder focuses the edited object.
    @Override
    public void onObjectPropertiesEdited(String objectId) {
        cmisObjectIdToShowAfterFolderReloaded = objectId;
        refreshFolder();
    }

    // Stores the new version upload, clears any cancelled mark for its id, and shows the fragment
    // that runs it.
    @Override
    public void onUploadNewVersionDialogOk(PreUploadNewVersionData data) {
        Log.d(TAG, "onUploadNewVersionDialogOk: " + data);

        NewVersionUpload upload = new NewVersionUpload(newVersionUploadDao.assignId(),
                                                       data.uri,
                                                       accountId,
                                                       data.document.getName(),
                                                       data.document.getId(),
                                                       data.newVersionDocumentName,
                                                       data.versionComment);
        newVersionUploadDao.put(upload);
        cancelledNewVersionUploadDao.del(upload.id);

        UploadNewVersionFragment.createAndShow(getChildFragmentManager(), upload);
    }

    @Override
    public void onUploadNewVersionDialogCancelled(PreUploadNewVersionData data) {
        Log.d(TAG, "onUploadNewVersionDialogCancelled: " + data);
        // do nothing
    }

    // DONE removes the stored upload and queues the preview refresh state; FAILED shows a
    // retry/back dialog carrying the upload; any other status is treated as a programming error.
    @Override
    public void onUploadNewVersionFinished(NewVersionUpload upload) {
        Log.d(TAG, "onUploadNewVersionFinished: " + upload);
        switch (upload.progressState.status) {
            case DONE:
                newVersionUploadDao.del(upload);
                state.add(createRefreshPreviewAfterNewVersionUploadedState(), RefreshPreviewAfterNewVersionUploadedState.put(new Bundle(),upload));
                break;

            case FAILED:
                Bundle data = new Bundle();
                data.putSerializable(KEY_UPLOAD_NEW_VERSION, upload);
                RetryBackErrorDialogFragment.show(this, FLOW_ID_UPLOAD_NEW_VERSION, R.string.error_title_upload_new_version,
                                                  upload.getErrorType(), data);
                break;

            default:
                throw new RuntimeException("unexpected status for " + upload);
        }
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }

    // Opens the picker for the chosen source and records a tracking event with the flow's action
    // and source label. Only new document uploads from other apps allow multiple selection, and
    // only on Jelly Bean or later; new versions always pick one file.
    @Override
    public void onFileSourceChoosen(ChooseFileSourceFragment.FileSource source, int flowId) {
        int gaActionResId = 0;
        int gaLabelResId = 0;
        if (flowId == R.id.upload) {
            gaActionResId = R.string.ga_action_upload;
            switch (source) {
                case IMPORTED:
                    gaLabelResId = R.string.ga_label_from_imported;
                    ImportedDocumentPickActivity.start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD, true);
                    break;
                case OFFLINE:
                    gaLabelResId = R.string.ga_label_from_available_offline;
                    AvailableOfflineDocumentPickActivity.start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD, true);
                    break;
                case OTHER:
                    gaLabelResId = R.string.ga_label_from_other_applications;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("*/*");
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, AndroidVersions.isAtLeastJellyBean());
                    try {
                        CharSequence chooserTitle = getText(R.string.upload_new_document_chooser_title);
                        startActivityForResult(Intent.createChooser(i, chooserTitle), REQUEST_CODE_PICK_FILE_FOR_UPLOAD);
                    } catch (ActivityNotFoundException ex) {
                        showToast(R.string.no_corresponding_apps_found);
                    }
                    break;
            }
        } else if (flowId == R.id.upload_new_version) {
            gaActionResId = R.string.ga_action_upload_new_version;
            switch (source) {
                case IMPORTED:
                    gaLabelResId = R.string.ga_label_from_imported;
                    ImportedDocumentPickActivity.start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    break;
                case OFFLINE:
                    gaLabelResId = R.string.ga_label_from_available_offline;
                    AvailableOfflineDocumentPickActivity.start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    break;
                case OTHER:
                    gaLabelResId = R.string.ga_label_from_other_applications;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("*/*");
                    try {
                        CharSequence chooserTitle = getText(R.string.upload_new_version_chooser_title);
                        startActivityForResult(Intent.createChooser(i, chooserTitle), REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    } catch (ActivityNotFoundException ex) {
                        showToast(R.string.no_corresponding_apps_found);
                    }
                    break;
            }
        }

        // The event is sent for every choice; for an unknown flow id both resource ids stay 0.
        Trackers.sendEventDocuments(getActivity(), gaActionResId, gaLabelResId);
    }

    @Override
    public void onMediaTypeChosen(DocumentMediaType mediaType) {

        // Each media type sends its tracking event and starts its capture path.
        switch (mediaType) {
            case PHOTO:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_create_media,
                        R.string.ga_label_photo);
                startTakePhoto();
                break;
            case VIDEO:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_create_media,
                        R.string.ga_label_video);
                startRecordVideo();
                break;
            case AUDIO:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_create_media,
                        R.string.ga_label_audio);
                startRecordAudio();
                break;
        }
    }

    // No recording happens here: a fresh timestamped .amr file under the app's temporary audio
    // directory is handed to the upload preparation as an AUDIO upload. An existing file of the
    // same name is deleted first.
    private void startRecordAudio() {
        File tmpDirectory = new File(getActivity().getFilesDir(), getString(R.string.files_path_tmp_audio));
        if (!tmpDirectory.exists()) {
            tmpDirectory.mkdir();
        }
        File file = new File(tmpDirectory, String.valueOf(System.currentTimeMillis()) + ".amr");
        if (file.exists()) {
            file.delete();
        }

        PreUploadDocumentData uploadData = new PreUploadDocumentData(Uri.fromFile(file).toString(),
                DocumentMediaType.AUDIO,
                BaseTypeId.CMIS_DOCUMENT.value());

        prepareUpload(uploadData, null);
    }

    // Stores or removes the camera output URI in the arguments bundle.
    private void setTakePhotoUri(Uri uri) {
        Bundle bundle = getArguments();
        if (uri == null) {
            bundle.remove(KEY_TAKE_PHOTO_URI);
        } else {
            bundle.putString(KEY_TAKE_PHOTO_URI, uri.toString());
        }
    }

    private String getPhotoUri() {
        return getArguments().getString(KEY_TAKE_PHOTO_URI);
    }

    // Creates an empty temporary .jpg in the public pictures directory, named from the current
    // date and epoch seconds plus the random part File.createTempFile adds, and hands its URI to
    // the camera. Failures to create the file or find a camera show a toast; any other exception
    // is only logged.
    private void startTakePhoto() {
        File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            long timestamp = System.currentTimeMillis();
            Uri imageUri = Uri.fromFile(File.createTempFile(String.format(Locale.US,"IMG_%tF_%ts", timestamp, timestamp), ".jpg", storageDirectory));
            setTakePhotoUri(imageUri);
            takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePhoto, REQUEST_CODE_TAKE_PHOTO);
        } catch (IOException e) {
            Log.w(TAG, "Unable to take photo", e);
            showToast(R.string.create_media_unable_to_take_photo_msg);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Unable to take photo", e);
            showToast(R.string.create_media_unable_to_take_photo_msg);
        } catch (Exception e) {
            Log.w(TAG, "Unable to take photo", e);
        }
    }

    // Prepares the photo stored in the arguments as a PHOTO upload of the base document type.
    private void handleTakePhotoResult() {
        prepareUpload(new PreUploadDocumentData(getPhotoUri(),
                        DocumentMediaType.PHOTO,
                        BaseTypeId.CMIS_DOCUMENT.value()),
                      null);
    }

    // The camera app picks the output location; onActivityResult receives it in the intent data.
    private void startRecordVideo() {
        try {
            Intent takeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(takeVideo, REQUEST_CODE_RECORD_VIDEO);

        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Unable to record video", e);
            showToast(R.string.create_media_unable_to_record_video_msg);
        }
    }

    private void handleRecordVideoResult(String videoUrl) {
        prepareUpload(new PreUploadDocumentData(videoUrl,
                        DocumentMediaType.VIDEO,
                        BaseTypeId.CMIS_DOCUMENT.value()),
                      null);
    }

    // The send list came through the chooser bundle. The server send checks the account's email
    // availability like print does, while sending through another app uses only the first item's
    // local content.
    @Override
    public void onSendTypeChosen(ChooseSendTypeFragment.SendType sendType, Bundle data) {
        String user = (new AccountDao(getActivity())).get(accountId).username;
        ArrayList<SendDocumentItem> sendDocumentItems = (ArrayList<SendDocumentItem>) data.getSerializable(KEY_SEND_ITEMS);

        switch (sendType) {
            case DOCUSHARE:
                Trackers.sendEventDocuments(getActivity(), R.string.ga_action_docushare_email);
                DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability dsEmailState = DocuShareApp.dSPrintSendAvailabilityMap.get(accountId).getEmailState();
                if(dsEmailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED || dsEmailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED){
                    DSEmailDialogFragment.createAndShow(getChildFragmentManager(), sendDocumentItems, user);
                }
                else {
                    SimpleErrorDialogFragment.show(this, -1, R.string.email_error_dialog_title,
                            API2ErrorType.EMAIL_ERROR_404);
                }
                break;
            case OTHER:
                SendDocumentItem sendDocumentItem = sendDocumentItems.get(0);
                Intents.createSendChooser(getActivity(), DocumentProvider.getUri(sendDocumentItem.localContentPath), sendDocumentItem.mimeType, toastShort);
                break;
        }
    }

    // Starts the email task with the dialog's data; the result arrives in onDSEmailTaskFinished.
    @Override
    public void onDSEmailDialogOk(DSEmailTaskData data) {
        DSEmailTaskFragment fr = DSEmailTaskFragment.create(data, accountId);
        TaskFragments.addFragment(getFragmentManager(), this,fr);
    }

    private DSEmailTaskFragment findDSEmailFragment() {
        return (DSEmailTaskFragment)TaskFragments.findByTag(this.getFragmentManager(), DSEmailTaskFragment.TAG);
    }

    // Removes the finished email task; success shows a toast and closes the multi-select bar,
    // failure shows the converted error.
    @Override
    public void onDSEmailTaskFinished(Result<DSEmailTaskData> result) {
        TaskFragments.removeFragment(this.getFragmentManager(), findDSEmailFragment());
        if(result.success){
            toastShort.setText(R.string.email_success);
            toastShort.show();
            finishActionMode();
        }
        else {
            SimpleErrorDialogFragment.show(this, -1, R.string.email_error_dialog_title,
                    ErrorHelper.convertAPI2Error(result.error,true).errorType);
        }
    }

    // Also clears the field directly, so repeated calls after the bar closed do nothing.
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private DSPrintTaskFragment findDSPrintFragment() {
        return (DSPrintTaskFragment)TaskFragments.findByTag(this.getFragmentManager(), DSPrintTaskFragment.TAG);
    }


    // Same pattern as email, with a long toast on success.
    @Override
    public void onDSPrintTaskFinished(Result<DSPrintTaskData> result) {
        TaskFragments.removeFragment(this.getFragmentManager(), findDSPrintFragment());
        if(result.success){
            toastLong.setText(R.string.print_success);
            toastLong.show();
            finishActionMode();
        }
        else {
            SimpleErrorDialogFragment.show(this, -1, R.string.print_error_dialog_title,
                    ErrorHelper.convertAPI2Error(result.error,false).errorType);
        }
    }

    // Builds the result message, closes the multi-select bar and refreshes the folder so the
    // message shows after the reload. A single delete also leaves preview through onBackPressed.
    @Override
    public void onDeleteTaskFinished(Result<DeleteTaskData> result) {
        TaskFragments.removeFragment(getFragmentManager(), findDeleteTaskFragment());
        if (result.success) {
            DeleteTaskData responseData = result.data;
            String message = null;
            boolean needToRefrashFoldeData = true;
            if (responseData.isSigleFileDeleteResult()) {
                if (responseData.notDeletedIds.isEmpty()) {
                    message = getString(R.string.delete_success);
                } else {
                    message = getString(R.string.delete_fail);
                }
                if (viewMode == ViewMode.PREVIEW) {
                    onBackPressed();
                }
            } else {
                // For batches, any failed id overrides the count message. For example 3 deleted
                // and 1 failed shows the cannot-be-deleted message; 0 deleted skips the refresh
                // and shows the message at once.
                Resources res = getResources();
                int deletedIdsCount = responseData.deletedIds.size();
                if (deletedIdsCount > 0) {
                    message = res.getQuantityString(R.plurals.items_count, deletedIdsCount, deletedIdsCount) + " "
                              + getString(R.string.deleted) + ".";
                }
                if (responseData.notDeletedIds.size() > 0) {
                    message = getString(R.string.can_not_be_deleted);
                }
                if (deletedIdsCount == 0) {
                    needToRefrashFoldeData = false;
                }
            }
            finishActionMode();
            if (needToRefrashFoldeData) {
                toastMessageAfterDeleteRefreshFolder = message;
                refreshFolder();
            } else {
                showToast(message);
            }
        } else {
            if (result.error instanceof DocuShareException) {
                SimpleErrorDialogFragment.show(this, -1, R.string.delete, ((DocuShareException)result.error).errorType);
            } else {
                throw new RuntimeException("onDeleteTaskFinished: unexpected error " + result.error); // should never happen
            }
        }
    }

    private DeleteTaskFragment findDeleteTaskFragment() {
        return (DeleteTaskFragment)TaskFragments.findByTag(getFragmentManager(), DeleteTaskFragment.TAG);
    }

    // Confirmed ids from the delete dialog are passed to a delete task; its result arrives in
    // onDeleteTaskFinished.
    @Override
    public void onDelete(String... objectIds) {
        DeleteTaskFragment deleteFragment = DeleteTaskFragment.create(objectIds);
        TaskFragments.addFragment(getFragmentManager(), this, deleteFragment);
    }

    @Override
    public void onSimpleErrorDialogDismissed(int flowId, Bundle data) {
        Log.d(TAG, "onSimpleErrorDialogDismissed: flowId = " + flowId + ", data = " + data);
    }

    // BACK abandons a failed new version upload, deleting its record and its temporary file under
    // the app's upload_new_version directory. RETRY resets progress, stores the upload again and
    // reshows the upload fragment.
    @Override
    public void onRetryBackErrorDialogDismissed(RetryBackErrorDialogFragment.UserChoice userChoice, int flowId, Bundle data) {
        switch (userChoice) {
            case BACK:
                if (flowId == FLOW_ID_UPLOAD_NEW_VERSION) {
                    NewVersionUpload upload = (NewVersionUpload)data.getSerializable(KEY_UPLOAD_NEW_VERSION);
                    newVersionUploadDao.del(upload);
                    File tmpUploadDir = new File(getActivity().getFilesDir(), "upload_new_version");
                    if (tmpUploadDir.exists()) {
                        File tmpUploadFile = new File(tmpUploadDir, upload.getUploadFileName());
                        if (tmpUploadFile.exists()) {
                            tmpUploadFile.delete();
                        }
                    }
                }
                break;

            case RETRY:
                if (flowId == FLOW_ID_UPLOAD_NEW_VERSION) {
                    NewVersionUpload upload = (NewVersionUpload)data.getSerializable(KEY_UPLOAD_NEW_VERSION);
                    upload.resetProgressState();
                    newVersionUploadDao.put(upload);
                    UploadNewVersionFragment.createAndShow(getChildFragmentManager(), upload);
                }
                break;

            default:
                throw new RuntimeException("unexpected userChoice " + userChoice + ", flowId = " + flowId);
        }
    }

    // Removes the finished task; on failure shows an error, otherwise lists the new uploads when a
    // folder is loaded and hands them to the upload service.
    @Override
    public void onMultipleUpload(Result<ArrayList<NewDocumentUpload>> result) {
        TaskFragments.removeFragment(this.getFragmentManager(), findMultipleUploadTaskFragment());
        // A failure to start multiple uploads is shown in an error dialog.
        if (!result.success) {
            Log.e(TAG, "onMultipleUpload:" + result.error.getMessage(), result.error);
            SimpleErrorDialogFragment.show(this, -1, R.string.failed_to_upload,
                    ErrorHelper.convertSimpleSessionActionError(result.error).errorType);
            return;
        }
        if (folderTaskData != null) {
            listAdapter.add(Collections2.transform(result.data, new Function<NewDocumentUpload, ItemModel>() {
                @Override
                public ItemModel apply(NewDocumentUpload newDocumentUpload) {
                    return new ItemModel(newDocumentUpload);
                }
            }));
        }
        UploadService.start(this.getActivity(), result.data);
    }

    private MultipleUploadTaskFragment findMultipleUploadTaskFragment() {
        return (MultipleUploadTaskFragment)TaskFragments.findByTag(this.getFragmentManager(), MultipleUploadTaskFragment.TAG);
    }

    // Shared by both buttons: pressing hide sets the hidden flag, pressing unhide clears it, then
    // list visibility and menu are recomputed.
    private final View.OnClickListener hideUnhideAbsListBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            absListHidden = hideAbsListBtn == v; // if hide pressed set hidden to true, if unhide set to false
            handleAbsListVisibility();
            getActivity().invalidateOptionsMenu();
        }
    };

}
