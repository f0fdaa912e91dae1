package com.cymelia.docushare.android.fragment.view.mode;

/**
 * Describes the possible view mode: {@link #LIST}, {@link #GRID} or {@link #PREVIEW}.
 */
public enum ViewMode {

    /**
     * setViewMode in ViewModeStrategyWrapper handles each constant. A constant without a case
     * there makes it throw.
     */
    LIST, GRID, PREVIEW;

    /**
     * Default view mode.
     */
    public static final ViewMode DEFAULT = GRID;
}
