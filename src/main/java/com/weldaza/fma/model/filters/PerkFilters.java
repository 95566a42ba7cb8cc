/*
 * Static predicates for perk lists; the private constructor keeps the class from being
 * instantiated.
 */
package com.weldaza.fma.model.filters;

import com.weldaza.fma.model.Perk;

public class PerkFilters {

    private PerkFilters() {
    }

    /**
     * True when the perk is of the given type (EARN or REDEEM).
     */
    public static boolean filterByType(Perk perk, String type) {
        // A null type never matches; the perk's own type is compared ignoring case.
        return type != null && type.equalsIgnoreCase(perk.getType());
    }

    /**
     * True when the perk must not be shown: it is inactive or worth no points.
     */
    public static boolean filterValues(Perk perk) {
        // An active value of null counts as shown; only an explicit false hides the perk.
        return Boolean.FALSE.equals(perk.getActive()) || perk.getPoints() <= 0;
    }
}
