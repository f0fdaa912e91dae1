/*
 * Backs a spinner for choosing an attachment type. The base ArrayAdapter builds the rows, and the
 * overrides only replace their text.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymelia.docushare.android.fragment.dialog.DSEmailDialogFragment.AttachmentType;

/**
 * Spinner adapter listing every AttachmentType in declaration order, so position equals ordinal()
 * and each item is the AttachmentType itself. Rows show the type's localized name.
 */
public class AttachmentTypeSpinnerAdapter extends ArrayAdapter<AttachmentType> {

    public AttachmentTypeSpinnerAdapter(Context context) {
        // The array from values() is wrapped in a fixed-size list, so calling add or remove on
        // this adapter throws UnsupportedOperationException.
        super(context, android.R.layout.simple_spinner_item, AttachmentType.values());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The base view shows the item's toString(); the text is replaced with nameResIs here for
        // the closed spinner, and below for the drop-down rows.
        view.setText(getItem(position).nameResIs);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).nameResIs);
        return view;
    }

}
