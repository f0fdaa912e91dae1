/*
 * Lists documents for the host activity to pick from and hands the chosen ones back as Uris.
 * onCreate builds the adapter and a multi-choice listener that tracks checked positions. It also
 * starts a background task that loads the DAO's filtered documents, sorted in reverse natural
 * order, into the adapter. A single tap, or an action item in multi-select mode, calls
 * onDocumentPicked. That method puts the Uris on the activity's own intent under KEY_URIS, sets
 * RESULT_OK and finishes the activity. Multi-select is turned on only when the launching intent
 * asks for it.
 */
package com.cymelia.docushare.android.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseDocumentPickActivity;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.helpers.stubs.MultiChoiceModeListenerStub;
import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.provider.BaseDocumentProvider;
import com.cymelia.docushare.android.task.base.DataTask;
import com.cymelia.docushare.android.task.model.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BaseDocumentPickFragment<Document extends BaseDocument> extends BaseDocumentFragment<Document> {

    private static final String TAG = BaseDocumentPickFragment.class.getSimpleName();

    public BaseDocumentPickFragment(BaseDocumentProvider.BaseDocumentHelper<Document> documentHelper) {
        super(documentHelper);
    }

    public static final String KEY_URIS = "uris";

    protected ActionMode actionMode;
    protected BaseListAdapter<Document> adapter;
    protected AbsListView.MultiChoiceModeListener multiChoiceModeListener;
    protected ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so onCreate, and with it the load task and
        // adapter creation, runs once per instance.
        setRetainInstance(true);

        adapter = createListAdapter();

        multiChoiceModeListener = new MultiChoiceModeListenerStub() {

            // Positions checked in the current action mode, kept in a HashSet, so the picked Uris
            // come back in no fixed order.
            Set<Integer> positions = Sets.newHashSet();

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.pick_context, menu);
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                if (checked) {
                    positions.add(position);
                } else {
                    positions.remove(position);
                }
            }


            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Any action item in the pick_context menu picks every checked position, because
                // the item itself is not inspected.
                onDocumentPicked(positions);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared so that the next action mode starts with an empty selection.
                positions.clear();
                actionMode = null;
            }

        };

        new DataTask<Void, Void, List<Document>>() {

            @Override
            protected List<Document> produceData(Void... params) throws Exception {
                // Reverse natural order puts the greatest document by its compareTo first, and the
                // sorted copy cannot be modified.
                return Ordering.natural().reverse()
                    .immutableSortedCopy(documentDao.filteredValues());
            }

            @Override
            protected void onPostExecute(Result<List<Document>> result) {
                // On failure the adapter keeps its current contents and no error is shown.
                if(result.success) {
                    onReload(result.data);
                }
            }

        }.execute();
    }

    protected abstract BaseListAdapter<Document> createListAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        final TextView emptyList = (TextView) v.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDocumentPicked(Sets.newHashSet(position));
            }

        });


        Intent intent = getActivity().getIntent();
        // The extra defaults to false, so without KEY_MULTIPLE only single taps pick a document.
        if(intent.getBooleanExtra(BaseDocumentPickActivity.KEY_MULTIPLE, false)) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(multiChoiceModeListener);
        }

        return v;
    }

    /**
     * If a reload changes the item count while multi-select is active, the action mode is closed
     * because checked positions may now point at other documents. For example, with 5 items and 2
     * checked, a reload that gives 6 items finishes the mode, and onDestroyActionMode then clears
     * the positions.
     */
    private void onReload(List<Document> result) {
        int oldSize = adapter.getCount();
        adapter.reload(result);
        if(oldSize != adapter.getCount() && actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    protected void onDateFormatSettingChanged() {
        adapter.notifyDataSetChanged();
    }

    protected void onDocumentPicked(Set<Integer> positions) {
        FragmentActivity activity = getActivity();
        Intent intent = activity.getIntent();
        // Each position goes through adapter.getItem to a document, then through the helper to its
        // Uri.
        ArrayList<Uri> uris = Lists.newArrayListWithExpectedSize(positions.size());
        for(int position : positions) {
            uris.add(getUri(adapter.getItem(position)));
        }
        // The result travels on the same intent that launched the activity, so that intent's
        // extras, such as KEY_MULTIPLE, are returned with it.
        intent.putParcelableArrayListExtra(KEY_URIS, uris);
        activity.setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }
}
