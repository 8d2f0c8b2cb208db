package com.synonex.fmplugin.net;

// Callback for the results of an asynchronous WhoIS query
public interface WhoisNotification {

    /**
     * threadid names the query these results belong to.
     */
    public void whoisNotify(String results, String threadid);
}
