/*
 * One input's readiness, polled by MainActionHelper.evaluateState.
 */
package com.cymelia.docushare.android.fragment.dialog;

public interface ReadyStateProvider {

    public boolean isReady();

}
