/*
 * Drawer row for the signed-in client, fixed to the user type. It carries the client object, a
 * flag that hides the photo and a click listener for the membership card button, all supplied by
 * whoever builds the row.
 */
package com.weldaza.fma.model.views;

import android.view.View;

import com.weldaza.fma.model.Client;

/**
 * The drawer row of the logged-in member: name, photo and a button for the membership card.
 */
public class MenuDrawerItemClient extends MenuDrawerItem {

    private Client mboClient;
    private boolean hideUserPhoto;
    /**
     * Null unless set; check it before attaching it to a view.
     */
    private View.OnClickListener membershipCardOnClickListener;

    public MenuDrawerItemClient() {
        setType(MenuDrawerItemType.user);
    }

    public Client getMboClient() {
        return mboClient;
    }

    public void setMboClient(Client mboClient) {
        this.mboClient = mboClient;
    }

    public boolean hideUserPhoto() {
        return hideUserPhoto;
    }

    public void setHideUserPhoto(boolean hideUserPhoto) {
        this.hideUserPhoto = hideUserPhoto;
    }

    public View.OnClickListener getMembershipCardOnClickListener() {
        return membershipCardOnClickListener;
    }

    public void setMembershipCardOnClickListener(View.OnClickListener membershipCardOnClickListener) {
        this.membershipCardOnClickListener = membershipCardOnClickListener;
    }

    @Override
    public String toString() {
        // Leaves out the listener and appends the base row fields.
        return "MenuDrawerItemClient [mboClient=" + mboClient + ", hideUserPhoto=" + hideUserPhoto + ", "
                + super.toString() + "]";
    }
}
