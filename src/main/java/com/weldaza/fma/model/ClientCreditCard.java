/*
 * Holds a client's stored card as plain strings: card type, the lastFour field, expiry month and
 * year, holder name and billing address. Every accessor stores and returns its value unchanged,
 * with no parsing or length check, so each format is whatever the server or the caller supplied.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class ClientCreditCard implements Serializable {

    private static final long serialVersionUID = -4542291237135435964L;
    private String cardType;
    /**
     * A String, so leading zeros survive as given.
     */
    private String lastFour;
    /**
     * Month and year are Strings too, so "03" and "3" count as different values, and comparing
     * expiry dates needs parsing by the caller.
     */
    private String expMonth;
    private String expYear;
    private String cardHolder;
    private String address;
    private String city;
    private String state;
    private String postalCode;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public String toString() {
        // Prints every field, nulls included.
        return "ClientCreditCard [cardType=" + cardType + ", lastFour=" + lastFour + ", expMonth=" + expMonth + ", expYear=" + expYear
                + ", cardHolder=" + cardHolder + ", address=" + address + ", city=" + city + ", state=" + state
                + ", postalCode=" + postalCode + "]";
    }
}
