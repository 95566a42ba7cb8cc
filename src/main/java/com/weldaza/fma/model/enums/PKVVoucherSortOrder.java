/*
 * Supplies a Comparator that orders vouchers by expire date, earliest first.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.PKVVoucher;

import java.util.Comparator;

public enum PKVVoucherSortOrder {
    EXP_DATE_ASC;

    /**
     * Vouchers without an expire date sort last.
     */
    public Comparator<PKVVoucher> getComparator() {
        return new Comparator<PKVVoucher>() {
            @Override
            public int compare(PKVVoucher lhs, PKVVoucher rhs) {
                if (lhs.getExpireDate() == null || rhs.getExpireDate() == null) {
                    // A null date against a set date gives 1 when lhs is null and -1 when rhs is
                    // null, which puts undated vouchers after all dated ones; two nulls tie.
                    return lhs.getExpireDate() == null ? (rhs.getExpireDate() == null ? 0 : 1) : -1;
                }
                return lhs.getExpireDate().compareTo(rhs.getExpireDate());
            }
        };
    }
}
