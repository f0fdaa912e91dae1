/*
 * Records where a list or grid was scrolled so the same position can be restored later, and is
 * Serializable so it can be saved with other state. updateSelectionState must be called before
 * selectListItem, which replays the position using the rule chosen at update time.
 */
package com.cymelia.docushare.android.fragment.view;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cymelia.docushare.android.fragment.view.mode.ViewMode;

import java.io.Serializable;

public class ListViewSelectionContext implements Serializable {

    private static final long serialVersionUID = -8921242789542491947L;

    private int firstVisiblePosition = 0;

    private int offset = 0;

    private int listPosition = 0;

    /**
     * Null until the first update; selectListItem throws while it is null.
     */
    private SelectionRule ruleForSelection;

    public ListViewSelectionContext() {
    }

    public void updateSelectionState(AbsListView listView, int position, ViewMode viewMode) {
        if (viewMode == ViewMode.GRID) {
            listPosition = position;
            ruleForSelection = SelectionRule.FIRST_VISIBLE_ITEM_SELECTION;
        } else {
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View listViewChild = listView.getChildAt(0);
            // Pixel top of the first visible row, for example -30 when that row is scrolled 30
            // pixels above the list's edge; 0 when the list has no children.
            offset = listViewChild != null ? listViewChild.getTop() : 0;
            ruleForSelection = SelectionRule.CURRENT_ITEM_SELECTION;
        }
    }

    public void selectListItem(AbsListView listView) {
        if (ruleForSelection == null) {
            throw new IllegalStateException("updateSelectionState() must be called first");
        }
        switch (ruleForSelection) {
            case FIRST_VISIBLE_ITEM_SELECTION:
                listView.setSelection(listPosition);
                break;
            case CURRENT_ITEM_SELECTION:
                ((ListView) listView).setSelectionFromTop(firstVisiblePosition, offset);
                break;
        }
    }

    @Override
    public String toString() {
        return "ListViewSelectionContext ["
                + "firstVisiblePosition="
                + firstVisiblePosition
                + ", offset="
                + offset
                + ", listPosition="
                + listPosition
                + ", ruleForSelection="
                + ruleForSelection
                + "]";
    }

    private enum SelectionRule {

        CURRENT_ITEM_SELECTION, FIRST_VISIBLE_ITEM_SELECTION
    }
}
