/*
 * A base fragment that lists documents and switches between a list mode and a preview mode. In
 * preview mode the selected document is shown either in a default panel or, when it has a preview
 * file, in a WebView. Subclasses supply the adapter, the row models, the data loading and the
 * handling of item clicks. reload fetches row models paired with documents, on a DataTask unless
 * isAsycnDataLoading is overridden, and applyLoadedData fills the adapter and the count-and-size
 * footer. changeViewMode is the one place that resets the preview, swaps the list's multi-choice
 * listener and recomputes list visibility and the options menu. Deletions from the options menu or
 * from the contextual action mode pass through a confirmation dialog, whose callbacks remove files
 * and DAO records and then reload.
 */
package com.cymelia.docushare.android.fragment.base;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.DeleteDocumentConfirmationDialog;
import com.cymelia.docushare.android.fragment.dialog.alert.DeleteDocumentConfirmationDialog.DeleteDocumentConfirmationDialogListener;
import com.cymelia.docushare.android.fragment.view.DocumentPreview;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseViewModeDocumentAdapter;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.Intents;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.PairCollection;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.helpers.WebViews;
import com.cymelia.docushare.android.helpers.stubs.MultiChoiceModeListenerStub;
import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.provider.BaseDocumentProvider.BaseDocumentHelper;
import com.cymelia.docushare.android.task.base.DataTask;
import com.cymelia.docushare.android.task.model.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * ViewItemModel must be Comparable because applyLoadedData sorts the rows in reversed natural
 * order, and the adapter is typed on the same row model and document pair.
 */
