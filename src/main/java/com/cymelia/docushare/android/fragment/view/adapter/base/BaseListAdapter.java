/*
 * Backs an Android BaseAdapter with the list passed in, keeping that exact list and changing it in
 * place instead of copying it. Each method that changes the list tells the attached view through
 * notifyDataSetChanged, but remove and substitute do so only when something actually changed.
 */
package com.cymelia.docushare.android.fragment.view.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.Collection;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final List<T> data;
    protected final LayoutInflater layoutInflater;

    private final Context context;

    public BaseListAdapter(final Context context, final List<T> data) {
        this.data = data;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(final int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so inserting at the front shifts the id of every existing
        // item.
        return position;
    }

    /**
     * Clears before adding, so the argument must not be this adapter's own list from getList, or
     * the result is empty.
     */
    public BaseListAdapter<T> reload(final Collection<T> data) {
        this.data.clear();
        this.data.addAll(data);

        notifyDataSetChanged();

        return this;
    }

    public void add(final T item) {
        // New items go to the front; the collection form keeps the collection's order at the
        // front.
        data.add(0, item);
        notifyDataSetChanged();
    }

    public void add(final Collection<T> items) {
        data.addAll(0, items);
        notifyDataSetChanged();
    }

    public boolean remove(final T item) {
        boolean removed;

        // Removes only the first item that matches by equals and returns false without notifying
        // when nothing matches.
        if (removed = data.remove(item)) {
            notifyDataSetChanged();
        }

        return removed;
    }

    public boolean substitute(final T suspendedItem, final T substitute) {
        boolean substituted = false;

        // Replaces the first equal item in place, keeping its position; returns false and does not
        // notify when it is absent.
        final int indexOfSuspended = data.indexOf(suspendedItem);
        if (indexOfSuspended != -1) {
            data.set(indexOfSuspended, substitute);
            substituted = true;
            notifyDataSetChanged();
        }

        return substituted;
    }

    public List<T> getList() {
        return data;
    }

    public Context getContext() {
        return context;
    }

    public int positionOf(T item) {
        return data.indexOf(item);
    }

}
