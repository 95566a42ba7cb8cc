/*
 * Serializable record of one purchase line: when it was sold, what it was, its price and what was
 * paid. The values are stored as given, and nothing here relates one amount to the other.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of a client purchase.
 */
public class SaleItem implements Serializable {

    private static final long serialVersionUID = 4226495124111039751L;
    /**
     * The setter keeps the caller's Date object, so changing that object later also changes this
     * item.
     */
    private Date saleDateTime;
    private String description;
    /**
     * Both amounts are boxed and may be null; unlike the price getters of Service, nothing here
     * defaults them to zero.
     */
    private Double price;
    private Double amountPaid;

    public Date getSaleDateTime() {
        return saleDateTime;
    }

    public void setSaleDateTime(Date saleDateTime) {
        this.saleDateTime = saleDateTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(Double amountPaid) {
        this.amountPaid = amountPaid;
    }

    @Override
    public String toString() {
        return "SaleItem [saleDateTime=" + saleDateTime + ", description=" + description + ", price=" + price
                + ", amountPaid=" + amountPaid + "]";
    }
}
