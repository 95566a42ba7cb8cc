/*
 * Extends the shared response with the classes the checkout produced and the penny difference,
 * which reads as 0 when absent, so callers can test it without a null check.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * Answer of CheckoutShoppingCart. When the server refuses the payment amount, the penny
 * difference holds the amount it wants instead; otherwise it is 0.
 */
public class CheckoutShoppingCartResponse extends BaseMindBodyResponse {
    /**
     * Null until set; the getter returns the stored list itself, not a copy.
     */
    private List<ClassData> classes;
    private Double pennyDiff;

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }

    /**
     * Unboxes the stored value: null becomes 0.0, and a stored 0.01 comes back as 0.01.
     */
    public double getPennyDiff() {
        return pennyDiff == null ? 0d : pennyDiff;
    }

    public void setPennyDiff(Double pennyDiff) {
        this.pennyDiff = pennyDiff;
    }

    @Override
    public String toString() {
        return "CheckoutShoppingCartResponse [classes=" + classes + ", pennyDiff=" + pennyDiff + ", getStatus()="
                + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
