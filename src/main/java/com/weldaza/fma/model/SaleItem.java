package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of a client purchase.
 */
public class SaleItem implements Serializable {

    private static final long serialVersionUID = 4226495124111039751L;
    private Long saleID;
    private Date saleDateTime;
    private String description;
    private Double price;
    private Double amountPaid;
    private Double discount;
    private Double tax;
    private Integer quantity;
    private Boolean returned;

    public Long getSaleID() {
        return saleID;
    }

    public void setSaleID(Long saleID) {
        this.saleID = saleID;
    }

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

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public Double getTax() {
        return tax;
    }

    public void setTax(Double tax) {
        this.tax = tax;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Boolean getReturned() {
        return returned;
    }

    public void setReturned(Boolean returned) {
        this.returned = returned;
    }

    @Override
    public String toString() {
        return "SaleItem [saleID=" + saleID + ", saleDateTime=" + saleDateTime + ", description=" + description + ", price=" + price
                + ", amountPaid=" + amountPaid + ", discount=" + discount + ", tax=" + tax + ", quantity=" + quantity
                + ", returned=" + returned + "]";
    }
}
