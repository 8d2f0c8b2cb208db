package com.synonex.fm.net;

import com.synonex.fm.FMPluginBroker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Background thread that drains queued mail transport events into a tab-separated log file in the
 * preferences directory. Senders queue events and interrupt this thread to wake it early.
 */
public class SMTPLogger extends Thread {

    private Vector Events = new Vector();

    private File LogFile = null;

    private String LOGFILE_BASE = "SMTP Mail Log";

    private String LOGFILE_SUFFIX = ".txt";

    private String LOGFILE_NAME = LOGFILE_BASE + LOGFILE_SUFFIX;

    private PrintStream LogStream = null;

    /**
     * If the preferences directory is missing or the file cannot be opened, LogStream stays null
     * and queued events are still drained but never written.
     */
    SMTPLogger() {
	try {
	    if (FMPluginBroker._debug) {
		FMPluginBroker.debug(this, "SMTP Logger created");
	    }
	    File prefsDir = FMPluginBroker.getPreferencesDir();
	    if (prefsDir != null) {
		LogFile = new File(prefsDir, LOGFILE_NAME);

		// Now open a stream so that we can write to the log
		// file
		LogStream = openLogFile(LogFile);
	    } else {
		System.out.println(this.toString()
			+ " Error getting preferences directory");
	    }
	} catch (Exception ex) {
	    System.out.println("ERROR while initializing SMTP Logging: "
		    + ex.getMessage());
	}
    }

    public void run() {
	for (;;) {
	    // Sleep for 500 seconds (or until some other process wakes us
	    // by interrupting the thread).
	    try {
		// 500 * 1000 ms is 500 seconds. An interrupt from a sender ends the sleep at once, and the
		// queue is drained either way.
		Thread.sleep(500 * 1000);
	    } catch (InterruptedException ex) {
		// Do nothing here
	    }
	    // See if there's any messages to log
	    processQueue();
	}
    }

    /**
     * Holds this object's monitor for the whole drain, so queueEvent blocks until the queue is
     * empty. dequeueEvent re-enters the same monitor.
     */
    synchronized void processQueue() {
	MondoMailEvent mmEvent = null;
	try {
	    if (FMPluginBroker._debug) {
		FMPluginBroker.debug(this, "SMTP Logger processing Queue");
	    }

	    // Pull a message off the queue and log it
	    for (mmEvent = dequeueEvent(); mmEvent != null; mmEvent = dequeueEvent()) {
		logEvent(mmEvent);
	    }
	} catch (Exception ex) {
	    System.out.println("ERROR processing SMTP Event log: "
		    + ex.getMessage());
	}
    }

    private String formatAddresses(Address[] addresses) {
	// Format list of addresses to CSV
	if (addresses == null || addresses.length == 0)
	    return "";
	StringBuffer csv = new StringBuffer();
	// Only the first address's type is checked. If it is not an InternetAddress, the whole list is
	// written as an empty column.
	if (addresses[0] instanceof InternetAddress) {
	    csv.append(((InternetAddress) addresses[0]).getAddress());
	    if (addresses.length > 1) {
		for (int i = 1; i < addresses.length; i++)
		    csv.append("," + ((InternetAddress) addresses[i]).getAddress());
	    }
	} else {
	    System.out.println("Expected Internet address in SMTP Logger, didn't get it.");
	    return("");
	}
	return csv.toString();
    }

    // This method logs an event to the log file. It is called for
    // each queued TransportEvent from the Java Mail API.
    private void logEvent(MondoMailEvent mmEvent) {

	try {
	    if (FMPluginBroker._debug) {
		FMPluginBroker.debug(this, "SMTP Logger logging next event: "
			+ mmEvent.getEvent().toString());
	    }

	    if (LogStream == null && FMPluginBroker._debug) {
		FMPluginBroker.debug(this, "SMTP Logger: Log file stream is null");
	    }
	    if (LogStream == null)
		return;

	    // Columns are timestamp, type code, type name, message ID, sent, invalid and unsent, all
	    // separated by tabs.
	    String timeStamp = mmEvent.getEventTimestamp() + "\t";
	    MimeMessage msg = (MimeMessage) mmEvent.getMessage();
	    TransportEvent te = mmEvent.getEvent();
	    int eID = te.getType();
	    String eType = "";
	    Address[] invalidAddresses = te.getInvalidAddresses();
	    Address[] validUnsentAddresses = te.getValidUnsentAddresses();
	    Address[] validSentAddresses = te.getValidSentAddresses();

	    switch (eID) {
		case TransportEvent.MESSAGE_DELIVERED:
		    eType = "0\tDELIVERED\t";
		    break;
		case TransportEvent.MESSAGE_NOT_DELIVERED:
		    eType = "1\tNOT_DELIVERED\t";
		    break;
		case TransportEvent.MESSAGE_PARTIALLY_DELIVERED:
		    eType = "2\tPARTIALLY_DELIVERED\t";
		    break;
		default:
		    // Unknown event type is logged without a type column
		    break;
	    }

	    // A delivered message to two recipients gives
	    // "ts<TAB>0<TAB>DELIVERED<TAB>id<TAB>a@x,b@y<TAB><TAB>", with the invalid and unsent
	    // columns empty.
	    String logLine = timeStamp + eType + msg.getMessageID() + "\t";

	    if (validSentAddresses != null) {
		logLine += formatAddresses(validSentAddresses);
	    }
	    logLine += "\t";

	    if (invalidAddresses != null) {
		logLine += formatAddresses(invalidAddresses);
	    }
	    logLine += "\t";

	    if (validUnsentAddresses != null) {
		logLine += formatAddresses(validUnsentAddresses);
	    }
	    LogStream.println(logLine);
	} catch (Exception ex) {
	    System.out.println("ERROR while logging SMTP event: "
		    + ex.getMessage());
	}
    }

