/*
 * Orders perks by point value, lowest first or highest first.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Perk;

import java.util.Comparator;

public enum PerkSortOrder {
    POINT_ASC,
    POINT_DESC;

    public Comparator<Perk> getComparator() {
        return new Comparator<Perk>() {
            @Override
            public int compare(Perk lhs, Perk rhs) {
                // A three-way comparison written out by hand; POINT_DESC negates it, so equal
                // points still give 0 in both orders.
                int byPoints = lhs.getPoints() < rhs.getPoints() ? -1 : (lhs.getPoints() == rhs.getPoints() ? 0 : 1);
                return PerkSortOrder.this == POINT_ASC ? byPoints : -byPoints;
            }
        };
    }
}
