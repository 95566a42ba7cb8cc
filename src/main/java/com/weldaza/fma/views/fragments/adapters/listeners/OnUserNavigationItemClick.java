package com.weldaza.fma.views.fragments.adapters.listeners;

/**
 * Told which action-bar navigation item the user picked.
 */
public interface OnUserNavigationItemClick {

    /**
     * @param itemSelected the string resource id of the picked item.
     */
    public void itemSelected(Integer itemSelected);
}
