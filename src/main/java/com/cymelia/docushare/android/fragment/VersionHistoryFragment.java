/*
 * Shows the version history of one document: a list of its versions and, after a tap, a preview of
 * the chosen version with download, open-in, send and print actions. A StateList chains three
 * states (login, version history, document content), and each onReady stores its result, refreshes
 * the views and calls state.compute() again. switchViewModeTo and updatePreviewContent rebuild the
 * list and preview whenever viewMode or documentTaskData changes, and handleAbsListVisibility then
 * decides whether the list shows beside the preview. Send and print go through dialog and task
 * fragments, whose results return through the listener interfaces this class implements.
 */
package com.cymelia.docushare.android.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.DSEmailDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.ShowVersionInfoDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseSendTypeFragment;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.state.DocumentDataState;
import com.cymelia.docushare.android.fragment.state.LoginDataState;
import com.cymelia.docushare.android.fragment.state.VersionHistoryState;
import com.cymelia.docushare.android.fragment.state.base.StateList;
import com.cymelia.docushare.android.fragment.task.DSEmailTaskFragment;
import com.cymelia.docushare.android.fragment.task.DSPrintTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.fragment.view.DocumentPreview;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.fragment.view.adapter.VersionHistoryAdapter;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Intents;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.helpers.WebViews;
import com.cymelia.docushare.android.helpers.network.API2WebViewClient;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.provider.DocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.data.VersionHistoryTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.model.SendDocumentItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.enums.Action;

