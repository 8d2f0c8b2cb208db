/*
 * Runs a whois lookup over a plain TCP socket: it sends the query line to a whois server and
 * collects the text reply. The lookup can run synchronously through whois() or on its own thread
 * through start(). In the thread case, run() passes the reply and the thread ID to a
 * WhoisNotification callback. Query, server, ID and callback must be set before start(), because
 * run() reads the fields as they stand at that point.
 */
package com.synonex.fmplugin.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.net.whois.WhoisClient;

public class WhoIS extends Thread {
    protected String Query = "";
    protected String WhoisServer = "rs.internic.net";
    protected WhoisNotification Notifier = null;	//	Callback object for async results
    protected String ThreadID = null;             //  Arbitrary ID of thread - so app can correlate
                                                  //	results to this Whois query.
    protected boolean ReturnResults = true;		//  User can specify whether results are returned or not

    public WhoIS() {
    
    }
    
    /**
     * The setters ignore null, so a null query or server keeps the field's initial value.
     */
    public WhoIS(String query, String whoisServer, String threadID) {
        setQuery(query);
        setWhoisServer(whoisServer);
        setThreadId(threadID);
    }
    
    public void run() {
        try {
            String results = whois();
            // Network failures still reach the callback, because whois() returns the exception
            // text as its result instead of throwing.
            if (Notifier != null && ReturnResults) {
                Notifier.whoisNotify(results, getThreadId());
            }
        } catch (Exception ex) {
            // An exception from whois() or from the callback is only printed, and no notification
            // is sent.
            System.out.println("Whois Exception: "+ex.getMessage());
        }
    }

    public void setReturnResults(boolean returnResults) {
        ReturnResults = returnResults;
    }

    public void setWhoisNotification(WhoisNotification notify) {
        Notifier = notify;
    }
    
    public String whois() {
        BufferedReader in = null;
        PrintWriter out = null;
        StringBuffer sb = new StringBuffer();
        String whoisServer = WhoisServer;
        
        // setWhoisServer accepts an empty string, so an empty server name can arrive here and
        // falls back to the default server.
        if (whoisServer == null || whoisServer.length()==0) {
        	whoisServer = "rs.internic.net";
        }
        Socket s = null;
        try {
            // WhoisClient.DEFAULT_PORT is the standard whois port, 43.
            s = new Socket(whoisServer, WhoisClient.DEFAULT_PORT);
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
            in = new BufferedReader(new InputStreamReader(s.getInputStream()));            
            // The query is terminated with CRLF as the whois protocol expects. The flush pushes it
            // out before the blocking reads start.
            out.print(Query + "\r\n");
            out.flush();

            String inStr = null;
            // Reads until the server closes the connection. Each line gets a lone "\r", so a
            // two-line reply "a", "b" becomes "a\rb\r".
            while ((inStr = in.readLine()) != null) {
                sb.append(inStr + "\r");
            }
        } catch (SocketException se) {
        //	network error while talking to the server
            return se.toString();
        } catch (IOException ioe) {
            return ioe.toString();
        } finally {
            try {
                if (s != null)
                    s.close();
            } catch (Exception ioex) {
                ;
            }
        }        
        return sb.toString();
    }

    public void setThreadId(String threadID) {
        ThreadID = threadID;
    }
    
    public String getThreadId() {
        return ThreadID;
    }
    
    public void setWhoisServer(String whoisServer) {
        if (whoisServer != null) {
            WhoisServer = whoisServer;
        }
    }
    
    public String getWhoisServer() {
        return WhoisServer;
    }
    
    public void setQuery(String query) {
        if (query != null) 
            Query = query;
    }
    
    public String getQuery() {
        return Query;
    }
}
