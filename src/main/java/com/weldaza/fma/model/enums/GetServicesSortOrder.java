/*
 * Maps each sort setting to a Comparator over services: by name ignoring case, or by online price
 * in ascending or descending order.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Service;

import java.util.Comparator;

/**
 * How the buy-services list is sorted (gym setting get_services_sort_order).
 */
public enum GetServicesSortOrder {
    ALPHABETICALLY,
    PRICE_ASC,
    PRICE_DESC;

    public Comparator<Service> getComparator() {
        return new Comparator<Service>() {
            @Override
            public int compare(Service lhs, Service rhs) {
                if (GetServicesSortOrder.this == ALPHABETICALLY) {
                    // Null names compare as empty strings, so unnamed services sort first in the
                    // alphabetical order.
                    String l = lhs.getName() == null ? "" : lhs.getName();
                    String r = rhs.getName() == null ? "" : rhs.getName();
                    return l.compareToIgnoreCase(r);
                }
                // getOnlinePrice turns null into 0, so unpriced services count as free; the
                // descending order simply negates the ascending result.
                int byPrice = lhs.getOnlinePrice().compareTo(rhs.getOnlinePrice());
                return GetServicesSortOrder.this == PRICE_ASC ? byPrice : -byPrice;
            }
        };
    }
}
