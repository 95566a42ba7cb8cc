/*
 * Extends the shared response with the Facebook link record, so reaching the client takes two
 * getters, getClientFacebook and then getMBOClient, and either may return null.
 */
package com.weldaza.fma.model;

public class ClientFacebookIDResponse extends BaseMindBodyResponse {

    /**
     * Stays null when the response carries none; isSuccess on the base reports the status
     * separately.
     */
    private ClientFacebook clientFacebook;

    public ClientFacebook getClientFacebook() {
        return clientFacebook;
    }

    public void setClientFacebook(ClientFacebook clientFacebook) {
        this.clientFacebook = clientFacebook;
    }

    @Override
    public String toString() {
        return "ClientFacebookIDResponse [clientFacebook=" + clientFacebook
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
