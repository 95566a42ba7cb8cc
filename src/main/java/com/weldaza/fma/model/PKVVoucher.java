/*
 * One loyalty voucher with its code, status string, expiry date, perk title and location name,
 * Serializable so it can be passed or stored whole. Only the status has logic here; everything
 * else is plain storage.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

public class PKVVoucher implements Serializable {

    private static final long serialVersionUID = -4560267404013131003L;
    /**
     * Status text of a voucher that has not been used; isUnused compares against it without regard
     * to case.
     */
    public static final String STATUS_UNUSED = "UNUSED";

    private String voucherCode;
    private String voucherStatus;
    /**
     * java.util.Date is mutable, and the getter and setter pass the same object, so changing a
     * returned date changes this voucher.
     */
    private Date expireDate;
    private String perkTitle;
    private String locationName;

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public String getVoucherStatus() {
        return voucherStatus;
    }

    public void setVoucherStatus(String voucherStatus) {
        this.voucherStatus = voucherStatus;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getPerkTitle() {
        return perkTitle;
    }

    public void setPerkTitle(String perkTitle) {
        this.perkTitle = perkTitle;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public boolean isUnused() {
        // Called on the constant, so a null status yields false instead of throwing. "unused" and
        // "UNUSED" both count, while "USED" does not.
        return STATUS_UNUSED.equalsIgnoreCase(voucherStatus);
    }

    @Override
    public String toString() {
        return "PKVVoucher [voucherCode=" + voucherCode + ", voucherStatus=" + voucherStatus + ", expireDate=" + expireDate + ", perkTitle=" + perkTitle
                + ", locationName=" + locationName + "]";
    }
}
