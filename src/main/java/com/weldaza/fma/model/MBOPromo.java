/*
 * Stores one promo's id, code, targets and discount as boxed values, with no logic of its own. Any
 * matching or price calculation is done by callers reading these getters.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A promotion code. A null service or category id means the promo applies to any. The
 * discount is either an amount or a percentage of the online price.
 */
public class MBOPromo implements Serializable {

    private static final long serialVersionUID = -988785467738272655L;
    private Integer id;
    private String code;
    /**
     * The service id is a String while categoryID is an Integer, so callers must compare each
     * target using its own type.
     */
    private String serviceID;
    private Integer categoryID;
    /**
     * Both discount fields are boxed Doubles, and nothing here makes them exclusive. As a
     * percentage, discountPercent 10.0 on an online price of 50.0 means 5.0 off.
     */
    private Double discountAmount;
    private Double discountPercent;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public Integer getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(Integer categoryID) {
        this.categoryID = categoryID;
    }

    public Double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(Double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public Double getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(Double discountPercent) {
        this.discountPercent = discountPercent;
    }

    @Override
    public String toString() {
        return "MBOPromo [id=" + id + ", code=" + code + ", serviceID=" + serviceID + ", categoryID=" + categoryID
                + ", discountAmount=" + discountAmount + ", discountPercent=" + discountPercent + "]";
    }
}