public abstract class ViewModeDocumentFragment<ViewItemModel extends Comparable<?>, Document extends BaseDocument, Adapter extends BaseViewModeDocumentAdapter<ViewItemModel, Document>> extends
        BaseDocumentFragment<Document> implements DeleteDocumentConfirmationDialogListener {
    /**
     * These are Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_VIEW_MODE = "view_mode";
    private static final String STATE_LIST_HIDDEN = "list_hidden";
    private static final String STATE_SELECTED_DOCUMENT_ID = "selected_document_id";

    /**
     * These resource ids are fixed per subclass: the action bar title, the single and plural
     * delete messages, and the category passed with every tracker event.
     */
    private final int fragmentTitleResId;
    private final int deleteSingleConfirmationMessageResId;
    private final int deleteMultipleConfirmationMessageResId;
    private final int gaCategoryResId;

    /**
     * This is the list footer. Its tag holds its inner count_and_size TextView, so applyLoadedData
     * can set the text without another lookup.
     */
    private View countAndSizeView;
    private View absListContainer;
    private TextView emptyListText;
    private ListView listView;
    /**
     * This listener handles contextual selection in list mode and is built once in onCreate; in
     * preview mode changeViewMode installs a temporary listener instead.
     */
    private MultiChoiceModeListenerStub multiChoiceModeListener;
    private View previewContainer;
    private TextView previewDocumentTitleDefaultView;
    private TextView previewDocumentTitleWebviewView;
    private ImageButton hideListButton;
    private ImageButton showListButton;
    private View defaultPreview;
    private View webviewPreview;
    private WebView webView;
    private FileSizeFunction fileSizeFunction;

    protected Adapter adapter;

    /**
     * This is the document shown in preview. It stays null until a document is clicked, is
     * restored by id from documentDao in onCreate, and is set to null when a preview-mode
     * selection hands over to list mode.
     */
    private Document selectedDocument;
    /**
     * The flag only affects large layouts in landscape preview, and it is reset to false whenever
     * list mode is entered.
     */
    private boolean listHidden;
    protected ViewMode viewMode;
    /**
     * The flag is set in onCreateActionMode and cleared by onDestroyActionMode and
     * finishActionMode, so it is non-null only while a contextual selection is open.
     */
    private ActionMode actionMode;

    protected ViewModeDocumentFragment(int fragmentTitleResId, int deleteSingleConfirmationMessageResId,
            int deleteMultipleConfirmationMessageResId, int gaCategoryResId, BaseDocumentHelper<Document> documentHelper) {
        super(documentHelper);
        this.fragmentTitleResId = fragmentTitleResId;
        this.deleteSingleConfirmationMessageResId = deleteSingleConfirmationMessageResId;
        this.deleteMultipleConfirmationMessageResId = deleteMultipleConfirmationMessageResId;
        this.gaCategoryResId = gaCategoryResId;
    }

    /**
     * When this returns true, reload runs loadData on a DataTask; a subclass that returns false
     * makes reload load and apply the data directly on the calling thread.
     */
    protected boolean isAsycnDataLoading() {
        return true;
    }

    /**
     * Every event is tagged with the category resource id given to the constructor.
     */
    protected void sendEvent(int actionResId) {
        Trackers.sendEvent(getActivity(), gaCategoryResId, actionResId);
    }

    protected void sendEvent(int actionResId, int labelResId) {
        Trackers.sendEvent(getActivity(), gaCategoryResId, actionResId, labelResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps the adapter and the fields across configuration changes, so
        // the bundle restore below only runs when the fragment is actually recreated.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            viewMode = (ViewMode) savedInstanceState.getSerializable(STATE_VIEW_MODE);
            listHidden = savedInstanceState.getBoolean(STATE_LIST_HIDDEN);
            String selectedDocumentId = savedInstanceState.getString(STATE_SELECTED_DOCUMENT_ID);
            // The id is only present when a document was selected at save time.
            if (selectedDocumentId != null) {
                selectedDocument = documentDao.get(selectedDocumentId);
            }
        } else {
            // A fresh fragment always starts in list mode.
            viewMode = ViewMode.LIST;
        }
        fileSizeFunction = new NormalFileSizeFunction(getActivity());
        // The adapter is created here, before onCreateView attaches it to the ListView.
        adapter = createAdapter();
        multiChoiceModeListener = new MultiChoiceModeListenerStub() {
            // The checked documents are kept in a TreeSet, so they must be mutually comparable,
            // and they are iterated in that sorted order when sending or building the delete ids.
            Set<Document> documents = Sets.newTreeSet();
            DataSetObserver dataSetObserver;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                // The observer lives only while the action mode is open. On every adapter change
                // it maps each checked document to its new position through createViewItemMopel
                // and positionOf, drops documents that are gone (position -1), and ends the mode
                // if none remain. For example, if A at 0 and B at 3 were checked and a reload
                // removes B and moves A to 2, then documents becomes {A} and only item 2 stays
                // checked.
                adapter.registerDataSetObserver(dataSetObserver = new DataSetObserver() {

                    @Override
                    public void onChanged() {
                        boolean[] check = new boolean[adapter.getCount()];
                        Set<Document> filteredDocuments = Sets.newTreeSet();
                        for (Document document : documents) {
                            int position = adapter.positionOf(createViewItemMopel(document));
                            if (position != -1) {
                                check[position] = true;
                                filteredDocuments.add(document);
                            }
                        }
                        documents = filteredDocuments;
                        if (filteredDocuments.isEmpty()) {
                            finishActionMode();
                        } else {
                            for (int position = 0; position < adapter.getCount(); position++) {
                                // Only positions whose state differs are changed, because in modal
                                // mode each setItemChecked call reports back through
                                // onItemCheckedStateChanged.
                                if (listView.isItemChecked(position) != check[position]) {
                                    listView.setItemChecked(position, check[position]);
                                }
                            }
                        }
                    }
                });
                mode.getMenuInflater().inflate(R.menu.documents_context, menu);
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Positions are turned into documents by the subclass. Unchecking the last item
                // ends the mode, so the set is never empty while the mode is open after its first
                // check.
                Document document = getDocumentInPosition(position);
                if (checked) {
                    documents.add(document);
                } else {
                    documents.remove(document);
                }
                if (documents.isEmpty()) {
                    finishActionMode();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result;
                switch (item.getItemId()) {
                case R.id.send:
                    // With two or more documents, a multiple-send chooser gets one URI each;
                    // otherwise the single document's URI and mime type go to the single-send
                    // chooser.
                    if (documents.size() > 1) {
                        ArrayList<Uri> uris = Lists.newArrayListWithExpectedSize(documents.size());
                        for (Document document : documents) {
                            uris.add(documentHelper.getUri(getActivity(), document));
                        }
                        Intents.createSendMultipleChooser(getActivity(), uris, toastShort);
                    } else {
                        Document document = documents.iterator().next();
                        Intents.createSendChooser(getActivity(), documentHelper.getUri(getActivity(), document), document.mimetype, toastShort);
                    }
                    mode.finish();
                    result = true;
                    break;
                // The ids are collected in the set's order, and the plural message is formatted
                // with the count. The mode stays open until onDeleteDocumentConfirmed(String[])
                // ends it.
                case R.id.delete:
                    sendEvent(R.string.ga_action_batch, R.string.ga_label_delete);
                    String[] ids = new String[documents.size()];
                    int index = 0;
                    for (Document document : documents) {
                        ids[index++] = document.id;
                    }
                    DeleteDocumentConfirmationDialog.showDialog(getChildFragmentManager(), ids,
                            getResources().getQuantityString(deleteMultipleConfirmationMessageResId, ids.length, ids.length));
                    result = true;
                    break;
                default:
                    result = super.onActionItemClicked(mode, item);
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Unregistering stops later adapter changes from touching a finished selection,
                // and clearing documents keeps the next mode from starting with stale entries.
                adapter.unregisterDataSetObserver(dataSetObserver);
                dataSetObserver = null;
                actionMode = null;
                documents.clear();
            }

        };
    }

    /**
     * This does nothing when no mode is open, so it can be called freely from the drawer and
     * delete callbacks.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    protected abstract Adapter createAdapter();

    /**
     * The result must equal the adapter's row for that document; otherwise positionOf returns -1
     * and the observer drops the document from the selection.
     */
    protected abstract ViewItemModel createViewItemMopel(Document document);

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_mode_document, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyListText = (TextView) view.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyListText);
        // The footer is inflated without a parent, since addFooterView attaches it; the
        // SuppressLint above covers this.
        countAndSizeView = inflater.inflate(R.layout.count_and_size, null);
        countAndSizeView.setTag(countAndSizeView.findViewById(R.id.count_and_size));
        // The footer is added as non-selectable and before setAdapter, which older ListView
        // versions require for header and footer views.
        listView.addFooterView(countAndSizeView, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks hand the row model to the subclass, which may call onDocumentClicked to
                // enter preview.
                onViewItemClicked(adapter.getItem(position));
            }
        });
        previewContainer = view.findViewById(R.id.preview_container);
        previewDocumentTitleDefaultView = (TextView) view.findViewById(R.id.document_name);
        previewDocumentTitleWebviewView = (TextView) view.findViewById(R.id.text);
        hideListButton = (ImageButton) view.findViewById(R.id.hide_abs_list_btn);
        showListButton = (ImageButton) view.findViewById(R.id.unhide_abs_list_btn);
        absListContainer = view.findViewById(R.id.list_container);
        defaultPreview = view.findViewById(R.id.default_preview);
        webviewPreview = view.findViewById(R.id.web_view_preview);
        webView = (WebView) view.findViewById(R.id.web_view);
        view.findViewById(R.id.open_in_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openInSelectedDocument();
            }
        });
        // A single toggle listener serves both buttons; handleListVisibility then shows whichever
        // button fits the new state.
        OnClickListener hideListClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                listHidden = !listHidden;
                handleListVisibility();
            }
        };
        hideListButton.setOnClickListener(hideListClickListener);
        showListButton.setOnClickListener(hideListClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set mode for newly created fragment or for back stack
        changeViewMode(viewMode);
    }

    protected abstract void onViewItemClicked(ViewItemModel viewItemModel);

    protected abstract Document getDocumentInPosition(int position);

    /**
     * The document is recorded both here and in the adapter before preview mode is entered,
     * because changeViewMode reads selectedDocument to fill the preview.
     */
    protected void onDocumentClicked(Document document) {
        selectedDocument = document;
        adapter.setSelectedDocument(document);
        changeViewMode(ViewMode.PREVIEW);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_VIEW_MODE, viewMode);
        outState.putBoolean(STATE_LIST_HIDDEN, listHidden);
        // Nothing is stored when no document is selected, matching the null check on restore.
        if (selectedDocument != null) {
            outState.putString(STATE_SELECTED_DOCUMENT_ID, selectedDocument.id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        // Reloading on every resume picks up documents added or removed while the fragment was
        // paused.
        reload();
    }

    @Override
    public void onDrawerOpened() {
        super.onDrawerOpened();
        // Opening the drawer ends any contextual selection.
        finishActionMode();
    }

    @Override
    public void onDrawerClosed() {
        super.onDrawerClosed();
        updateActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.view_mode_documents, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // These items are enabled only in preview with a selected document, and
        // onOptionsItemSelected dereferences selectedDocument on that basis.
        boolean enabled = viewMode == ViewMode.PREVIEW && selectedDocument != null;
        prepareMenuItem(menu, R.id.send, enabled);
        prepareMenuItem(menu, R.id.open_in, enabled);
        prepareMenuItem(menu, R.id.delete, enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.send:
            Intents.createSendChooser(getActivity(), getUri(selectedDocument), selectedDocument.mimetype, toastShort);
            break;
        case R.id.delete:
            sendEvent(R.string.ga_action_delete);
            DeleteDocumentConfirmationDialog.showDialog(getChildFragmentManager(), selectedDocument.id, deleteSingleConfirmationMessageResId);
            break;
        case R.id.open_in:
            openInSelectedDocument();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public boolean onBackPressed() {
        boolean result;
        // In preview mode, back returns to the list and consumes the event; in list mode it defers
        // to the base class.
        if (viewMode == ViewMode.PREVIEW) {
            changeViewMode(ViewMode.LIST);
            result = true;
        } else {
            result = super.onBackPressed();
        }
        return result;
    }

    @Override
    protected void onDateFormatSettingChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteDocumentConfirmed(String documentId) {
        // The list is reloaded and the preview is left, because the previewed document no longer
        // exists.
        deleteDocument(documentDao.get(documentId));
        reload();
        changeViewMode(ViewMode.LIST);
        toastShort.setText(R.string.document_deleted);
        toastShort.show();
    }

    @Override
    public void onDeleteDocumentConfirmed(String[] documentIds) {
        for (String documentId : documentIds) {
            deleteDocument(documentDao.get(documentId));
        }
        // The contextual selection is ended before reloading, because every one of its ids was
        // just deleted.
        finishActionMode();
        reload();
        changeViewMode(ViewMode.LIST);
        toastShort.setText(getResources().getQuantityString(R.plurals.documents_were_deleted, documentIds.length, documentIds.length));
        toastShort.show();
    }

    protected abstract PairCollection<ViewItemModel, Document> loadData();

    protected void reload() {
        if (isAsycnDataLoading()) {
            new DataTask<Void, Void, PairCollection<ViewItemModel, Document>>() {
                @Override
                protected void onPreExecute() {
                    // The empty-list text is blanked while loading, so "no documents" is not shown
                    // before data arrives.
                    emptyListText.setText("");
                }

                @Override
                protected PairCollection<ViewItemModel, Document> produceData(Void... params) throws Exception {
                    return loadData();
                }

                @Override
                protected void onPostExecute(Result<PairCollection<ViewItemModel, Document>> result) {
                    // Results are applied only on success and while the fragment is resumed;
                    // failed or late results leave the previous list as it was.
                    if (result.success && isResumed()) {
                        applyLoadedData(result.data);
                    }
                }
            }.execute();
        } else {
            applyLoadedData(loadData());
        }
    }

    protected void applyLoadedData(Pair<Collection<ViewItemModel>, Collection<Document>> data) {
        // The rows are shown in reversed natural order. For example, models comparing as 1, 3, 2
        // appear as 3, 2, 1, and an immutable sorted copy is passed to the adapter.
        adapter.reload(Ordering.natural().<ViewItemModel> reverse().immutableSortedCopy(data.first));
        emptyListText.setText(R.string.no_documents_yet);
        // The footer is hidden for an empty document collection. Otherwise, three documents of
        // 100, 200 and 300 bytes give a count of 3 and a totalSize of 600 for fileSizeFunction to
        // format.
        if (data.second.isEmpty()) {
            countAndSizeView.setVisibility(View.GONE);
        } else {
            long totalSize = 0;
            int totalCount = data.second.size();
            for (Document document : data.second) {
                totalSize += document.size;
            }
            countAndSizeView.setVisibility(View.VISIBLE);
            ((TextView) countAndSizeView.getTag()).setText(getResources().getQuantityString(R.plurals.documents_count, totalCount, totalCount) + " " +
                    fileSizeFunction.apply(totalSize));
        }
    }

    /**
     * On small layouts the list is shown only outside preview. On large layouts in preview,
     * landscape lets listHidden decide and shows a toggle button only when a preview file exists,
     * while portrait hides the list and both buttons. Large-layout preview expects
     * selectedDocument to be set.
     */
    protected void handleListVisibility() {
        boolean showListContainer = true;
        if (DocumentPreview.isLayoutAtLeastLarge(this)) {
            if (viewMode == ViewMode.PREVIEW) {
                boolean hasPreviewFile = selectedDocument.previewFilePath != null;
                if (DocumentPreview.isOrientationLandscape(this)) {
                    showListContainer = !listHidden;
                    FindView.visibility(showListButton, hasPreviewFile && listHidden);
                    FindView.visibility(hideListButton, hasPreviewFile && !listHidden);
                } else {
                    showListContainer = false;
                    FindView.visibility(showListButton, false);
                    FindView.visibility(hideListButton, false);
                }
            }
        } else {
            showListContainer = viewMode != ViewMode.PREVIEW;
        }
        FindView.visibility(absListContainer, showListContainer);
    }

    private void changeViewMode(ViewMode viewMode) {
        // The WebView is cleared first, so no previous preview content remains after a switch.
        WebViews.clearWebView(webView);
        previewContainer.setVisibility(viewMode == ViewMode.PREVIEW ? View.VISIBLE : View.GONE);
        // The titles and the preview type are set whenever a document is selected, even when
        // moving to list mode, where the preview container is hidden anyway.
        if (selectedDocument != null) {
            previewDocumentTitleDefaultView.setText(selectedDocument.displayName);
            previewDocumentTitleWebviewView.setText(selectedDocument.displayName);
            boolean hasPreviewFile = selectedDocument.previewFilePath != null;
            FindView.visibility(defaultPreview, !hasPreviewFile);
            FindView.visibility(webviewPreview, hasPreviewFile);
            if (hasPreviewFile) {
                // setup webView for preview file
                WebSettings webViewSettings = webView.getSettings();
                webViewSettings.setDisplayZoomControls(true);
                webViewSettings.setBuiltInZoomControls(true);
                webViewSettings.setAllowFileAccess(true);
                // Supported images use the wide viewport and overview mode so they open fitted to
                // the view; other preview files use neither.
                if (MimeTypeHelper.isSupportedImage(selectedDocument.mimetype)) {
                    webViewSettings.setUseWideViewPort(true);
                    webViewSettings.setLoadWithOverviewMode(true);
                } else {
                    webViewSettings.setUseWideViewPort(false);
                    webViewSettings.setLoadWithOverviewMode(false);
                }

                File previewFile = new File(selectedDocument.previewFilePath);
                // The preview is loaded as a file URI, which relies on the file access enabled
                // above.
                webView.loadUrl(Uri.fromFile(previewFile).toString());
            }
        }
        if (viewMode == ViewMode.LIST) {
            // reset listHidden if we moving to listMode
            listHidden = false;
            // reset selectedDocument in adapter
            adapter.setSelectedDocument(null);
        }
        this.viewMode = viewMode;
        adapter.setViewMode(viewMode);
        // The modal choice mode is set on every switch, while the listener installed below depends
        // on the new mode.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        if (this.viewMode == ViewMode.LIST) {
            listView.setMultiChoiceModeListener(multiChoiceModeListener);
        }
        if (this.viewMode == ViewMode.PREVIEW) {
            // In preview, checking an item opens an empty placeholder mode. After 100 ms the
            // fragment clears the selection, switches to list mode, starts the real action mode
            // and re-checks the item.
            listView.setMultiChoiceModeListener(new MultiChoiceModeListenerStub() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
                    listView.postDelayed(new Runnable() {
                        public void run() {
                            // The scroll position is captured before changeViewMode rebinds the
                            // list and is restored afterwards with setSelectionFromTop.
                            int index = listView.getFirstVisiblePosition();
                            View childAt = listView.getChildAt(0);
                            int top = 0;
                            if (null != childAt)
                                top = childAt.getTop();
                            selectedDocument = null;
                            changeViewMode(ViewMode.LIST);
                            ViewModeDocumentFragment.this.listView.startActionMode(multiChoiceModeListener);
                            // must be after startActionMode(adapter cleaned)
                            listView.setItemChecked(position, checked);
                            listView.setSelectionFromTop(index, top);
                        }
                    }, 100);
                }
            });
        }
        handleListVisibility();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The document's file is deleted through the helper, then its preview file if there is one,
     * and finally its DAO record.
     */
    private void deleteDocument(Document document) {
        documentHelper.getDocument(getActivity(), document).delete();
        if (document.previewFilePath != null) {
            new File(document.previewFilePath).delete();
        }
        documentDao.del(document);
    }

    private void openInSelectedDocument() {
        Intents.createOpenInChooser(getActivity(), getUri(selectedDocument), selectedDocument.mimetype, toastShort);
    }

    /**
     * The title is only set while the drawer is closed; onDrawerClosed sets it again when the
     * drawer shuts.
     */
    private void updateActionBar() {
        if (isDrawerClosed()) {
            getActivity().getActionBar().setTitle(fragmentTitleResId);
        }
    }

    /**
     * These are the two display modes, and the current one is saved as a Serializable in the state
     * bundle.
     */
    public enum ViewMode {
        LIST, PREVIEW
    };
}
