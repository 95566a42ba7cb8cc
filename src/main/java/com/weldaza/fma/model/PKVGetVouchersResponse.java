/*
 * Holds the expanded vouchers of a loyalty answer beside the success flag and errors.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's vouchers, with perk and location expanded inline.
 */
public class PKVGetVouchersResponse extends PKVBaseResponse {
    private List<PKVVoucher> expanded;

    public List<PKVVoucher> getExpanded() {
        // Null is replaced by a stored empty list, so callers may iterate a response with no
        // vouchers. Additions through the returned list stay in this object.
        if (expanded == null) {
            expanded = new ArrayList<PKVVoucher>();
        }
        return expanded;
    }

    public void setExpanded(List<PKVVoucher> expanded) {
        this.expanded = expanded;
    }

    @Override
    public String toString() {
        return "PKVGetVouchersResponse [expanded=" + expanded + ", " + super.toString() + "]";
    }
}
