/*
 * Base for alert dialogs that offer a list of choices. onCreateView takes the view the superclass
 * inflates and fills its list from getItems() through a plain ArrayAdapter. Item clicks are passed
 * to onItemSelected. Subclasses supply only the labels and the reaction, and the button row is cut
 * down to a single cancel button.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

/**
 * Alert that lists the subclass's items under the title. Tapping an item closes the dialog and
 * passes its position to onItemSelected. The only button cancels.
 */
public abstract class BaseChooserAlertDialogFragment extends BaseAlertDialogFragment {

    /**
     * The labels shown, in order. Positions passed to onItemSelected index this array.
     */
    protected abstract String[] getItems();

    /**
     * Called after dismiss() with the index, into getItems(), of the tapped row.
     */
    protected abstract void onItemSelected(int position);

    @Override
    protected int getContentLayoutResId() {
        // This layout must provide the android.R.id.list and android.R.id.empty views that
        // onCreateView looks up in the superclass's view.
        return R.layout.list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // The layout's empty view is shown only when the list has no items.
        listView.setEmptyView(v.findViewById(android.R.id.empty));
        // getItems() is read once, when the view is created, so the list shows the items as they
        // were then; a recreated view reads them again.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, getItems()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dismiss() only schedules the removal, so the subclass still has its activity
                // and arguments when it is told.
                dismiss();
                onItemSelected(position);
            }
        });

        // Choosing is done by tapping a row, so the positive button is hidden and the negative one
        // becomes the cancel button.
        v.findViewById(R.id.btn_positive).setVisibility(View.GONE);
        Button cancelBtn = (Button) v.findViewById(R.id.btn_negative);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new ClickListener() {

            @Override
            protected void click(View v) {
                // Cancel only closes the dialog, and onItemSelected is not called.
                dismiss();
            }
        });
        return v;
    }

}
