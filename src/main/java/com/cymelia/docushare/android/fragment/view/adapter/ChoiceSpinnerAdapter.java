/*
 * Backs a spinner with a list of CMIS Choice objects. The base ArrayAdapter builds the rows, and
 * getLabel supplies their text in both the closed view and the drop-down view.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.Choice;

/**
 * Spinner adapter over CMIS choices. It keeps the caller's list in its order, so a position in the
 * spinner is the same position in that list, and each item is the Choice itself.
 */
public class ChoiceSpinnerAdapter<T> extends ArrayAdapter<Choice<T>> {

    public ChoiceSpinnerAdapter(Context context, List<Choice<T>> choices) {
        super(context, android.R.layout.simple_spinner_item, choices);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The base view shows the Choice's toString(), so the text is replaced with the label.
        view.setText(getLabel(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getLabel(getItem(position)));
        return view;
    }

    /**
     * The display name, or the first value when the choice has no display name.
     */
    private String getLabel(Choice<T> choice) {
        String displayName = choice.getDisplayName();
        // An empty display name counts as missing. For example, a choice with display name "" and
        // values [42] is shown as "42".
        if (Strings.isNullOrEmpty(displayName)) {
            // Only the first value is shown, even for a multi-valued choice, so this branch needs
            // at least one value in the list.
            return String.valueOf(choice.getValue().get(0));
        }
        return displayName;
    }

}
