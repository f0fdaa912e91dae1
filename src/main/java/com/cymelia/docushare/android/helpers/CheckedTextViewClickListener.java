/*
 * Click listener for CheckedTextView items. It flips the check state first, then passes the new
 * state to the subclass, and it keeps the base class's click throttling.
 */
package com.cymelia.docushare.android.helpers;

import android.view.View;
import android.widget.CheckedTextView;

public abstract class CheckedTextViewClickListener extends ClickListener {
    @Override
    protected void click(final View view) {
        // Any view that is not a CheckedTextView makes this cast throw ClassCastException.
        final CheckedTextView checkedTextView = (CheckedTextView) view;
        checkedTextView.toggle();
        final boolean checked = checkedTextView.isChecked();
        clickTextView(checkedTextView, checked);
    }

    protected abstract void clickTextView(CheckedTextView view, boolean checked);
}