public class VersionHistoryFragment extends BaseFragment
implements
ChooseSendTypeFragment.ChooseSendTypeListener,
DSEmailDialogFragment.DSEmailDialogListener,
DSEmailTaskFragment.DSEmailTaskFragmentListener,
SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener,
DSPrintTaskFragment.DSPrintTaskFragmentListener
{
private static final boolean DEBUG_VERSION_PROPERTIES = false;
/**
 * Crumb id for the version-history entry appended to the navigation bar; clicks on it are ignored.
 */
private static final String VERSION_HISTORY_TAG = "version_history";
public static final String TAG = VersionHistoryFragment.class.getSimpleName();
private static final String
EXTRA_ABS_LIST_HIDDEN = TAG + ".abs_list_hidden",
EXTRA_VIEW_MODE = TAG + "view_mode",
KEY_SEND_ITEMS = TAG + ".send_items",
FIRST_VISIBLE_POSITION = TAG + ".first_visible_position",
LIST_OFFSET = TAG + ".list_offset";
/**
 * A crumb whose tag is null counts as the accounts crumb, because Objects.equal(null, null) is
 * true.
 */
private static final String NAVIGATION_BAR_TAG_ACCOUNTS = null;
private AbsListView absListView;
private ViewGroup absListContainer, previewContainer, webViewPreviewContainer, defaultPreviewContainer;
private ImageButton hideAbsListBtn, unhideAbsListBtn;
/**
 * LIST shows only the versions; PREVIEW also shows the selected version's content.
 */
private ViewMode viewMode;
private FolderNavigationBar folderNavigationBar;
/**
 * Set by the hide/unhide buttons; it only takes effect on large layouts in preview mode and is
 * forced back to false in list mode.
 */
private boolean absListHidden;
/**
 * Holds the login, version-history and document states in this order.
 */
private StateList state;
private VersionHistoryTaskData versionHistoryTaskData;
private DocumentTaskData documentTaskData;
private VersionHistoryAdapter listAdapter;
private DownloadDao downloadsDao;
private String accountId;
/**
 * Scroll position of the list (adapter index of the first visible row plus that row's pixel top),
 * so the list can be restored after being rebuilt.
 */
private int firstVisiblePosition;
private int offset;

/**
 * Builds the argument bundle from the login state and the version-history state, so onCreate and
 * the states can read the account and document from getArguments().
 */
public static VersionHistoryFragment create(String accountId, String documentId, ArrayList<String> sourceFoldersFromRoot){
  Bundle args = new Bundle();
  args = LoginDataState.put(args,accountId);
  args = VersionHistoryState.put(args,documentId,sourceFoldersFromRoot);
  return Fragments.setArguments(new VersionHistoryFragment(),args);
}

@Override
public void onCreate(Bundle savedInstanceState) {
  Log.d(TAG,"onCreate");
  super.onCreate(savedInstanceState);
  accountId = getArguments().getString("account_id");
  firstVisiblePosition = getArguments().getInt(FIRST_VISIBLE_POSITION);
  offset = getArguments().getInt(LIST_OFFSET);
  downloadsDao = new DownloadDao(getActivity());
  // The instance is retained, so the fields, adapter and states survive a configuration change and
  // onCreateView only rebuilds the views.
  setRetainInstance(true);
  setHasOptionsMenu(true);
  // The anonymous subclasses tie each state's result to this fragment's fields and views.
  state = new StateList(
      new LoginDataState(this){
        @Override
        public void onReady(LoginTaskData result) {
          state.compute();
        }
        @Override
        protected boolean onBack() {
          // When the login state does not handle back itself, the user is taken back to the
          // account list; either way the event counts as handled.
          if (!super.onBack()) {
            backToAccounts();
          }
          return true;
        }
      },
      new VersionHistoryState(this){
        @Override
        public void onReady(VersionHistoryTaskData result) {
          // The appended crumb lets the navigation bar end with a version-history entry whose tag
          // is VERSION_HISTORY_TAG.
          versionHistoryTaskData = result;
          FolderNavigationBar.NavBarFolderInfo lastDataSourceFolderInfo =
              new FolderNavigationBar.NavBarFolderInfo(getResources().getString(R.string.version_history),
                  VERSION_HISTORY_TAG);
          versionHistoryTaskData.parents.add(lastDataSourceFolderInfo);
          Log.d(VersionHistoryFragment.TAG,"VersionHistoryState.onReady: versionHistoryTaskData = " + versionHistoryTaskData);
          listAdapter.reload(result.versions);
          updateNavigationBar();
          updatePreviewContent();
          state.compute();
        }
        @Override
        protected boolean onBack() {
          // The web view is cleared before the fragment's default back handling runs, so a loaded
          // preview is not left running.
          if (viewMode == ViewMode.PREVIEW) {
            disableWebView();
          }
          return VersionHistoryFragment.super.onBackPressed();
        }

      },
      new DocumentDataState(this){
        @Override
        public void onReady(DocumentTaskData result) {
          // The result replaces any earlier document data, and the preview is redrawn from it.
          documentTaskData = result;
          Log.d(VersionHistoryFragment.TAG,"DocumentDataState.onReady: documentTaskData = " + documentTaskData);
          updatePreviewContent();
          state.compute();
        }
        @Override
        protected void onError(Throwable e) {
          Log.e(VersionHistoryFragment.TAG,"DocumentDataState.onError: " + e);
          // On failure the preview falls back to the default panel before the base error handling
          // runs.
          documentTaskData = null;
          updatePreviewContent();
          super.onError(e);
        }
        @Override
        protected void onOk() {
          Log.d(VersionHistoryFragment.TAG,"DocumentDataState.onOk");
          // Acknowledging the state clears the document data so the preview shows the default
          // panel again.
          documentTaskData = null;
          updatePreviewContent();
        }
      }
      );
  Bundle b = getArguments();
  // Falls back to LIST when no view mode was saved, as on first creation.
  viewMode = MoreObjects.firstNonNull((ViewMode)b.getSerializable(EXTRA_VIEW_MODE),ViewMode.LIST);
  absListHidden = b.getBoolean(EXTRA_ABS_LIST_HIDDEN);
  state.onCreate(b);
  /* create fragment dependencies - start */
  listAdapter = new VersionHistoryAdapter(getActivity(),new ArrayList<Document>(),showVersionInfoCallback);
  folderNavigationBar = new FolderNavigationBar(this, new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String clickedTag = (String)v.getTag();
      // Any navigation click while previewing disables the web view first, so its content stops
      // before the fragment leaves.
      if (Objects.equal(NAVIGATION_BAR_TAG_ACCOUNTS,clickedTag)) {
        if (viewMode == ViewMode.PREVIEW) {
          disableWebView();
        }
        backToAccounts();
      } else if (getArguments().getString(VersionHistoryState.KEY_DOCUMENT_ID).equals(clickedTag) || VERSION_HISTORY_TAG.equals(clickedTag)){
        //current document or version history clicked.. do nothing
      } else {
        if (viewMode == ViewMode.PREVIEW) {
          disableWebView();
        }
        // parents is only filled once the version history is ready, so this branch expects
        // versionHistoryTaskData to be set.
        List<FolderNavigationBar.NavBarFolderInfo> parents = versionHistoryTaskData.parents;
        // The last crumbs are always the document and the version-history entry appended in
        // onReady, so size()-3 is the folder just before them. Clicking that one only pops back;
        // any other crumb also asks the FilesFragment, added again by the pop, to load that folder.
        // This needs at least three entries in parents.
        FragmentManager fragmentManager = getFragmentManager();
        // The fragment manager is read before popping, because this fragment may be detached after
        // the back press.
        VersionHistoryFragment.super.onBackPressed();
        if(!clickedTag.equals(parents.get(parents.size()-3).id)){
        /* call files fragment to render files related to a last source folder, which is not stored in navigation bar's backstack 
         * but still in main fragment's backstack, so look for the first files fragment in main fragment's fragment manager*/
          for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof FilesFragment) {
              ((FilesFragment) fragment).readFolderFromOutside(clickedTag);
              break;
            }
          }
        }
      }
    }
  });
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  Log.d(TAG,"onCreateView");
  // Reuses the files layout, so the list container, preview container and hide/unhide buttons all
  // come from it.
  View v = inflater.inflate(R.layout.fragment_files, container, false);
  absListContainer = ((ViewGroup)v.findViewById(R.id.abs_list_container));
  previewContainer = ((ViewGroup)v.findViewById(R.id.preview_container));
  defaultPreviewContainer = ((ViewGroup)previewContainer.findViewById(R.id.default_preview));
  webViewPreviewContainer = ((ViewGroup)previewContainer.findViewById(R.id.web_view_preview));
  hideAbsListBtn = (ImageButton)previewContainer.findViewById(R.id.hide_abs_list_btn);
  unhideAbsListBtn = (ImageButton)previewContainer.findViewById(R.id.unhide_abs_list_btn);
  hideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);
  unhideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);
  // Rebuilding the list here attaches the retained adapter to the new views and restores preview
  // mode after a rotation.
  switchViewModeTo(viewMode);
  updatePreviewContent();
  state.compute();
  return v;
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
  super.onViewCreated(view, savedInstanceState);
  folderNavigationBar.onViewCreated();
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
  super.onActivityCreated(savedInstanceState);
  folderNavigationBar.onViewCreated();
}

