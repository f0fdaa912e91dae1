/*
 * Shows search results for one account as a list and, when a document is tapped, switches to a
 * preview mode that renders the document in a WebView or in a fallback panel, with menu actions
 * for version history, offline download, open-in, send, print and uploading a new version. Loading
 * is driven by a StateList of login, search, document-data and upload states. Each state's onReady
 * updates this fragment's fields and views and then calls state.compute() again. The fragment is
 * retained, so the state list, adapter and loaded document survive configuration changes while
 * onCreateView rebuilds the views. Dialogs and task fragments report back through the listener
 * interfaces this class implements, and the new-version upload runs as a chain: source chooser,
 * file picker, pre-upload state, confirmation dialog, upload fragment, then a refresh state that
 * reloads the preview.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.AvailableOfflineDocumentPickActivity;
import com.cymelia.docushare.android.activity.ImportedDocumentPickActivity;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.DSEmailDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.EditObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.UploadNewVersionDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.ViewObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseFileSourceFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseSendTypeFragment;
import com.cymelia.docushare.android.fragment.dialog.error.RetryBackErrorDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.state.DocumentDataState;
import com.cymelia.docushare.android.fragment.state.LoginDataState;
import com.cymelia.docushare.android.fragment.state.PreUploadNewVersionState;
import com.cymelia.docushare.android.fragment.state.RefreshPreviewAfterNewVersionUploadedState;
import com.cymelia.docushare.android.fragment.state.SearchState;
import com.cymelia.docushare.android.fragment.state.base.StateList;
import com.cymelia.docushare.android.fragment.task.DSEmailTaskFragment;
import com.cymelia.docushare.android.fragment.task.DSPrintTaskFragment;
import com.cymelia.docushare.android.fragment.task.GetObjectPropertiesTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.fragment.view.DocumentPreview;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.adapter.SearchResultsAdapter;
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
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.dao.CancelledNewVersionUploadDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.provider.DocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.data.PreUploadNewVersionData;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.model.SendDocumentItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.enums.Action;

/**
 * Implements the callback interface of each dialog and task fragment it opens, so every result of
 * those flows comes back to one of the methods below.
 */
