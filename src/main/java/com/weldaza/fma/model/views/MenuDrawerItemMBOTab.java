/*
 * Drawer row backed by a booking tab and fixed to the primary type. Its title and menu id fall
 * back to the tab's values.
 */
package com.weldaza.fma.model.views;

import com.weldaza.fma.model.MBOTab;

/**
 * A booking tab in the drawer. Title and menu id come from the tab unless set on the item.
 */
public class MenuDrawerItemMBOTab extends MenuDrawerItem {

    private MBOTab scheduleTabInfo;

    public MenuDrawerItemMBOTab() {
        setType(MenuDrawerItemType.primary);
    }

    public MBOTab getScheduleTabInfo() {
        return scheduleTabInfo;
    }

    public void setScheduleTabInfo(MBOTab scheduleTabInfo) {
        this.scheduleTabInfo = scheduleTabInfo;
    }

    @Override
    public String getTitle() {
        // A title set on the item wins even when the tab has a name; only a null title falls
        // through to the tab.
        if (super.getTitle() == null && scheduleTabInfo != null) {
            return scheduleTabInfo.getName();
        }
        return super.getTitle();
    }

    @Override
    public int getMenuID() {
        // Here 0 means unset, so an explicit menu id of 0 is also replaced by the tab id, e.g. a
        // tab id of 7 gives 7.
        if (super.getMenuID() == 0 && scheduleTabInfo != null && scheduleTabInfo.getTabID() != null) {
            return scheduleTabInfo.getTabID();
        }
        return super.getMenuID();
    }

    @Override
    public String toString() {
        return "MenuDrawerItemMBOTab [scheduleTabInfo=" + scheduleTabInfo + ", " + super.toString() + "]";
    }
}
