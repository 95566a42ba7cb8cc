/*
 * Holds a studio client's profile: name, email, postal address, photo URL, three phone numbers,
 * inactive flag, account balance, stored card, server messages and the code of the last requested
 * action. Most getters return fields as stored. The phone, inactive, balance and messages getters
 * replace a null field with a default on first read and keep it, so reading them changes the
 * object. isActionFailed turns the action code into a yes or no, using a constant defined on
 * ClassData.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Client implements Serializable {

    private static final long serialVersionUID = -1903258815854398391L;
    /**
     * A String, unlike the numeric ids of the other models.
     */
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String addressLine1;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String photoURL;
    private String mobilePhone;
    private String homePhone;
    private String workPhone;
    private Boolean inactive;
    private Double accountBalance;
    /**
     * Held by reference; the card's own fields appear inside this class's toString.
     */
    private ClientCreditCard clientCreditCard;
    private List<String> messages;
    private String action;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public void setInactive(Boolean inactive) {
        this.inactive = inactive;
    }

    public void setAccountBalance(Double accountBalance) {
        this.accountBalance = accountBalance;
    }

    public ClientCreditCard getClientCreditCard() {
        return clientCreditCard;
    }

    public void setClientCreditCard(ClientCreditCard clientCreditCard) {
        this.clientCreditCard = clientCreditCard;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Writes "" into the field the first time it is read as null, so a later toString shows ""
     * rather than null; the home and work phone getters below do the same.
     */
    public String getMobilePhone() {
        if (mobilePhone == null) {
            mobilePhone = "";
        }
        return mobilePhone;
    }

    public String getHomePhone() {
        if (homePhone == null) {
            homePhone = "";
        }
        return homePhone;
    }

    public String getWorkPhone() {
        if (workPhone == null) {
            workPhone = "";
        }
        return workPhone;
    }

    /**
     * A missing flag is stored and returned as false, so an unset client never reads as inactive.
     */
    public Boolean getInactive() {
        if (inactive == null) {
            inactive = false;
        }
        return inactive;
    }

    /**
     * Null becomes 0.0 and stays stored; a balance set to 12.5 comes back as 12.5.
     */
    public Double getAccountBalance() {
        if (accountBalance == null) {
            accountBalance = 0d;
        }
        return accountBalance;
    }

    /**
     * Creates and stores an empty list on first read. The stored list itself is returned, so items
     * a caller adds stay on this client.
     */
    public List<String> getMessages() {
        if (messages == null) {
            messages = new ArrayList<String>();
        }
        return messages;
    }

    /**
     * True when the server reports that the requested action failed for this client.
     */
    public boolean isActionFailed() {
        // Calling equals on the constant gives false for a null action instead of throwing; the
        // result is true only when the action equals ClassData.ACTION_CODE_FAILED exactly.
        return ClassData.ACTION_CODE_FAILED.equals(action);
    }

    @Override
    public String toString() {
        // Reads the fields directly, not through the defaulting getters, so output depends on
        // whether those getters have already run.
        return "Client [id=" + id + ", firstName=" + firstName + ", lastName=" + lastName + ", email=" + email
                + ", addressLine1=" + addressLine1 + ", city=" + city + ", state=" + state + ", postalCode=" + postalCode
                + ", country=" + country + ", photoURL=" + photoURL + ", mobilePhone=" + mobilePhone + ", homePhone=" + homePhone
                + ", workPhone=" + workPhone + ", inactive=" + inactive + ", accountBalance=" + accountBalance + ", clientCreditCard=" + clientCreditCard
                + ", messages=" + messages + ", action=" + action + "]";
    }
}