public class SearchResultsFragment extends BaseFragment
		implements ViewObjectPropertiesDialogFragment.ViewObjectPropertiesDialogListener,
		EditObjectPropertiesDialogFragment.EditObjectPropertiesDialogListener,
		ChooseFileSourceFragment.ChooseFileSourceListener,
		UploadNewVersionDialogFragment.UploadNewVersionDialogListener,
		UploadNewVersionFragment.UploadNewVersionListener,
		RetryBackErrorDialogFragment.RetryBackErrorDialogFragmentListener,
		ChooseSendTypeFragment.ChooseSendTypeListener,
		DSEmailDialogFragment.DSEmailDialogListener,
		DSEmailTaskFragment.DSEmailTaskFragmentListener,
		DSPrintTaskFragment.DSPrintTaskFragmentListener,
		SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener,
		GetObjectPropertiesTaskFragment.GetObjectPropertiesListener {

	/**
	 * LIST shows only the results; PREVIEW also shows the preview container, and on smaller
	 * layouts the list is then hidden entirely.
	 */
	public static enum ViewMode { LIST, PREVIEW }

	/**
	 * Layers the account id and then the search arguments into one bundle. The trailing boolean
	 * passed to SearchState.put is false here, whereas a query submitted from the action bar
	 * passes true.
	 */
	public static SearchResultsFragment create(String accountId, String currentFolderId, ArrayList<String> pathToRoot,
							String searchTerms, boolean fullText) {
		Bundle args = SearchState.put(
				LoginDataState.put(
						new Bundle(), accountId),
						currentFolderId, pathToRoot, searchTerms, fullText, false);
		return Fragments.setArguments(new SearchResultsFragment(), args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		accountId = args.getString("account_id");
		// pathToRoot is handed to the adapter, to every new search and to the version-history
		// fragment, so all of them keep the same folder context.
		pathToRoot = args.getStringArrayList(SearchState.KEY_PATH_TO_ROOT);

		// Retaining the instance keeps the fields below across rotation; only the view references
		// are replaced when onCreateView runs again.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// States are registered in this order: login, search, document data, pre-upload and
		// post-upload refresh. Each overridden onReady finishes by calling state.compute() so the
		// list can carry on with whatever comes next.
		state = new StateList(
				new LoginDataState(this) {
					@Override
					public void onReady(LoginTaskData result) {
						state.compute();
					}
					// Returns true in every case, so back is always consumed here; when the base
					// state does not handle it, the user is sent back to the account list.
					@Override
					protected boolean onBack() {
						if (!super.onBack()) {
							backToAccounts();
						}
						return true;
					}
		}, searchState = new SearchState(this) {
			// A finished search reloads the adapter, updates the footer and empty view, leaves
			// preview mode (which also resets the document state) and then refreshes the preview
			// area.
			@Override
			public void onReady(SearchResultsData result) {
				searchQueryForActionBar = result.searchTerms;
				listAdapter.reload(result.items);
				listAdapter.setHasMoreResults(result.hasMoreItems);
				updateListSubviews();
				switchBackToListMode();
				updatePreviewContent();
				state.compute();
			}
			@Override
			protected boolean onBack() {
				// When the search state does not handle back, the fragment's own back handling
				// runs, which leaves preview mode before doing anything else.
				return super.onBack() || SearchResultsFragment.this.onBackPressed();
				}
		}, new DocumentDataState(this) {
			@Override
			public void onReady(DocumentTaskData result) {
				documentTaskData = result;
				Log.d(SearchResultsFragment.TAG, "DocumentDataState.onReady: documentTaskData = " + documentTaskData);
				updatePreviewContent();
				state.compute();
			}
			// Clearing the loaded data before the base error handling means the preview drops to
			// the fallback panel instead of showing the previous document.
			@Override
			protected void onError(Throwable e) {
				Log.e(SearchResultsFragment.TAG, "DocumentDataState.onError: " + e, e);
				documentTaskData = null;
				updatePreviewContent();
				super.onError(e);
			}
			// Dropping the data also refreshes the preview so that stale content is cleared.
			@Override
			protected void onOk() {
				Log.d(SearchResultsFragment.TAG, "DocumentDataState.onOk");
				documentTaskData = null;
				updatePreviewContent();
			}
		}
		, createPreUploadNewVersionState()
		, createRefreshPreviewAfterNewVersionUploadedState());

		// Reads the keys that persistState writes; with no saved mode the fragment starts in LIST.
		viewMode = MoreObjects.firstNonNull(
				(ViewMode) args.getSerializable(EXTRA_VIEW_MODE),
				ViewMode.LIST);
		absListHidden = args.getBoolean(EXTRA_ABS_LIST_HIDDEN);

		// Runs only after every state has been built, so each of them sees the arguments.
		state.onCreate(args);

		// The adapter starts empty and is filled by the search state's onReady. Tapping a row's
		// info control starts a properties task whose result arrives in
		// onGetPropertiesTaskFinished.
		listAdapter = new SearchResultsAdapter(
				getActivity(), new ArrayList<CmisObject>(), pathToRoot,
				new SearchResultsAdapter.InfoClickListener() {
					@Override
					public void onInfoClick(CmisObject cmisObject) {
						Trackers.sendEventDocuments(getActivity(), R.string.ga_action_view_properties);
						GetObjectPropertiesTaskFragment.add(
								cmisObject.getId(),
								getFragmentManager(),
								SearchResultsFragment.this);
					}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_files, container, false);
		absListContainer = (ViewGroup) result.findViewById(R.id.abs_list_container);
		previewContainer = (ViewGroup) result.findViewById(R.id.preview_container);
		defaultPreviewContainer = (ViewGroup) previewContainer.findViewById(R.id.default_preview);
		webViewPreviewContainer = (ViewGroup) previewContainer.findViewById(R.id.web_view_preview);

		// Both buttons share one listener, which tells them apart by comparing the clicked view
		// with hideAbsListBtn.
		hideAbsListBtn = (ImageButton) previewContainer.findViewById(R.id.hide_abs_list_btn);
		unhideAbsListBtn = (ImageButton) previewContainer.findViewById(R.id.unhide_abs_list_btn);
		hideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);
		unhideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);

		// The list must be built before switchViewModeTo, because that call reaches
		// updatePreviewContent and handleAbsListVisibility, which use the list container and
		// adapter. compute() runs last so that states which are already ready can update the views
		// that now exist.
		initResultsListView();
		switchViewModeTo(viewMode);
		updatePreviewContent();
		state.compute();

		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		// The DAOs are recreated on every attach, so after a rotation they are bound to the new
		// activity.
		newVersionUploadDao = new NewVersionUploadDao(activity);
        cancelledNewVersionUploadDao = new CancelledNewVersionUploadDao(activity);
		downloadsDao = new DownloadDao(getActivity());
	}

	@Override
    public void onResume() {
        super.onResume();
        state.onResume();
		// Task fragments may outlive a paused fragment, so this fragment reattaches itself as
		// their listener on resume to receive any results still pending.
		TaskFragments.setListener(this, findGetObjectPropertiesTaskFragment());
		TaskFragments.setListener(this, findDSEmailFragment());
		TaskFragments.setListener(this, findDSPrintFragment());
    }

	@Override
	public void onPause() {
		super.onPause();
		state.onPause();
		// Only the properties task listener is detached on pause.
		TaskFragments.setListener(null, findGetObjectPropertiesTaskFragment());
	}

	@Override
	public Bundle persistState() {
		// The list-hidden flag and the view mode are added first; the state list then writes its
		// own entries into the same bundle and returns it.
		Bundle bundle = super.persistState();
		bundle.putBoolean(EXTRA_ABS_LIST_HIDDEN, absListHidden);
		bundle.putSerializable(EXTRA_VIEW_MODE, viewMode);

		return state.onSaveInstanceState(bundle);
	}

	@Override
	public boolean onBackPressed() {
		// In preview mode, back only returns to the list; the base back handling runs only when
		// the list is already showing.
		return switchBackToListMode() ? true : super.onBackPressed();
	}

	/**
	 * Returns false when already in LIST so callers can fall through. Otherwise it stops the
	 * WebView, leaves preview mode and replaces the document state so that no document stays
	 * loaded.
	 */
	private boolean switchBackToListMode() {
		if (viewMode == ViewMode.LIST) return false;
		disableWebView();
		switchViewModeTo(ViewMode.LIST);
		resetDocumentDataState();
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_results_fragment, menu);

		// The SearchView is created in code and installed as the action view of the search menu
		// item.
		SearchView searchView = new SearchView(getActivity());
		searchView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		SearchViewStyleHelper.applyDocuShareStyle(searchView);

		menu.findItem(R.id.action_search).setActionView(searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Queries shorter than two characters after trimming are ignored, for example " a
				// " becomes length 1 and nothing happens, while "ab" starts a search. The new
				// search passes a null folder id and takes the full-text setting from the app
				// preferences.
				if (query.trim().length() >= 2) {
					Log.v(TAG, "Search: " + query);
					Trackers.sendEventDocuments(getActivity(), R.string.ga_action_search);
					state.change(SearchState.put(
							new Bundle(), null, pathToRoot, query,
                            getApplicationPreferences().getUseFullTextSearch(),
							true));
				}
				// Returning true stops the SearchView from running its default submit handling.
				return true; // handled
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				return true; // handled
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Every flag starts as false, so each action stays disabled unless the checks below turn
		// it on.
		boolean canUploadNewVersion = false
				, canDelete = false
				, hasLocalContent = false
				, canViewVersionHistory = false
				, canGetContentStream = false;

		// Actions depend on a loaded document being previewed while the drawer is closed. Local
		// content is checked separately, because localContentPath can be set even when document is
		// null.
		if (isDrawerClosed() && viewMode == ViewMode.PREVIEW && documentTaskData != null) {
			if (documentTaskData.document != null) {
				Set<Action> actions = documentTaskData.document.getAllowableActions().getAllowableActions();
				canUploadNewVersion		= actions.contains(Action.CAN_CHECK_IN);
				canViewVersionHistory	= actions.contains(Action.CAN_GET_ALL_VERSIONS);
				canGetContentStream		= actions.contains(Action.CAN_GET_CONTENT_STREAM);
			}
			hasLocalContent = documentTaskData.localContentPath != null;
		}

		prepareMenuItem(menu, R.id.upload_new_version	, canUploadNewVersion);
		prepareMenuItem(menu, R.id.delete				, canDelete           );
		prepareMenuItem(menu, R.id.open_in				, hasLocalContent     );
		prepareMenuItem(menu, R.id.send					, hasLocalContent     );
		prepareMenuItem(menu, R.id.print				, hasLocalContent     );
		prepareMenuItem(menu, R.id.view_version_history	, canViewVersionHistory);
		prepareMenuItem(menu, R.id.action_search		, isDrawerClosed());
		prepareMenuItem(menu, R.id.download_for_offline, canGetContentStream);

		// prepareMenuItem receives isDrawerClosed(), so the search item follows the drawer state.
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// collapsing the search view leaves preview mode first, otherwise goes back
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true; // handled
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Returning false vetoes the collapse, so the first collapse only leaves preview
				// and keeps the search field open. A second collapse, made from the list, runs the
				// base back handling and lets the field close.
				if (switchBackToListMode()) return false;
				SearchResultsFragment.super.onBackPressed();
				return true;
			}
		});
		// The action view is expanded and refilled with the last search terms on every menu
		// preparation. Clearing focus keeps the field from taking input focus each time the menu
		// is rebuilt.
		searchItem.expandActionView();
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setQuery(searchQueryForActionBar, false);
		searchView.clearFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The menu item id doubles as the flow id, and onFileSourceChoosen compares against
			// it.
			case R.id.upload_new_version:
				ChooseFileSourceFragment.show(
						getFragmentManager(),
						R.string.upload_new_version_chooser_title,
						R.id.upload_new_version);
				return true;
			case R.id.view_version_history:
				Trackers.sendEventDocuments(getActivity(), R.string.ga_action_view_version_history);
				// documentTaskData.document is only dereferenced here after onPrepareOptionsMenu
				// has offered this item, which it does only when a document is loaded.
				String documentId = documentTaskData.document.getId();
				startFragmentInBackStack(VersionHistoryFragment.create(
						accountId, documentId, pathToRoot));
				return true;
			case R.id.open_in:
				Intents.createOpenInChooser(getActivity(),
						DocumentProvider.getUri(documentTaskData.localContentPath),
						documentTaskData.mimeType,
						toastShort);
				return true;
			case R.id.download_for_offline:
				Trackers.sendEventDocuments(getActivity(), R.string.ga_action_download_for_offline);
				DownloadService.downloadForOffline(getActivity(), downloadsDao, documentTaskData.document, accountId);
				return true;
			case R.id.print:
			{
				Trackers.sendEventDocuments(getActivity(), R.string.ga_action_docushare_print);
				// Print availability is looked up per account in an app-wide map. ENABLED and
				// UNCHECKED both go ahead with a print task for the single document; any other
				// value shows the print error dialog with flow id -1.
				DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability printState = DocuShareApp.dSPrintSendAvailabilityMap.get(accountId).getPrintState();
				if (printState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED || printState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {
					Document doc = documentTaskData.document;
					DSPrintTaskData data = new DSPrintTaskData(Lists.newArrayList(doc.getId()));
					TaskFragments.addFragment(
							getFragmentManager(),
							this,
							DSPrintTaskFragment.create(data, accountId));
				} else {
					SimpleErrorDialogFragment.show(
							this,
							-1,
							R.string.print_error_dialog_title,
							API2ErrorType.PRINT_ERROR_404);
				}
				return true;
			}
			case R.id.send:
			{
				// The current document is wrapped in a one-item list under KEY_SEND_ITEMS, and
				// onSendTypeChosen reads it back from the same bundle.
				Document doc = documentTaskData.document;
				SendDocumentItem sendItem = new SendDocumentItem(
						doc.getId(), doc.getName(),
						doc.getContentStreamFileName(),
						documentTaskData.localContentPath,
						documentTaskData.mimeType);

				Bundle data = new Bundle();
				data.putSerializable(KEY_SEND_ITEMS, Lists.newArrayList(sendItem));
				ChooseSendTypeFragment.show(
						getFragmentManager(),
						R.string.email_send,
						data);

				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDateFormatSettingChanged() {
		// Rows format their dates when bound, so they are rebound to pick up the new setting.
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Pairs with the put in onItemClick, which passes the tapped object's id with true as the last
	 * flag. Here both flags are false, and it runs whenever preview mode is left.
	 */
	private void resetDocumentDataState() {
		state.change(DocumentDataState.put(
				new Bundle(), accountId, "", false, false));
	}
	private void disableWebView() {
		WebViews.disableWebView(webViewPreviewContainer);
	}

	private static final String TAG = SearchResultsFragment.class.getSimpleName();

	/**
	 * The value 1 serves both as the activity request code for the file picker and as the
	 * retry-dialog flow id for this upload flow.
	 */
	private static final int REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION = 1;
	private static final int FLOW_ID_UPLOAD_NEW_VERSION = REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION;
	/**
	 * Keys are prefixed with TAG so they do not collide with other entries in the shared bundles.
	 */
	private static final String
			KEY_UPLOAD_NEW_VERSION = TAG + ".upload_new_version",
			KEY_SEND_ITEMS = TAG + ".send_items";
	private static final String
			EXTRA_ABS_LIST_HIDDEN = TAG + ".absListHidden",
			EXTRA_VIEW_MODE = TAG + ".viewMode";

	private CancelledNewVersionUploadDao cancelledNewVersionUploadDao;
	private NewVersionUploadDao newVersionUploadDao;
    private DownloadDao downloadsDao;
	private StateList state;
	private SearchState searchState;

	private ViewGroup absListContainer;
	private ListView resultsListView;
	private SearchResultsAdapter listAdapter;
	private View emptyView;
	private TextView moreResultsFooter;
	private String searchQueryForActionBar;

	private ViewGroup previewContainer;
	private ViewGroup defaultPreviewContainer;
	private ViewGroup webViewPreviewContainer;
	private ImageButton hideAbsListBtn;
	private ImageButton unhideAbsListBtn;
	private boolean absListHidden;

	private String accountId;

	private ArrayList<String> pathToRoot;
	private ViewMode viewMode;

	private DocumentTaskData documentTaskData;

	/**
	 * Tapping hide sets absListHidden to true and tapping unhide sets it to false, because v then
	 * differs from hideAbsListBtn. The menu is then invalidated so its items follow the new
	 * layout.
	 */
	private View.OnClickListener hideUnhideAbsListBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			absListHidden = hideAbsListBtn == v;
			handleAbsListVisibility();
			getActivity().invalidateOptionsMenu();
		}
	};

	/**
	 * The old mode is compared before it is overwritten, so the selection is cleared only on a
	 * real change away from PREVIEW. The location and snippet columns are shown only outside
	 * preview.
	 */
	private void switchViewModeTo(ViewMode viewMode) {
		if (viewMode != this.viewMode && this.viewMode == ViewMode.PREVIEW) this.listAdapter.setSelected(null);

		listAdapter.setShowLocationSnippetColumns(
				viewMode != ViewMode.PREVIEW
		);

		this.viewMode = viewMode;
		previewContainer.setVisibility(viewMode == ViewMode.PREVIEW ? View.VISIBLE : View.GONE);
		updatePreviewContent();
	}

	/**
	 * The empty view is added to the container but kept invisible. The list only starts using it
	 * once updateListSubviews sees a ready search, so "no results" cannot appear while a search is
	 * still running.
	 */
	private void initResultsListView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		resultsListView = (ListView) inflater.inflate(R.layout.search_results_list, null);
		emptyView = inflater.inflate(R.layout.search_results_empty, absListContainer, false);
		absListContainer.addView(emptyView);
		styleEmptyView(emptyView);
		emptyView.setVisibility(View.INVISIBLE);
		moreResultsFooter = (TextView) inflater.inflate(R.layout.search_results_more_results_footer, null);
		// The footer is added as non-selectable, so tapping the results count does not reach the
		// item click handler.
		resultsListView.addFooterView(moreResultsFooter, null, false);
		updateListSubviews();

		resultsListView.setAdapter(listAdapter);
		absListContainer.addView(resultsListView);
		absListContainer.setVisibility(View.VISIBLE);

		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// URL objects are opened in an external app instead of being previewed.
				CmisObject object = listAdapter.getItem(position);
				if (CmisObjects.isUrl(object)) {
					String url = (String) object.getPropertyValue("ds:url$URL");
					Intents.createOpenInChooser(
							getActivity(),
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
							toastShort);
				} else if (documentTaskData == null || documentTaskData.contentLoadingCanceled || !documentTaskData.cmisDocumentId.equals(object.getId())) {
					documentTaskData = null;
					listAdapter.setSelected(object);
					if (viewMode != ViewMode.PREVIEW)
						switchViewModeTo(ViewMode.PREVIEW);
					else
						updatePreviewContent();

					Log.d(TAG, "onItemClick: requesting new DocumentTask..");
					state.change(DocumentDataState.put(
							new Bundle(), accountId, object.getId(), false, true));
				}
			}
		});
	}

	private void updateListSubviews() {
		if (resultsListView != null && emptyView != null)
			resultsListView.setEmptyView(searchState.isReady() ? emptyView : null);
		if (moreResultsFooter != null) {
			Resources res = moreResultsFooter.getResources();
			int resultsCount = listAdapter.getCount();
			// The footer shows the adapter's current count, for example 50 for 50 rows, and is
			// visible only when the server reported more results.
			moreResultsFooter.setText(res.getString(R.string.search_showing_first_n_results, resultsCount));
			moreResultsFooter.setVisibility(listAdapter.hasMoreResults() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing to the preview in LIST mode, but the list visibility and the menu are refreshed
	 * in both modes at the end.
	 */
	private void updatePreviewContent() {
		if (viewMode == ViewMode.PREVIEW) {
			if (documentTaskData != null) {
				// Reselecting the document keeps the list highlight on the item that is actually
				// loaded.
				listAdapter.setSelected(documentTaskData.document);
				((TextView) previewContainer.findViewById(R.id.text)).setText(documentTaskData.document.getName());
				getActivity().invalidateOptionsMenu();

				// The fallback panel is used when loading was cancelled, when no preview data came
				// back, or when it carries no file path.
				if (documentTaskData.contentLoadingCanceled || documentTaskData.previewData == null || documentTaskData.previewData.filePath == null) {
					webViewPreviewContainer.setVisibility(View.GONE);
					showDefaultPreview();
				} else {
					defaultPreviewContainer.setVisibility(View.GONE);
					WebView webView = (WebView) webViewPreviewContainer.findViewById(R.id.web_view);
					webViewPreviewContainer.setVisibility(View.VISIBLE);

					WebSettings webViewSettings = webView.getSettings();
					webViewSettings.setDisplayZoomControls(true);
					webViewSettings.setBuiltInZoomControls(true);
					webViewSettings.setAllowFileAccess(true);
					// Supported images use a wide viewport in overview mode so the whole image
					// fits the screen width; other content is laid out at normal scale.
					if (MimeTypeHelper.isSupportedImage(documentTaskData.mimeType)) {
						webViewSettings.setUseWideViewPort(true);
						webViewSettings.setLoadWithOverviewMode(true);
					} else {
						webViewSettings.setUseWideViewPort(false);
						webViewSettings.setLoadWithOverviewMode(false);
					}

					// An HTML rendition is loaded through API2WebViewClient built from the stored
					// account and preview data; other previews reset the client to null.
					if (documentTaskData.previewData.htmlRendition != null) {
						Account account = new AccountDao(getActivity()).get(accountId);
						WebViewClient webViewClient = new API2WebViewClient(account, documentTaskData.previewData);
						webView.setWebViewClient(webViewClient);
					} else {
						webView.setWebViewClient(null);
					}

					File previewFile = new File(documentTaskData.previewData.filePath);
					// The WebView is cleared before the new file is loaded, so content from the
					// previous document does not stay on screen.
					WebViews.clearWebViewAndMakeVisible(webView);
					webView.loadUrl(Uri.fromFile(previewFile).toString());
				}
			} else {
				getActivity().invalidateOptionsMenu();
				disableWebView();
				showDefaultPreview();
			}
		}

		handleAbsListVisibility();
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * On large layouts in preview, the list is shown only in landscape when not hidden, for
	 * example portrait gives visible = false. The hide and unhide buttons appear only in landscape
	 * with a loaded document, and never while the fallback panel is showing. Outside preview the
	 * hidden flag is reset. On smaller layouts the list is simply hidden during preview.
	 */
	private void handleAbsListVisibility() {
		boolean visible = true;
		if (DocumentPreview.isLayoutAtLeastLarge(this)) {
			if (viewMode == ViewMode.PREVIEW) {
				boolean isLandscape = DocumentPreview.isOrientationLandscape(this);
				if (isLandscape && documentTaskData != null) {
					hideAbsListBtn.setVisibility(absListHidden ? View.GONE : View.VISIBLE);
					unhideAbsListBtn.setVisibility(absListHidden ? View.VISIBLE : View.GONE);
				} else {
					hideAbsListBtn.setVisibility(View.GONE);
					unhideAbsListBtn.setVisibility(View.GONE);
				}
				if (defaultPreviewContainer.getVisibility() == View.VISIBLE) {
					hideAbsListBtn.setVisibility(View.GONE);
					unhideAbsListBtn.setVisibility(View.GONE);
				}
				visible = !absListHidden && isLandscape;
			} else {
				absListHidden = false;
				visible = true;
			}
		} else {
			visible = viewMode != ViewMode.PREVIEW;
		}
		FindView.visibility(absListContainer, visible);
	}

	/**
	 * Covers three cases. With loaded data it shows the name and an open-in button unless loading
	 * was cancelled. With only a selected list item it shows that item's name without the button.
	 * With neither, it hides the panel.
	 */
	private void showDefaultPreview() {
		if (documentTaskData != null) {
			defaultPreviewContainer.setVisibility(View.VISIBLE);
			Button openInBtn = (Button) defaultPreviewContainer.findViewById(R.id.open_in_button);
			if (documentTaskData.contentLoadingCanceled) {
				openInBtn.setVisibility(View.GONE);
			} else {
				openInBtn.setVisibility(View.VISIBLE);
				// The path and MIME type are copied into finals so the button opens the file that
				// was current when it was set up.
				final String filePath = documentTaskData.localContentPath;
				final String mimeType = documentTaskData.mimeType;
				openInBtn.setOnClickListener(new ClickListener() {
					@Override
					protected void click(View v) {
						Intents.createOpenInChooser(
								getActivity(), DocumentProvider.getUri(filePath), mimeType, toastShort);
					}
				});
			}
			TextView nameView = (TextView) defaultPreviewContainer.findViewById(R.id.document_name);
			nameView.setText(documentTaskData.document.getName());
		} else {
			CmisObject object = listAdapter.getSelectedCmisObject();
			if (object != null) {
				defaultPreviewContainer.setVisibility(View.VISIBLE);
				Button openInBtn = (Button) defaultPreviewContainer.findViewById(R.id.open_in_button);
				openInBtn.setVisibility(View.GONE);
				TextView nameView = (TextView) defaultPreviewContainer.findViewById(R.id.document_name);
				nameView.setText(object.getName());
			} else {
				defaultPreviewContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public String getBackStackTag() {
		return TAG;
	}

	/**
	 * Opens the editing dialog in the child fragment manager and passes along the serialized type
	 * and property bytes unchanged.
	 */
	@Override
	public void onEditObjectPropertiesButtonPressed(String objectId, String objectName,
													byte[] originalObjectTypeBytes, byte[] originalPropertiesBytes,
													boolean allProperties) {
		EditObjectPropertiesDialogFragment.createAndShow(
				getChildFragmentManager(), objectId, objectName,
				originalObjectTypeBytes, originalPropertiesBytes, allProperties);
	}

	@Override
	public void onObjectPropertiesEdited(String objectId) {
	}

	@Override
	public void onFileSourceChoosen(ChooseFileSourceFragment.FileSource fileSource, int flowId) {
		if (flowId == R.id.upload_new_version) {
			int resUserActionLabel = 0;
			switch (fileSource) {
				case IMPORTED:
					resUserActionLabel = R.string.ga_label_from_imported;

					ImportedDocumentPickActivity.start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
					break;
				case OFFLINE:
					resUserActionLabel = R.string.ga_label_from_available_offline;

					AvailableOfflineDocumentPickActivity.start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
					break;
				case OTHER:
					resUserActionLabel = R.string.ga_label_from_other_applications;

					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");

					try {
						CharSequence chooserTitle = getText(R.string.upload_new_version_chooser_title);
						startActivityForResult(
								Intent.createChooser(intent, chooserTitle),
								REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
					} catch (ActivityNotFoundException ex) {
						showToast(R.string.no_corresponding_apps_found);
					}
			}
			Trackers.sendEventDocuments(
					getActivity(),
					R.string.ga_action_upload_new_version,
					resUserActionLabel);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION) {
			// The app's own pickers (Imported, Available offline) hand the URI back in the "uris"
			// extra, other apps as the intent data.
			ArrayList<Uri> uris = data.getParcelableArrayListExtra("uris");
			Uri uri = uris != null && !uris.isEmpty() ? uris.get(0) : data.getData();
			Log.d(TAG, "onActivityResult: picked file uri = " + uri);
			// Nothing is done when isBadFileUri rejects the URI; otherwise the display name and
			// account description go into a fresh pre-upload state.
			if (!isBadFileUri(uri, R.string.file_not_found)) {
				String filename = IOHelper.getDocumentDisplayName(getActivity(), uri.toString());
				Account account = new AccountDao(getActivity()).get(accountId);
				PreUploadNewVersionData preUploadNewVersionData = new PreUploadNewVersionData(
						uri.toString(), account.description, filename);
				state.add(createPreUploadNewVersionState(),
						PreUploadNewVersionState.put(new Bundle(), preUploadNewVersionData));
			}
		}
	}

	/**
	 * Used both for the state registered in onCreate and for each new upload in onActivityResult.
	 */
	private PreUploadNewVersionState createPreUploadNewVersionState() {
		return new PreUploadNewVersionState(this) {

			@Override
			public void onReady(final PreUploadNewVersionData result) {
				// The state removes itself before the dialog is shown, so a single pick produces a
				// single confirmation dialog. The document is taken from documentTaskData, which
				// is only reachable here from the menu of a loaded preview.
				state.remove(this);
				state.compute();

				result.document = documentTaskData.document;
				UploadNewVersionDialogFragment.createAndShow(getChildFragmentManager(), result);
			}
		};
	}

	private RefreshPreviewAfterNewVersionUploadedState createRefreshPreviewAfterNewVersionUploadedState() {
		return new RefreshPreviewAfterNewVersionUploadedState(this) {
			@Override
			public void onReady(NewVersionUpload result) {
				Log.v(TAG, "RefreshPreviewAfterNewVersionUploadedState.onReady: " + result);
				state.remove(this);
				state.compute();
				documentTaskData = null;
				updatePreviewContent();
				state.change(DocumentDataState.put(
						new Bundle(), accountId, result.currentDocumentId, true, false));
			}
		};
	}

	@Override
	public void onUploadNewVersionDialogOk(PreUploadNewVersionData dialogData) {
		Log.v(TAG, "onUploadNewVersionDialogOk: " + dialogData);
		NewVersionUpload upload = new NewVersionUpload(
				newVersionUploadDao.assignId(),
				dialogData.uri,
				accountId,
				dialogData.document.getName(),
				dialogData.document.getId(),
                dialogData.newVersionDocumentName,
				dialogData.versionComment);
		newVersionUploadDao.put(upload);
        cancelledNewVersionUploadDao.del(upload.id);
		UploadNewVersionFragment.createAndShow(getChildFragmentManager(), upload);
	}

	@Override
	public void onUploadNewVersionDialogCancelled(PreUploadNewVersionData dialogData) {
		Log.v(TAG, "onUploadNewVersionDialogCancelled: " + dialogData);
		// nothing else to do, really
	}

	@Override
	public void onUploadNewVersionFinished(NewVersionUpload newVersionUpload) {
		Log.v(TAG, "onUploadNewVersionFinished: " + newVersionUpload);
		// DONE deletes the stored record and schedules a preview refresh. FAILED opens a
		// retry/back dialog that carries the upload in its bundle. Any other status throws,
		// because only these two statuses are expected.
		switch (newVersionUpload.progressState.status) {
			case DONE:
				newVersionUploadDao.del(newVersionUpload);
				state.add(createRefreshPreviewAfterNewVersionUploadedState(),
						RefreshPreviewAfterNewVersionUploadedState.put(new Bundle(), newVersionUpload));
				break;
			case FAILED:
				Bundle data = new Bundle();
				data.putSerializable(KEY_UPLOAD_NEW_VERSION, newVersionUpload);
				RetryBackErrorDialogFragment.show(this, FLOW_ID_UPLOAD_NEW_VERSION,
						R.string.error_title_upload_new_version, newVersionUpload.getErrorType(),
						data);
				break;
			default:
				throw new RuntimeException("unexpected status for " + newVersionUpload);
		}
	}

	@Override
	public void onRetryBackErrorDialogDismissed(RetryBackErrorDialogFragment.UserChoice choice, int flowId,
												Bundle data) {
		// BACK deletes the stored record and any leftover copy in the files/upload_new_version
		// directory. RETRY resets the progress, stores the record again and restarts the upload.
		// Flow ids other than the upload flow are ignored.
		switch (choice) {
			case BACK:
				switch (flowId) {
					case FLOW_ID_UPLOAD_NEW_VERSION:
						NewVersionUpload newVersionUpload = (NewVersionUpload) data.getSerializable(KEY_UPLOAD_NEW_VERSION);
						newVersionUploadDao.del(newVersionUpload);
						File uploadDir = new File(getActivity().getFilesDir(), "upload_new_version");
						if (uploadDir.exists()) {
							File uploadFile = new File(uploadDir, newVersionUpload.getUploadFileName());
							if (uploadFile.exists()) {
								uploadFile.delete(); // skipping errors
							}
						}
						break;
				}
				break;
			case RETRY:
				switch (flowId) {
					case FLOW_ID_UPLOAD_NEW_VERSION:
						NewVersionUpload newVersionUpload = (NewVersionUpload) data.getSerializable(KEY_UPLOAD_NEW_VERSION);
						newVersionUpload.resetProgressState();
						newVersionUploadDao.put(newVersionUpload);
						UploadNewVersionFragment.createAndShow(getChildFragmentManager(), newVersionUpload);
						break;
				}
				break;
			default:
				throw new RuntimeException("unexpected userChoice " + choice + ", flowId = " + flowId);
		}
	}

	@Override
	public void onSendTypeChosen(ChooseSendTypeFragment.SendType type, Bundle data) {
		@SuppressWarnings("unchecked")
		ArrayList<SendDocumentItem> items = (ArrayList<SendDocumentItem>) data.getSerializable(KEY_SEND_ITEMS);
		switch (type) {
			case DOCUSHARE:
				Trackers.sendEventDocuments(getActivity(), R.string.ga_action_docushare_email);
				DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability emailState = DocuShareApp.dSPrintSendAvailabilityMap.get(accountId).getEmailState();
				if (emailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED || emailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {
					Account account = new AccountDao(getActivity()).get(accountId);
					String userName = account.username;
					DSEmailDialogFragment.createAndShow(getChildFragmentManager(), items, userName);
				} else {
					SimpleErrorDialogFragment.show(
							this,
							-1,
							R.string.email_error_dialog_title,
							API2ErrorType.EMAIL_ERROR_404);
				}
				break;
			case OTHER:
				SendDocumentItem item = items.get(0);
				Intents.createSendChooser(
						getActivity(), DocumentProvider.getUri(item.localContentPath), item.mimeType, toastShort);
				break;
		}
	}

	@Override
	public void onDSEmailDialogOk(DSEmailTaskData dialogData) {
		TaskFragments.addFragment(
				getFragmentManager(),
				this,
				DSEmailTaskFragment.create(dialogData, accountId));
	}

	private DSEmailTaskFragment findDSEmailFragment() {
		return (DSEmailTaskFragment) TaskFragments.findByTag(getFragmentManager(), DSEmailTaskFragment.TAG);
	}

	@Override
	public void onDSEmailTaskFinished(Result<DSEmailTaskData> result) {
		// The finished task fragment is removed before the result is shown, so a later email can
		// add a new one under the same tag.
		TaskFragments.removeFragment(getFragmentManager(), findDSEmailFragment());
		if (result.success) {
			toastShort.setText(R.string.email_success);
			toastShort.show();
		} else {
			SimpleErrorDialogFragment.show(
					this, -1, R.string.email_error_dialog_title,
					ErrorHelper.convertAPI2Error(result.error, true).errorType);
		}
	}

	private DSPrintTaskFragment findDSPrintFragment() {
		return (DSPrintTaskFragment) TaskFragments.findByTag(getFragmentManager(), DSPrintTaskFragment.TAG);
	}

	@Override
	public void onDSPrintTaskFinished(Result<DSPrintTaskData> result) {
		// Mirrors the email handling, but the error conversion is called with false instead of
		// true.
		TaskFragments.removeFragment(getFragmentManager(), findDSPrintFragment());
		if (result.success) {
			toastShort.setText(R.string.print_success);
			toastShort.show();
		} else {
			SimpleErrorDialogFragment.show(
					this, -1, R.string.print_error_dialog_title,
					ErrorHelper.convertAPI2Error(result.error, false).errorType);
		}
	}


	@Override
	public void onSimpleErrorDialogDismissed(int flowId, Bundle bundle) {
		Log.d(TAG, "onSimpleErrorDialogDismissed: flowId = " + flowId + ", data = " + bundle);
	}

	/**
	 * Only the title and text views of the empty view get the light Roboto typeface.
	 */
	private void styleEmptyView(View view) {
		FindView find = FindView.inView(view);

		Typeface typeface = DocuShareApp.get(getActivity()).typefaceRobotoLight;
		find.text(R.id.title).setTypeface(typeface);
		find.text(R.id.text).setTypeface(typeface);
	}

	@Override
	public void onGetPropertiesTaskFinished(Result<CmisObject> result) {
		// The task fragment is removed first. A DocuShareException is shown as an error dialog,
		// and any other error type throws.
		GetObjectPropertiesTaskFragment.remove(getFragmentManager());
		if (result.success) {
			ViewObjectPropertiesDialogFragment.createAndShow(getChildFragmentManager(), result.data);
		} else if (result.error instanceof DocuShareException) {
			SimpleErrorDialogFragment.show(this, -1, R.string.error_title_reading_properties,
					((DocuShareException) result.error).errorType);
		}	else {
			throw new RuntimeException("onGetPropertiesTaskFinished: unexpected error " + result.error);
		}
	}

	private GetObjectPropertiesTaskFragment findGetObjectPropertiesTaskFragment() {
		return (GetObjectPropertiesTaskFragment) TaskFragments.findByTag(
				getFragmentManager(),
				GetObjectPropertiesTaskFragment.TAG);
	}

}
