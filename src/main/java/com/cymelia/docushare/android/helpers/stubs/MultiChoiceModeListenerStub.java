/*
 * Default bodies for the five callbacks AbsListView makes during multi-choice mode: creating and
 * preparing the action mode, item clicks, check changes, and destroying the mode.
 */
package com.cymelia.docushare.android.helpers.stubs;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

/**
 * MultiChoiceModeListener with default bodies, so a subclass overrides only what it needs. It is
 * also an ActionMode.Callback, so the same object can start an action mode directly.
 */
public abstract class MultiChoiceModeListenerStub implements AbsListView.MultiChoiceModeListener {

    /**
     * Called for each check or uncheck while the mode is active. It is empty, so the default keeps
     * no selection state of its own.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    /**
     * Returns true, so the action mode starts even with an empty menu.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Returns false: the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Returns false: the item was not handled. Subclasses fall back on this for items they do not
     * know.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * Empty, because the defaults set up nothing that would need undoing.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

}
