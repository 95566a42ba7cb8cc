/*
 * Carries a single Client as the payload of an account-balances answer, on top of the status,
 * message and paging fields of BaseMindBodyResponse. toString lists the client together with those
 * inherited values.
 */
package com.weldaza.fma.model;

public class GetClientAccountBalancesResponse extends BaseMindBodyResponse {

    private Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return "GetClientAccountBalancesResponse [client=" + client
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
