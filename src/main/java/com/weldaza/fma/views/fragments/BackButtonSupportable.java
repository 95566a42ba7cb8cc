package com.weldaza.fma.views.fragments;

/**
 * A top-level fragment that may handle the back key itself.
 */
public interface BackButtonSupportable {

    /**
     * @return true when the press was consumed by the fragment.
     */
    public boolean backButtonPressed();
}
