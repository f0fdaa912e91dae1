package com.cymelia.docushare.android.helpers;

import android.view.View;

/**
 * Click listener that ignores clicks arriving within the safety delay after the
 * last processed click.
 */
public abstract class ClickListener implements View.OnClickListener {

    @Override
    public void onClick(final View view) {
        // -1 means no click has been processed yet, so the first click always passes. Later clicks
        // pass only when more than getSafetyDelay() ms have passed since the last processed one.
        if (lastClickProcessed == -1 || System.currentTimeMillis() - lastClickProcessed > getSafetyDelay()) {
            click(view);
            // The timestamp is taken after click returns, so the delay counts from the end of
            // handling.
            lastClickProcessed = System.currentTimeMillis();
        }
    }

    protected abstract void click(View view);

    protected void resetLastClickProcessed() {
        lastClickProcessed = -1;
    }

    protected int getSafetyDelay() { // NOSONAR
        return SAFETY_DELAY;
    }

    private static final int SAFETY_DELAY = 2000;

    private long lastClickProcessed = -1;
}
