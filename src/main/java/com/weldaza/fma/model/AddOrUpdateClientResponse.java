/*
 * Carries the answer to creating or updating a client: the shared status fields plus the client
 * the server returned. It also turns the server's "already in use" failure into a specific
 * user-facing string resource.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

public class AddOrUpdateClientResponse extends BaseMindBodyResponse {

    private Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public int getHumanizedMessageResource() {
        // Only a failed response is checked, and the match is a case-sensitive substring. Status
        // "Error" with message "Email already in use" gives create_account_email_in_use; a null
        // message, other text, or a successful status falls through to the base, which gives
        // empty_message.
        if (!isSuccess() && getMessage() != null && getMessage().contains("already in use")) {
            return R.string.create_account_email_in_use;
        }
        return super.getHumanizedMessageResource();
    }

    @Override
    public String toString() {
        // The inherited fields are private to the base, so they are read through their getters.
        return "AddOrUpdateClientResponse [client=" + client
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
