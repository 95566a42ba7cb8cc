/*
 * Wraps one studio client in a serializable holder whose single field is read and written through
 * getMBOClient and setMBOClient, and stays null until set.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The studio client linked to a Facebook account.
 */
public class ClientFacebook implements Serializable {

    private static final long serialVersionUID = -4582124476030971087L;
    private Client mboClient;

    public Client getMBOClient() {
        return mboClient;
    }

    public void setMBOClient(Client mboClient) {
        this.mboClient = mboClient;
    }

    @Override
    public String toString() {
        return "ClientFacebook [mboClient=" + mboClient + "]";
    }
}
