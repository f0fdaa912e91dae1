package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.google.common.base.Preconditions;

/**
 * Base class for data task which holds the application context.
 * Expect {@link android.content.Context} to be passed as a constructor parameter so
 * we can make sure all required fields were passed in constructor.
 */
public abstract class ContextDataTask<Params, Progress, Data> extends DataTask<Params, Progress, Data> {
    private final Context context;

    public ContextDataTask(Context context) {
        // Stores the application context, not the caller's; a null argument throws
        // NullPointerException at construction, not when the task runs.
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
