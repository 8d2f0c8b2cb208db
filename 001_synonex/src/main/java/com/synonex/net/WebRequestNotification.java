package com.synonex.net;

// Callback for a finished AcmeWebClient request
public interface WebRequestNotification {

    /**
     * Reports the client that ran the request and whether it succeeded.
     */
    public void webRequestComplete(AcmeWebClient client, boolean success);
}