@Override
public void onResume() {
  Log.d(TAG,"onResume");
  super.onResume();
  // Refreshes the crumbs, since the bar may have been changed by other screens while paused.
  updateNavigationBar();
  state.onResume();
  // Task fragments for email and print may outlive this fragment's view, so their listener is
  // pointed back here on each resume.
  TaskFragments.setListener(this, findDSEmailFragment());
  TaskFragments.setListener(this, findDSPrintFragment());
}

@Override
public void onPause() {
  Log.d(TAG,"onPause");
  super.onPause();
  state.onPause();
  folderNavigationBar.applyNormalMode();
}

@Override
public Bundle persistState() {
  // These keys match the ones onCreate reads from getArguments(), and the StateList adds its own
  // data last.
  Bundle b = super.persistState();
  b.putBoolean(EXTRA_ABS_LIST_HIDDEN,absListHidden);
  b.putSerializable(EXTRA_VIEW_MODE,viewMode);
  b.putInt(FIRST_VISIBLE_POSITION,firstVisiblePosition);
  b.putInt(LIST_OFFSET,offset);
  return state.onSaveInstanceState(b);
}

@Override
public boolean onBackPressed() {
  final boolean ok;
  // In preview, back only returns to the list and clears the document request; it is consumed and
  // does not leave the fragment.
  if (viewMode == ViewMode.PREVIEW) {
    disableWebView();
    switchViewModeTo(ViewMode.LIST);
    // Swaps the document state to a bundle with an empty id and both flags false, so no earlier
    // version is loaded again.
    resetDocumentDataState();
    ok = true;
  } else {
    ok = super.onBackPressed();
  }
  return ok;
}

