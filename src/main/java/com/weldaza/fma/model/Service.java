/*
 * Serializable pricing option that can carry one discount. applyPromo checks a promo against the
 * service id and category, works out the discounted price and stores both; getPriceWithPromo then
 * returns that price, or the online price when no promo is applied. The three price getters turn
 * null into 0 and write it back, so toString shows 0.0 instead of null once they have been called.
 * Equality and hashing use only the id.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A pricing option the client can buy. The tax rate is a fraction (0.0825); tax included is the
 * tax amount already inside the price.
 */
public class Service implements Serializable {

    private static final long serialVersionUID = -1461626132132039251L;
    private String id;
    private String name;
    private Double onlinePrice;
    private Double taxRate;
    private Double taxIncluded;
    private String typeGroup;
    private Integer typeGroupID;
    private String description;
    private Integer categoryID;
    /**
     * Only applyPromo sets this, always together with priceWithPromo; there is no public setter,
     * and every applyPromo call clears both first.
     */
    private MBOPromo appliedPromo;
    private Double priceWithPromo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnlinePrice(Double onlinePrice) {
        this.onlinePrice = onlinePrice;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    public void setTaxIncluded(Double taxIncluded) {
        this.taxIncluded = taxIncluded;
    }

    public String getTypeGroup() {
        return typeGroup;
    }

    public void setTypeGroup(String typeGroup) {
        this.typeGroup = typeGroup;
    }

    public Integer getTypeGroupID() {
        return typeGroupID;
    }

    public void setTypeGroupID(Integer typeGroupID) {
        this.typeGroupID = typeGroupID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(Integer categoryID) {
        this.categoryID = categoryID;
    }

    public MBOPromo getAppliedPromo() {
        return appliedPromo;
    }

    public Double getOnlinePrice() {
        // Stores 0 in place of null, so sorting and promo math never unbox a null price.
        if (onlinePrice == null) {
            onlinePrice = 0d;
        }
        return onlinePrice;
    }

    public Double getTaxRate() {
        if (taxRate == null) {
            taxRate = 0d;
        }
        return taxRate;
    }

    public Double getTaxIncluded() {
        if (taxIncluded == null) {
            taxIncluded = 0d;
        }
        return taxIncluded;
    }

    /**
     * The online price less the applied promo; the online price when no promo is applied.
     */
    public Double getPriceWithPromo() {
        return appliedPromo == null || priceWithPromo == null ? getOnlinePrice() : priceWithPromo;
    }

    /**
     * Applies the promo when it matches this service and returns true. A promo that does not
     * match, or null, removes any promo applied before.
     */
    public boolean applyPromo(MBOPromo promo) {
        // Cleared first so that a rejected promo leaves no earlier discount behind.
        appliedPromo = null;
        priceWithPromo = null;
        // A null service id or category id on the promo matches anything; a set one must equal
        // this service's value exactly, e.g. a promo for category 5 is rejected by a service whose
        // category is null.
        if (promo == null || (promo.getServiceID() != null && !promo.getServiceID().equals(id))
                || (promo.getCategoryID() != null && !promo.getCategoryID().equals(categoryID))) {
            return false;
        }
        double price = getOnlinePrice();
        // The percent comes off before the fixed amount: price 50 with 10 percent and 5 off gives
        // 50 - 5 = 45, then 45 - 5 = 40.
        if (promo.getDiscountPercent() != null) {
            price -= price * promo.getDiscountPercent() / 100d;
        }
        if (promo.getDiscountAmount() != null) {
            price -= promo.getDiscountAmount();
        }
        appliedPromo = promo;
        // Rounds to cents, then floors at zero: 3.456 becomes 3.46, and a result of -2 becomes 0.
        priceWithPromo = Math.max(0d, Math.round(price * 100d) / 100d);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Service)) {
            return false;
        }
        // Two services with null ids are equal; name, price and promo play no part.
        return id == null ? ((Service) o).id == null : id.equals(((Service) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Service [id=" + id + ", name=" + name + ", onlinePrice=" + onlinePrice
                + ", taxRate=" + taxRate + ", taxIncluded=" + taxIncluded + ", typeGroup=" + typeGroup + ", typeGroupID=" + typeGroupID + ", description=" + description + ", categoryID=" + categoryID
                + ", appliedPromo=" + appliedPromo + ", priceWithPromo=" + priceWithPromo + "]";
    }
}
