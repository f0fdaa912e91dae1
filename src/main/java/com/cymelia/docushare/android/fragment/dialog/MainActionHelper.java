/*
 * Enables or disables a dialog's main action from a list of ready-state providers: evaluateState
 * passes true to manageMainAction only when every provider is ready.
 */
package com.cymelia.docushare.android.fragment.dialog;

import com.google.common.base.Preconditions;

import java.util.List;

public abstract class MainActionHelper {

    private final List<ReadyStateProvider> stateProviders;

    public MainActionHelper(List<ReadyStateProvider> stateProviders) {
        this.stateProviders = Preconditions.checkNotNull(stateProviders);
    }

    public void evaluateState() {
        int size = stateProviders.size();
        for (int i = 0; i < size; i++) {
            // Stops at the first provider that is not ready; an empty list counts as ready.
            if (!stateProviders.get(i).isReady()) {
                manageMainAction(false);
                return;
            }
        }
        manageMainAction(true);
    }

    public abstract void manageMainAction(boolean ready);

}
