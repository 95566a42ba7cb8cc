/*
 * Stores an email and a boxed point balance.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A client's loyalty connection and point balance.
 */
public class PKVEntity implements Serializable {

    private static final long serialVersionUID = -2658823111732202881L;
    private String email;
    private Integer balance;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }

    public int getBalance() {
        // A missing balance reads as 0, so callers cannot tell an unset balance from zero points.
        // toString still prints the raw null.
        return balance == null ? 0 : balance;
    }

    @Override
    public String toString() {
        return "PKVEntity [email=" + email + ", balance=" + balance + "]";
    }
}
