/*
 * Mutable record of one saved server account: connection settings (scheme, host, port, service
 * document path) and login credentials, which SessionHelper reads to build session parameters.
 */
package com.cymelia.docushare.android.model.bean;

public class Account {

    //------------------------------------------------------------------------------------------------------------------
    // Site account
    //------------------------------------------------------------------------------------------------------------------

    public String id;
    public String description;
    public boolean https;
    public String serverAddress;
    public String port;
    public String domain;
    public String serviceDocument;
    public String username;
    public String password;

    //------------------------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // The description alone is the text form, so this returns null when no description is set.
        return description;
    }
}
