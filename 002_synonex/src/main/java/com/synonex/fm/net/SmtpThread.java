/*
 * Sends one message on its own thread through a Transport taken from the session, and passes each
 * delivery event the transport reports to a shared SMTPLogger queue. The constructor increments
 * SMTPClient's thread count and run's finally block decrements it, so each started thread balances
 * the count. setSession must be called before start.
 */
package com.synonex.fm.net;

import com.synonex.fm.FMPluginBroker;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class SmtpThread extends Thread implements TransportListener {

    public Message fMessage = null;

    private Session fSession = null;

    private SMTPLogger fLogger = null;

    private TransportEvent messageStatus = null;

    /**
     * The count rises when the object is built, not when the thread starts.
     */
    public SmtpThread(Message message) {
	fMessage = message;
	SMTPClient.incrementThreadCount();
    }

    public void setSession(Session session) {
	fSession = session;
    }

    public void setLogger(SMTPLogger logger) {
	fLogger = logger;
    }

    public void run() {
	Transport transport = null;
	try {
	    // Everything appears to be OK, let's try to send it
	    if (fSession == null)
		System.out.println("fSession null!");
	    transport = fSession.getTransport();
	    if (transport == null)
		System.out.println("Transport null");
	    // Registering before sending lets the transport report results through the callbacks
	    // below.
	    transport.addTransportListener(this);

	    transport.connect();
	    transport.sendMessage(fMessage, fMessage.getAllRecipients());
	    // Wait a bit before closing
	    try {
		Thread.sleep(5);
	    } catch (InterruptedException ex) {

	    }
	} catch (SendFailedException sfe) {
	    // SendFailedException is caught ahead of MessagingException, so this case only writes
	    // debug output and queues no event of its own.
	    if (FMPluginBroker._debug) {
		Address[] invalidAddrs = sfe.getInvalidAddresses();
		if (invalidAddrs != null) {
		    FMPluginBroker.debug(this, "Error sending message, Invalid Addresses: ");
		    for (int i = 0; i < invalidAddrs.length; i++)
			FMPluginBroker.debug(this, invalidAddrs[i].toString());
		}
		Address[] unsentAddrs = sfe.getValidUnsentAddresses();
		if (unsentAddrs != null) {
		    FMPluginBroker.debug(this, "Error sending message, Valid UNSENT addresses: ");
		    for (int i = 0; i < unsentAddrs.length; i++)
			FMPluginBroker.debug(this, unsentAddrs[i].toString());
		}
		Address[] sentAddrs = sfe.getValidSentAddresses();
		if (sentAddrs != null) {
		    FMPluginBroker.debug(this, "Error sending message, Valid SENT addresses: ");
		    for (int i = 0; i < sentAddrs.length; i++)
			FMPluginBroker.debug(this, sentAddrs[i].toString());
		}
	    }
	} catch (MessagingException ex) {
	    try {
		// Other failures are logged as a NOT_DELIVERED event with no sent addresses, every
		// recipient as valid but unsent, and no invalid ones.
		messageNotDelivered(
		    new TransportEvent(transport, TransportEvent.MESSAGE_NOT_DELIVERED, null,
		    fMessage.getAllRecipients(), null, fMessage));
	    } catch (MessagingException mex) {
		System.out.println("Error while creating TransportEvent: " +
		mex.getMessage() + "\r Original Exception: " +
		    ex.getMessage());
	    }
	    ex.printStackTrace();
	} finally {
	    try {
		if (transport != null)
		    transport.close();
	    } catch (MessagingException ex) {
	    }
	    // Runs on success or failure, matching the constructor's increment.
	    SMTPClient.decrementThreadCount();
	}
    }

    /**
     * Last event passed to logEvent, or null until one arrives.
     */
    public TransportEvent messageStatus() {
	return messageStatus;
    }

    private void logEvent(TransportEvent event) {

	messageStatus = event;
	if (fLogger != null) {
	    if (FMPluginBroker._debug) {
		FMPluginBroker.debug(this, "Received Transport event: "
			+ event.toString());
	    }
	    fLogger.queueEvent(event, fMessage);
	    // Interrupting cuts the logger's long sleep short so the queued event is written soon.
	    fLogger.interrupt();
	} else
	    System.out.println("fLogger is null!");
    }

    public void messageDelivered(TransportEvent e) {
	logEvent(e);
    }

    public void messageNotDelivered(TransportEvent e) {
	logEvent(e);
    }

    public void messagePartiallyDelivered(TransportEvent e) {
	logEvent(e);
    }

    public Message getMessage() {
	return fMessage;
    }
}