@Override
public void onDrawerOpened() {
  super.onDrawerOpened();
  updateNavigationBar();
}

@Override
public void onDrawerClosed() {
  super.onDrawerClosed();
  updateNavigationBar();
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  super.onCreateOptionsMenu(menu, inflater);
  inflater.inflate(R.menu.version_history, menu);
}

@Override
public void onPrepareOptionsMenu(Menu menu) {
  boolean drawerClosed = isDrawerClosed();
  boolean loggedIn = DocuShareApp.get(getActivity()).loginTaskData != null;
  boolean previewing = viewMode == ViewMode.PREVIEW;
  // Open-in, print and send need a local copy of the content, so they show only once
  // localContentPath is set.
  boolean gotData = documentTaskData != null && documentTaskData.localContentPath != null;
  boolean downloadMenuItemVisible = drawerClosed && previewing && gotData;
  boolean canDownload = false;
  if(drawerClosed && previewing && gotData){
    // Reads the server's allowed actions for this version to decide whether its content may be
    // fetched.
    Set<Action> actions = documentTaskData.document.getAllowableActions().getAllowableActions();
    canDownload = actions.contains(Action.CAN_GET_CONTENT_STREAM);
  }
  // Downloading the latest version needs only the loaded history and a login, not a preview.
  prepareMenuItem(menu,R.id.download_latest_version, drawerClosed && loggedIn && versionHistoryTaskData != null);
  prepareMenuItem(menu,R.id.download_for_offline,downloadMenuItemVisible);
  prepareMenuItem(menu,R.id.open_in, downloadMenuItemVisible);
  prepareMenuItem(menu,R.id.print, downloadMenuItemVisible);
  prepareMenuItem(menu,R.id.send,downloadMenuItemVisible);
  // The last call for download_for_offline passes canDownload, which is true only when the three
  // conditions above hold and the allowed actions include CAN_GET_CONTENT_STREAM.
  prepareMenuItem(menu,R.id.download_for_offline,canDownload);
  super.onPrepareOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
  switch (item.getItemId()) {
    case R.id.send:
      // Packs the single previewed version into a list under KEY_SEND_ITEMS; the chooser hands
      // this bundle back to onSendTypeChosen.
      Document document = documentTaskData.document;
      SendDocumentItem sendItem =
      new SendDocumentItem(document.getId(),
          document.getName(),
          document.getContentStreamFileName(),
          documentTaskData.localContentPath,
          documentTaskData.mimeType);
      Bundle data = new Bundle();
      data.putSerializable(KEY_SEND_ITEMS,
          Lists.newArrayList(sendItem));
      ChooseSendTypeFragment.show(getFragmentManager(), R.string.email_send, data);
      break; 
    case R.id.download_for_offline:
      Trackers.sendEventDocuments(getActivity(),
          R.string.ga_action_download_for_offline);
      DownloadService.downloadForOffline(getActivity(),downloadsDao,documentTaskData.document,accountId);
      break;
    case R.id.open_in:
      Intents.createOpenInChooser(getActivity(),
          DocumentProvider.getUri(documentTaskData.localContentPath),
          documentTaskData.mimeType,
          toastShort);
      break;
    case R.id.print:
      Trackers.sendEventDocuments(getActivity(), R.string.ga_action_docushare_print);
      // The account's print availability is looked up per account; ENABLED or UNCHECKED start a
      // print task, any other value shows a 404-type print error.
      DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability printState = DocuShareApp.dSPrintSendAvailabilityMap.get(accountId).getPrintState();
      if(printState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED || printState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {
        document = documentTaskData.document;
        DSPrintTaskData printData = new DSPrintTaskData(Lists.newArrayList(document.getId()));
        TaskFragments.addFragment(getFragmentManager(), this, DSPrintTaskFragment.create(printData, accountId));
      }else{
        SimpleErrorDialogFragment.show(this,-1,R.string.print_error_dialog_title,API2ErrorType.PRINT_ERROR_404);
      }
      break;
    case R.id.download_latest_version:
      Trackers.sendEventDocuments(getActivity(),
          R.string.ga_action_download_latest_version);
      // The first entry of the versions list is the one downloaded for this menu item.
      DownloadService.downloadForOffline(getActivity(),
          downloadsDao,
          versionHistoryTaskData.versions.get(0),
          accountId);
      break;
  }
  return super.onOptionsItemSelected(item);
}

@Override
protected void onDateFormatSettingChanged() {
  listAdapter.notifyDataSetChanged();
}

private void resetDocumentDataState() {
  // The trailing false and true flags differ from the item-click request, which passes true as its
  // last flag.
  state.change(DocumentDataState.put(new Bundle(),accountId,"",false,false));
}

private void updateNavigationBar() {
  // Before the history loads, the bar is given an empty list.
  folderNavigationBar.apply(versionHistoryTaskData == null? ImmutableList.of() : versionHistoryTaskData.parents);
}

private View.OnClickListener hideUnhideAbsListBtnListener = new View.OnClickListener() {
  @Override
  public void onClick(View v) {
    // The same listener serves both buttons: a click on the hide button sets the flag true, a
    // click on the unhide button sets it false.
    absListHidden = hideAbsListBtn == v;
    handleAbsListVisibility();
    getActivity().invalidateOptionsMenu();
  }
};

private void disableWebView() {
  WebViews.disableWebView(webViewPreviewContainer);
}

/**
 * Replaces the list view on every call with a freshly inflated one, then sets up click handling
 * and the preview area for the new mode.
 */
@SuppressLint("InflateParams") // absListView parent is null on purpose
private void switchViewModeTo(ViewMode viewMode) {
  // Leaving PREVIEW clears the highlighted version so the list shows no selection.
  if(viewMode != this.viewMode){
    if (this.viewMode == ViewMode.PREVIEW) {
      listAdapter.setSelected(null);
    }
  }
  this.viewMode = viewMode;
  // The old list view loses its adapter and listener, so only the new view is bound to
  // listAdapter.
  absListContainer.removeAllViews();
  if (absListView != null) {
    absListView.setAdapter(null);
    absListView.setOnItemClickListener(null);
  }
  absListView = (AbsListView)getActivity().getLayoutInflater().inflate(R.layout.version_history_list, null);
  absListView.setAdapter(listAdapter);
  absListContainer.addView(absListView);
  absListContainer.setVisibility(View.VISIBLE);
  // In preview the saved scroll position is reapplied, since the new list view starts at the top.
  if(this.viewMode == ViewMode.PREVIEW){
    /* restore the remembered list scroll position */
    ((ListView)absListView).setSelectionFromTop(firstVisiblePosition, offset);
  }
  absListView.setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          /* Remember list scroll position */
          firstVisiblePosition = absListView.getFirstVisiblePosition();
          // offset is the pixel top of the first visible row, 0 when the list has no children;
          // with row 5 partly scrolled off by 20 px, a later setSelectionFromTop(5, -20) restores
          // the same view.
          View listViewChild = absListView.getChildAt(0);
          offset = (listViewChild == null) ? 0 : listViewChild.getTop();
          Document version = listAdapter.getItem(position);
          // A new load is requested only when nothing is loaded, the last load was canceled, or
          // another version was tapped; tapping the version already shown does nothing.
          if(documentTaskData == null || documentTaskData.contentLoadingCanceled || !documentTaskData.cmisDocumentId.equals(version.getId())){
            // Clearing the data first makes the preview show the default panel with the tapped
            // version's name while it loads.
            documentTaskData = null;
            listAdapter.setSelected(version);
            if (viewMode != ViewMode.PREVIEW) {
              switchViewModeTo(ViewMode.PREVIEW);
            } else {
              updatePreviewContent();
            }
            Log.d(TAG,"onItemClick: requesting new DocumentTask..");
            // Requests the tapped version's content through the document state, whose onReady
            // later fills documentTaskData.
            state.change(DocumentDataState.put(new Bundle(),
                accountId,
                version.getId(),
                false,
                true));
          }
        }
      });
  // The preview panel is only present in PREVIEW mode.
  previewContainer.setVisibility(viewMode == ViewMode.PREVIEW ? View.VISIBLE : View.GONE);
  updatePreviewContent();
}

