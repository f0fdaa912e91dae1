package com.cymelia.docushare.android.helpers;

import android.view.View;

import com.google.common.base.Objects;

/**
 * Click listener carrying a data object; changing the data resets the click
 * safety delay of {@link ClickListener}.
 */
public abstract class DataClickListener<Data> extends ClickListener {

    @Override
    protected void click(final View view) {
        click(view, getData());
    }

    protected abstract void click(View view, Data data);

    private Data data;

    /**
     * Different data (compared with equals) clears the safety delay, so the first click on a new
     * item is not ignored. Returns this for chaining.
     */
    public DataClickListener<Data> setData(final Data data) {
        if (!Objects.equal(this.data, data)) {
            resetLastClickProcessed();
        }
        this.data = data;
        return this;
    }

    public Data getData() {
        return data;
    }

}
