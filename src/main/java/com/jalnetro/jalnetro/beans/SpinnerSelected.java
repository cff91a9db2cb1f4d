package com.jalnetro.jalnetro.beans;

/**
 * The position selected in the spinner of one addon group, kept while the addons panel is rebuilt.
 */
public class SpinnerSelected {

    /**
     * Both values are final. A changed selection needs a new instance, never an edit of a kept
     * one.
     */
    private final int mAddonIndex;
    private final int mSelectedPosition;

    public SpinnerSelected(int addonIndex, int selectedPosition) {
        mAddonIndex = addonIndex;
        mSelectedPosition = selectedPosition;
    }

    public int getAddonIndex() {
        return mAddonIndex;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }
}