/**
 * Redraws the preview from documentTaskData: the web view when a preview file exists, otherwise
 * the default panel.
 */
private void updatePreviewContent(){
  if(viewMode == ViewMode.PREVIEW){
    if (documentTaskData != null) {
      // The loaded document is highlighted and the list is scrolled back to where the tap
      // happened.
      listAdapter.setSelected(documentTaskData.document);
      ((ListView)absListView).setSelectionFromTop(firstVisiblePosition,
          offset);
      TextView title = (TextView)previewContainer.findViewById(R.id.text);
      title.setText(documentTaskData.document.getName());
      getActivity().invalidateOptionsMenu();
      // A canceled load or a missing preview file leads to the default panel with the open-in
      // button.
      if (documentTaskData.contentLoadingCanceled || documentTaskData.previewData == null || documentTaskData.previewData.filePath == null) {
        webViewPreviewContainer.setVisibility(View.GONE);
        showDefaultPreview();
      } else {
        defaultPreviewContainer.setVisibility(View.GONE);
        WebView webView = (WebView)webViewPreviewContainer.findViewById(R.id.web_view);
        webViewPreviewContainer.setVisibility(View.VISIBLE);
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setDisplayZoomControls(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setAllowFileAccess(true);
        // Images get a wide viewport in overview mode, so the whole picture fits the screen; other
        // types keep the normal viewport.
        if (MimeTypeHelper.isSupportedImage(documentTaskData.mimeType)) {
          webViewSettings.setUseWideViewPort(true);
          webViewSettings.setLoadWithOverviewMode(true);
        } else {
          webViewSettings.setUseWideViewPort(false);
          webViewSettings.setLoadWithOverviewMode(false);
        }
        // An HTML rendition gets a client built from the account and preview data; other content
        // loads with no client.
        if (documentTaskData.previewData.htmlRendition != null) {
          Account account = new AccountDao(getActivity()).get(accountId);
          WebViewClient webViewClient = new API2WebViewClient(account,documentTaskData.previewData);
          webView.setWebViewClient(webViewClient);
        } else {
          webView.setWebViewClient(null);
        }
        File previewFile = new File(documentTaskData.previewData.filePath);
        WebViews.clearWebViewAndMakeVisible(webView);
        webView.loadUrl(Uri.fromFile(previewFile).toString());
      }
    } else {
      // With no document data the web view is cleared and the default panel shows the selected
      // version, if any.
      getActivity().invalidateOptionsMenu();
      disableWebView();
      showDefaultPreview();
    }
  }
  // Runs in both modes, so the list's visibility always matches the current mode and data.
  handleAbsListVisibility();
  //update document details menu icon status
  getActivity().invalidateOptionsMenu();
}

/**
 * On large layouts in preview, the list shows only in landscape when not hidden; on smaller
 * layouts it shows only in list mode. For example a large portrait preview hides the list whatever
 * absListHidden holds.
 */
private void handleAbsListVisibility() {
  boolean absViewVisible = false;
  if (DocumentPreview.isLayoutAtLeastLarge(this)) {
    if(viewMode == ViewMode.PREVIEW){
      boolean isLandscape = DocumentPreview.isOrientationLandscape(this);
      if(isLandscape && documentTaskData!=null){
        hideAbsListBtn.setVisibility(absListHidden ? View.GONE : View.VISIBLE);
        unhideAbsListBtn.setVisibility(absListHidden ? View.VISIBLE : View.GONE);
      } else {
        hideAbsListBtn.setVisibility(View.GONE);
        unhideAbsListBtn.setVisibility(View.GONE);
      }
      /* hide both buttons if default preview is visible */
      if(defaultPreviewContainer.getVisibility() == View.VISIBLE){
        hideAbsListBtn.setVisibility(View.GONE);
        unhideAbsListBtn.setVisibility(View.GONE);
      }
      // The hide/unhide buttons above appear only in landscape with document data, and never over
      // the default panel.
      absViewVisible = !absListHidden && isLandscape;
    } else { // force show abs view in list mode
      // List mode resets the hidden flag, so the next preview starts with the list shown.
      absListHidden = false;
      absViewVisible = true;
    }
  } else if (viewMode != ViewMode.PREVIEW) {
    // On smaller layouts the preview replaces the list instead of sitting beside it.
    absViewVisible = true;
  }
  FindView.visibility(absListContainer, absViewVisible);
}

/**
 * Without data it shows the selected version's name and hides open-in, or hides the panel if
 * nothing is selected; with data it shows the loaded document's name and offers open-in unless
 * loading was canceled.
 */
private void showDefaultPreview() {
  if (documentTaskData == null) {
    Document selectedVersion = listAdapter.getSelectedVersion();
    if (selectedVersion != null) {
      defaultPreviewContainer.setVisibility(View.VISIBLE);
      Button openInBtn = (Button)defaultPreviewContainer.findViewById(R.id.open_in_button);
      openInBtn.setVisibility(View.GONE);
      TextView nameView = (TextView)defaultPreviewContainer.findViewById(R.id.document_name);
      nameView.setText(selectedVersion.getName());
    } else {
      defaultPreviewContainer.setVisibility(View.GONE);
    }
  } else {
    defaultPreviewContainer.setVisibility(View.VISIBLE);
    Button openInBtn = (Button)defaultPreviewContainer.findViewById(R.id.open_in_button);
    if(documentTaskData.contentLoadingCanceled){
      openInBtn.setVisibility(View.GONE);
    } else {
      openInBtn.setVisibility(View.VISIBLE);
      // Path and MIME type are copied at this point, so the button opens the content loaded when
      // the panel was drawn.
      final String filePath = documentTaskData.localContentPath;
      final String mimeType = documentTaskData.mimeType;
      openInBtn.setOnClickListener(new ClickListener() {
        @Override
        protected void click(View v) {
          Intents.createOpenInChooser(VersionHistoryFragment.this.getActivity(),
              DocumentProvider.getUri(filePath),
              mimeType,
              toastShort);
        }
      });
    }
    TextView nameView = (TextView)defaultPreviewContainer.findViewById(R.id.document_name);
    nameView.setText(documentTaskData.document.getName());
  }
}

/**
 * Called by the adapter for a row's info action; the dialog goes in the child fragment manager so
 * it belongs to this fragment.
 */
private final VersionHistoryAdapter.ShowVersionInfoCallback showVersionInfoCallback = new VersionHistoryAdapter.ShowVersionInfoCallback() {
  @Override
  public void showInfo(Document version) {
    Trackers.sendEventDocuments(getActivity(), R.string.ga_action_view_version_properties);
    ShowVersionInfoDialogFragment.createAndShow(getChildFragmentManager(),version);
  }
};

/**
 * Saved as a Serializable in persistState and read back in onCreate.
 */
public enum ViewMode {
  LIST,PREVIEW;
}

/*** MenuItem related implementation - begin ***/
@Override
public String getBackStackTag(){ return TAG; }


@Override
public void onSendTypeChosen(ChooseSendTypeFragment.SendType sendType, Bundle data) {
  // This is the bundle built in onOptionsItemSelected, holding one item from the previewed
  // version.
  ArrayList<SendDocumentItem> items = (ArrayList<SendDocumentItem>)data.getSerializable(KEY_SEND_ITEMS);
  switch (sendType) {
    case OTHER:
      // The system send chooser uses only the first item.
      SendDocumentItem item = items.get(0);
      Intents.createSendChooser(getActivity(),
          DocumentProvider.getUri(item.localContentPath),
          item.mimeType,
          toastShort);
      break;
    case DOCUSHARE:
      Trackers.sendEventDocuments(getActivity(), R.string.ga_action_docushare_email);
      // Email availability is checked per account like print: ENABLED or UNCHECKED open the email
      // dialog, others show a 404-type email error.
      DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability emailState = DocuShareApp.dSPrintSendAvailabilityMap.get(accountId).getEmailState();
      if(emailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED || emailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED){
        Account account = new AccountDao(getActivity()).get(accountId);
        // The dialog is given the account's username along with the items to send.
        DSEmailDialogFragment.createAndShow(getChildFragmentManager(),items,account.username);
      } else {
        SimpleErrorDialogFragment.show(this,-1,R.string.email_error_dialog_title,API2ErrorType.EMAIL_ERROR_404);
      }
      break;
  }
}

/* DSEmailDialogFragment callbacks information */
@Override
public void onDSEmailDialogOk(DSEmailTaskData dsEmailData) {
  // The email runs in a task fragment, whose result comes back through onDSEmailTaskFinished.
  TaskFragments.addFragment(getFragmentManager(), this, DSEmailTaskFragment.create(dsEmailData, accountId));
}

private DSEmailTaskFragment findDSEmailFragment() { return (DSEmailTaskFragment)TaskFragments.findByTag(getFragmentManager(),DSEmailTaskFragment.TAG); }
/* DSEmailTaskFragment callbacks information */
@Override
public void onDSEmailTaskFinished(Result<DSEmailTaskData> result) {	
  // The finished task fragment is removed before reporting, so a later lookup by tag does not find
  // it.
  TaskFragments.removeFragment(getFragmentManager(),findDSEmailFragment());
  if(result.success){
    toastShort.setText(R.string.email_success);
    toastShort.show();
  } else {
    SimpleErrorDialogFragment.show(VersionHistoryFragment.this, -1, R.string.email_error_dialog_title, ErrorHelper.convertAPI2Error(result.error, true).errorType);
  }
}

@Override
public void onSimpleErrorDialogDismissed(int flowId, Bundle data) {
  // Error dialogs here start no follow-up flow, so dismissal is only logged.
  Log.d(TAG,"onSimpleErrorDialogDismissed: flowId = " + flowId + ", data = " + data);
}

private DSPrintTaskFragment findDSPrintFragment() { return (DSPrintTaskFragment)TaskFragments.findByTag(getFragmentManager(),DSPrintTaskFragment.TAG); }
/*DSPrintTaskFragment callbacks information*/
@Override
public void onDSPrintTaskFinished(Result<DSPrintTaskData> result) {
  // As with email, the print task fragment is removed first, then success shows a toast and
  // failure an error dialog.
  TaskFragments.removeFragment(getFragmentManager(),findDSPrintFragment());
  if(result.success){
    toastShort.setText(R.string.print_success);
    toastShort.show();
  }else {
    SimpleErrorDialogFragment.show(VersionHistoryFragment.this, -1, R.string.print_error_dialog_title, ErrorHelper.convertAPI2Error(result.error, false).errorType);
  }

}
/*** MenuItem related implementation - end ***/
}
