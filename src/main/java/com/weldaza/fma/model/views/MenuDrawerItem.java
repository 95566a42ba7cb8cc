/*
 * Mutable description of one drawer row. Subclasses fix the row type in their constructors and may
 * override getTitle or getMenuID, so code should read these values through the getters rather than
 * rely on the stored fields. A row may hold a list of child rows and also carries a canCollapse
 * flag.
 */
package com.weldaza.fma.model.views;

import java.util.ArrayList;

/**
 * One row of the navigation drawer. Its type picks the row layout; the menu id (a string
 * resource id) tells which screen the row opens.
 */
public class MenuDrawerItem {

    public enum MenuDrawerItemType {
        logo,
        user,
        header,
        primary,
        section
    }

    private MenuDrawerItemType type;
    private String title;
    /**
     * Both int ids default to 0 when unset; MenuDrawerItemMBOTab treats a menu id of 0 as not set.
     */
    private int menuID;
    private int iconResource;
    /**
     * Null unless set; the setter keeps the caller's list, so later edits to that list show
     * through here.
     */
    private ArrayList<MenuDrawerItem> submenu;
    private boolean canCollapse;

    public MenuDrawerItemType getType() {
        return type;
    }

    public void setType(MenuDrawerItemType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMenuID() {
        return menuID;
    }

    public void setMenuID(int menuID) {
        this.menuID = menuID;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public ArrayList<MenuDrawerItem> getSubmenu() {
        return submenu;
    }

    public void setSubmenu(ArrayList<MenuDrawerItem> submenu) {
        this.submenu = submenu;
    }

    public boolean canCollapse() {
        return canCollapse;
    }

    public void setCanCollapse(boolean canCollapse) {
        this.canCollapse = canCollapse;
    }

    @Override
    public String toString() {
        return "MenuDrawerItem [type=" + type + ", title=" + title + ", menuID=" + menuID + ", iconResource="
                + iconResource + ", submenu=" + submenu + ", canCollapse=" + canCollapse + "]";
    }
}
