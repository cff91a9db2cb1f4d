package com.jalnetro.jalnetro.beans;

/**
 * Whether the app should be updated, and whether the update is forced.
 */
public class NeedUpdateBeen {

    /**
     * Both flags are false until their setters run.
     */
    private boolean mNeedUpdate;
    private boolean mForceUpdate;

    public void setNeedUpdate(boolean needUpdate) {
        mNeedUpdate = needUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }
}
