package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.google.common.base.Preconditions;

import org.apache.chemistry.opencmis.client.api.Session;

/**
 * Base class for task which requires session.
 * Expect {@link Session} to be passed as a constructor parameter so
 * we can make sure all required fields were passed in constructor.
 */
public abstract class BaseSessionTask<Params, Progress, Data> extends NetworkingDataTask<Params, Progress, Data> {
    protected final Session session;

    public BaseSessionTask(Session session, Context context) {
        super(context);
        // super(context) runs first, so a null context fails before the session is checked; a null
        // session throws NullPointerException.
        this.session = Preconditions.checkNotNull(session);
    }
}