    // This method is called by the SmtpThread when it receives
    // a TransportEvent message. When called this method adds
    // the given event to the queue, and then pokes the logging
    // thread so that it will wake up and log the event. The timing
    // of when the logging thread actually processes the queue depends
    // on other threads being blocked, and this one being released, which
    // is controlled by the JVM/java thread process.
    public synchronized void queueEvent(TransportEvent event, Message message) {
	try {
	    if (FMPluginBroker._debug) {
		FMPluginBroker.debug(this, "Queueing new SMTP Event: "
			+ event.toString());
	    }
	    MondoMailEvent mmEvent = new MondoMailEvent(event, message);
	    Events.addElement(mmEvent);
	    if (FMPluginBroker._debug) {
		FMPluginBroker.debug(this, "Event Queue Length: "
			+ Events.size());
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.out.println("ERROR Queueing SMTP Event: " + ex.getMessage());
	}
    }

    private synchronized MondoMailEvent dequeueEvent() {
	MondoMailEvent mmEvent = null;
	try {
	    if (FMPluginBroker._debug) {
		FMPluginBroker.debug(this, "Event Queue Length: "
			+ Events.size());
	    }
	    // Removing from index 0 keeps events in the order they were queued.
	    if (Events.size() > 0) {
		mmEvent = (MondoMailEvent) Events.firstElement();
		Events.removeElementAt(0);
		return mmEvent;
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.out.println("ERROR Dequeueing SMTP Event: " + ex.getMessage());
	}
	return null;
    }

    private synchronized PrintStream openLogFile(File logFile) {

	if (logFile == null) {
	    System.out.println("Null File object passed to SMTP Open Log File");
	    return null;
	}
	try {
	    // Open the file for append by seeking to its end
	    RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
	    // The PrintStream writes through the same file descriptor, so output starts at the offset
	    // this seek set.
	    raf.seek(raf.length());
	    return new PrintStream(new FileOutputStream(raf.getFD()));
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
	return null;
    }

    public void closeLog() {
	try {
	    if (LogStream != null) {
		LogStream.close();
		LogStream = null;
	    }
	} catch (Exception ex) {
	    System.out.println("ERROR while closing SMTP log file: "
		    + ex.getMessage());
	}
    }

    /**
     * Rename the current log file. Create a new one in its place and return the
     * name
     */
    public String detachLog() throws Exception {

	File prefsDir = FMPluginBroker.getPreferencesDir();

	if (prefsDir == null) {
	    throw new Exception("Can't locate preferences directory");
	}

	// Create a file to rename it to, iterate through numbers
	// till we find an unused filename
	File renameTo = null;
	// Tries "SMTP Mail Log 1.txt" through "SMTP Mail Log 299.txt" and takes the first name that
	// does not exist.
	for (int i = 1; i < 300; i++) {

	    renameTo = new File(prefsDir, LOGFILE_BASE + " " + i
		    + LOGFILE_SUFFIX);
	    if (renameTo.exists()) {
		// Clear rename object and keep going
		renameTo = null;
	    } else {
		break;
	    }
	}

	if (renameTo == null) {
	    // Couldn't find a unique name
	    throw new Exception("Too many log files. Can't make unique name. "
		    + "Please clean-up your log files in the FileMaker "
		    + "Java Extensions folder");
	}

	// The stream is closed before renaming so the file is not held open. A fresh stream is opened
	// even if the rename fails, so logging carries on in the same file.
	synchronized (this) {
	    closeLog();
	    boolean renamed = LogFile.renameTo(renameTo);
	    LogFile = new File(prefsDir, LOGFILE_NAME);
	    LogStream = openLogFile(LogFile);
	    if (!renamed)
		throw new Exception("Unable to rename " + LOGFILE_NAME + " to " + renameTo.getName());
	    return renameTo.getName();
	}
    }

    public void finalize() {
	// Process any unprocessed log entries and
	// close open files if this logger is collected;
	// while it runs it isn't, so unload processes the queue.
	processQueue();
	closeLog();
    }
}
