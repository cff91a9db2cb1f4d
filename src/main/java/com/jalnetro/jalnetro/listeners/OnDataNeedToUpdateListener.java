package com.jalnetro.jalnetro.listeners;

/**
 * Lets a child fragment tell its parent that data has changed.
 */
public interface OnDataNeedToUpdateListener  {
  /*
   * Called from child fragment. Indicates that data was updated and parent
   * fragment need to refresh data too
   */
  public void onDataNeedToUpdate();
}
