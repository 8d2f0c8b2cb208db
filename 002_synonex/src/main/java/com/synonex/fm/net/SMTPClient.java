/*
 * SMTP mail commands for a FileMaker plugin. Most jc methods split a parameter string with
 * parseParameters on LOCAL_DELIMITER and return a reply starting with OK, WARNING or ERR. Messages
 * are built over several calls: jcNewMessage creates fMessage, later calls set headers,
 * recipients, bodies, parts and attachments on it, and jcSendMessage sends it and clears it.
 * Sending is refused until fGotRecipient is set, and it waits while the static ActiveThreadCount
 * is at the limit read from the properties file. jcSendSimpleEmail skips the builder and sends one
 * message directly through JavaMail.
 */
package com.synonex.fm.net;

import com.synonex.fm.FileMakerPlugin;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * One instance holds at most one message under construction in fMessage, and every message command
 * works on it, so commands must come in the order NewMessage, setup calls, then SendMessage.
 */
public class SMTPClient extends FileMakerPlugin {

	/* -----------------------------------------------*/
	// Plugin version information
	public static final int API_VERSION = 17;
	public static final int JarInternalVersion = 1;

	/* ------------------------------------------------*/
	// JC Code configuration information
	public final String JC_PRODID = "M"; //Product ID
	public final String JC_KF = "MondoMail.key"; //Product Key Filename
	public final int JC_TEMP = 15;
	public final String JCPREFIX = "SMTP-";

	/* ------------------------------------------------*/

	public final static String pluginTitle = "MondoMail/FM SMTP Client";
	public final static String pluginVersion = "1.0";
	public final static String pluginURL =
		"http://www.vendor.example/";
	public final static String pluginDesc =
		"MIME Compatible SMTP Client for FileMaker Pro";
	public final static String pluginAuthor =
		"Copyright 1999-2000 Sample Vendor. All rights reserved.";
	public final static String pluginName = "MondoMail";

	/*************************************
	* FileMaker function names
	**************************************/
	private static final String SEND_SIMPLE_MSG = "SendSimpleEmail";
	private static final String NEW_MESSAGE = "NewMessage";
	private static final String SEND_MESSAGE = "SendMessage";
	private static final String RESET = "Reset";
	private static final String SET_SUBJECT = "SetSubject";
	private static final String SET_FROM = "SetFrom";
	private static final String ADD_TO_RECIPIENT = "AddToRecipient";
	private static final String ADD_CC_RECIPIENT = "AddCCRecipient";
	private static final String ADD_BCC_RECIPIENT = "AddBCCRecipient";
	private static final String SET_CONTENT = "SetContent";
	private static final String SET_URL_CONTENT = "SetURLContent";
	private static final String SET_REPLY_TO = "SetReplyTo";
	private static final String REQUEST_RETURN_RECEIPT = "RequestReturnReceipt";
	private static final String ADD_HEADER = "AddHeader";
	private static final String ADD_BODY_PART = "AddBodyPart";
	private static final String ADD_URL_BODYPART = "AddURLBodyPart";
	private static final String BEGIN_MULTIPART = "BeginMultipart";
	private static final String END_MULTIPART = "EndMultipart";
	private static final String ADD_ATTACHMENT = "AddAttachment";
	private static final String ADD_INLINE_FILE = "AddInlineFile";
	private static final String SET_DEFAULT_SMTP_SERVER = "SetMailServer";
	private static final String SET_DEFAULT_SENDER = "SetDefaultSender";
	private static final String SET_PARAM_DELIMITER = "SetDelimiter";


	/**
	 * Codes passed by the three public recipient methods to jcAddRecipient, which turns them into
	 * the header names TO, CC and BCC.
	 */
	private static final int TO_FIELD = 1;
	private static final int CC_FIELD = 2;
	private static final int BCC_FIELD = 3;

	private static final String XMAILER = "MondoMail-Java for FileMaker";

	/*************************************
	* General class variables
	**************************************/

	protected final String OK_PREFIX = "OK: ";
	/**
	 * Replies from the message commands begin with one of these prefixes, so a FileMaker script
	 * can test the start of the reply to see whether the call worked.
	 */
	protected final String WARNING_PREFIX = "WARNING: ";
	protected final String ERR_PREFIX = "ERR: ";

	// properties
	protected Properties MySettings = new Properties();
	/**
	 * saveSettings writes to this name, while the constructor reads its settings from
	 * "MondoMail.properties".
	 */
	protected String MySettingsFilename = "mail.properties";
	/**
	 * If the loaded settings lack this key, the constructor's finally block sets it to "3".
	 */
	protected final String PREF_MAX_SMTP_CONNECTIONS = "smtp.pref.maxConnections";


	// log file
	protected static SMTPLogger Logger = new SMTPLogger();

	// timeouts
	public int SEND_TIMEOUT_SECONDS = 30;

	// message currently being built
	private AcmeSMTPMessage fMessage = null;

	// default delimiter for parm strings from the plugin
	public String LOCAL_DELIMITER = super.PARAM_DELIMITER;

	// TRUE if at least one To, CC, or BCC field has been specified.
	protected boolean fGotRecipient = false;

	// multithread control
	protected static volatile int ActiveThreadCount = 0;
	/**
	 * jcSendMessage waits in idleThreads once ActiveThreadCount reaches this value. The
	 * constructor overrides it with smtp.maxthreads when that value is between 1 and 50.
	 */
	protected int prefMaxThreadCount = 10;

	/**
	 * Constructor
	 */
	public SMTPClient() {

		// Any exception in this block is printed, and the defaults already set in the field
		// initializers stay in place.
		try {

			// As a daemon thread the logger does not keep the JVM running after the other threads
			// have ended.
			Logger.setDaemon(true);
			Logger.start();

			//load preferences
			Properties p = getPropertiesFile("MondoMail.properties");
			if (p != null) {
				MySettings = p;

				// A value outside 1..50, for example "80", is ignored and the limit stays 10. A
				// non-numeric value throws NumberFormatException, which the catch below reports.
				if (MySettings.containsKey("smtp.maxthreads")) {
					int i = Integer.parseInt(MySettings.getProperty("smtp.maxthreads"));
					if (i > 0 && i <= 50) {
						prefMaxThreadCount = i;
						debug(this, "Setting max SMTP thread limit at " + prefMaxThreadCount);
					}
				}
			}
		}
		catch (Exception e) {
			System.out.println("Error reading SMTPClient properties: " + e.getMessage());
		}
		finally {
			// This runs even when loading failed, so PREF_MAX_SMTP_CONNECTIONS is always present
			// in MySettings once construction finishes.
			if (!MySettings.containsKey(PREF_MAX_SMTP_CONNECTIONS)) {
				MySettings.put(PREF_MAX_SMTP_CONNECTIONS, "3");
			}
		}

	}


	/*************************************
	* FileMaker Plugin Implementation
	**************************************/
	/**
	 * Reply for commands that are not implemented
	 */
	private String jcUnimplemented(Vector p) {
		return ERR_PREFIX + "That command not yet implemented.";
	}

	/**
	 * Specify the delimiter between parameters
	 */
	public String jcSetDelimiter(String ps) {
		// The new delimiter is itself parsed with the delimiter currently in force, and only its
		// first character is kept, so "||" sets "|".
		Vector v = parseParameters(ps, LOCAL_DELIMITER, true);
		if (v.size() < 1) {
			return ERR_PREFIX + "No delimiter specified";
		}
		String s = (String)v.elementAt(0);
		if (s.length() < 1) {
			return ERR_PREFIX + "No delimiter specified";
		}
		LOCAL_DELIMITER = s.substring(0,1);
		return OK_PREFIX + "Delimiter set to " + LOCAL_DELIMITER;
	}

	/**
	 * Create a message
	 */
	public String jcNewMessage(String ps) {

		try {
			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
			if (p.size() < 1) {
				return ERR_PREFIX + "no SMTP server specified";
			}
			String server = (String)p.elementAt(0);

			// Any message already being built is dropped without being sent, and the recipient
			// flag is cleared so the new message needs its own recipients.
			fMessage = new AcmeSMTPMessage(server);
			fMessage.setLogger(Logger);

			// reset flag
			fGotRecipient = false;

			return OK_PREFIX + "Message Created";
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}
	}

	/**
	 * SendMessage - send the message
	 */
	public String jcSendMessage(String ps) {

		String msgID = "";

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			// The optional first parameter is the send timeout in seconds. "-5" becomes 0, and
			// text such as "abc" leaves the default of 30.
			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
			if (!fGotRecipient) {
				return ERR_PREFIX + "No valid recipients specified yet.";
			}

			int to = SEND_TIMEOUT_SECONDS;
			if (p != null && p.size() > 0) {
				try {
					to = Integer.parseInt((String)p.elementAt(0));
					if (to < 0) to = 0;
				}
				catch (NumberFormatException s) { }
			}

			// enforce thread limit
			if (ActiveThreadCount >= prefMaxThreadCount) {
				// Blocks the calling thread until other senders have finished and the active count
				// has dropped enough (see idleThreads).
				idleThreads();
			}

			// fMessage is cleared after a send attempt whether it succeeds, warns or fails, so
			// each send needs a new NewMessage. The early returns above leave the message as it
			// was.
			msgID = fMessage.sendMessage(to);
			fMessage = null;
			if (msgID == null) msgID = "<unknown>";
			return OK_PREFIX + "Message Sent, Message-ID: " + msgID;
		}

		catch (AcmeMessagingWarning w) {
			fMessage = null;
			return WARNING_PREFIX + w.getMessage();
		}
		catch (AcmeSMTPMessageException am) {
			fMessage = null;
			return ERR_PREFIX + am.getMessage();
		}
		catch (Exception e) {
			fMessage = null;
			return ERR_PREFIX + e.getMessage();
		}
	}

   /**
    * idleThreads - make sure we're under our thread count
    */
   private void idleThreads() {

      // Picks how far the active count must fall before sending goes on. With a limit of 10 the
      // target is 6, so the loop exits once 5 or fewer are active. With a limit of 4 or 5 the
      // target is the limit itself.
      int recommendedThreadCount = prefMaxThreadCount;
      if (prefMaxThreadCount > 5)
         recommendedThreadCount = (prefMaxThreadCount / 2) + 1;

      // Busy-waits, yielding the CPU on each pass. It ends only when decrementThreadCount is
      // called, and the volatile counter makes those changes visible here.
      while (ActiveThreadCount >= recommendedThreadCount) {
         Thread.yield();
      }
   }


	/**
	 * Start a multipart message
	 */
	public String jcBeginMultipart(String ps) {

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
			// With no parameter the multipart subtype is "mixed".
			String ctype = "mixed";
			if (p.size() > 0) {
				ctype = (String)p.elementAt(0);
			}
			fMessage.beginMultiPart(ctype);
			return OK_PREFIX + "Multipart opened.";

		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * End a multipart message
	 */
	public String jcEndMultipart(String ps) {

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			// Takes no parameters. It closes whatever multipart was last opened with
			// jcBeginMultipart.
			fMessage.endMultiPart();
			return OK_PREFIX + "Multipart closed.";

		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Add a body part
	 */
	public String jcAddBodyPart(String ps) {

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			// Parameters are text|content type|charset. The content type stays null when not
			// given, and the charset falls back to us-ascii.
			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
			String ctype = null;
			String charset = "us-ascii";

			if (p.size() < 1) {
				return ERR_PREFIX + "Empty body part";
			}

			if (p.size() > 1)
				ctype = (String)p.elementAt(1);
			if (p.size() > 2)
				charset = (String)p.elementAt(2);

			fMessage.addBodyPart((String)p.elementAt(0),
				ctype, charset);

			return OK_PREFIX + "Body part added";
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Turn a colon-separated path into a slash-separated one
	 * when running on a system with slash-rooted paths
	 */
	private File tweakFilePath(String path) {
		// Converts colon paths only when the path is not slash-rooted but the working directory
		// is. "Disk:Folder:a.txt" becomes ":Disk:Folder:a.txt" and then "/Disk/Folder/a.txt". An
		// empty path makes charAt throw, and the caller's catch turns that into an ERR reply.
		if (path.charAt(0) != '/' && System.getProperty("user.dir").charAt(0) == '/') {
			if (path.indexOf(':') >= 0) {
				if (path.charAt(0) != ':')
					path = ":" + path;
				path = path.replace(':', '/');
			}
		}
		return new File(path);
	}

	/**
	 * Add an attachment
	 */
	public String jcAddAttachment(String ps) {

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			// Parameters are file path|attachment name. The name is null when only a path is
			// given.
			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
			String fname = null;

			if (p.size() < 1)
				return WARNING_PREFIX + "Missing filepath for attachment";

			if (p.size() > 1)
				fname = (String)p.elementAt(1);

			File f = tweakFilePath((String)p.elementAt(0));
			// Existence, file type and readability are checked here, so a bad path is reported
			// with its absolute form before the message is touched.
			if (!f.exists() || !f.isFile()) {
				return ERR_PREFIX + "File \"" +
					f.getAbsolutePath() + "\" not found or is not a file." +
					System.getProperty("user.dir");
			}
			if (!f.canRead()) {
				return ERR_PREFIX + "Can\'t read file \"" +
					f.getAbsolutePath() + "\".";
			}

			fMessage.addAttachment(f, fname);
			return OK_PREFIX + "Attachment added.";

		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Set the subject
	 */
	public String jcSetSubject(String ps) {

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);

			// With no parameter the subject is left unchanged and the reply is only a warning.
			if (p.size() < 1)
				return WARNING_PREFIX + "Empty Subject set";

			fMessage.setSubject((String)p.elementAt(0));
			return OK_PREFIX + "Subject Set";
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Set the From email address
	 */
	public String jcSetFrom(String ps) {

		// This check runs before the try, unlike most other commands, but it needs nothing that
		// can throw.
		if (fMessage == null)
			return ERR_PREFIX +
				"SMTP-NewMessage must be called first.";

		String name = null;
		try {
			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
			if (p.size() < 1)
				return ERR_PREFIX + "Missing From email address";

			// An optional second parameter supplies the display name shown with the From address.
			if (p.size() > 1)
				name = (String)p.elementAt(1);

			fMessage.setFrom((String)p.elementAt(0), name);

			return OK_PREFIX + "From Set";
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Set the ReplyTo field
	 */
	public String jcSetReplyTo(String ps) {
		String name = null;
		try {
			if (fMessage == null)
				return ERR_PREFIX +
				"SMTP-NewMessage must be called first.";

			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);

			if (p.size() < 1)
				return ERR_PREFIX + "Missing Reply-To email address";

			// An optional second parameter supplies the display name for the Reply-To address.
			if (p.size() > 1)
				name = (String)p.elementAt(1);

			fMessage.setReplyTo((String)p.elementAt(0), name);
			return OK_PREFIX + "Reply-To Set";
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Add a header
	 */
	public String jcAddHeader(String ps) {
		// Parsing happens outside the try, so an exception thrown while parsing is not turned into
		// an ERR reply.
		Vector p = parseParameters(ps, LOCAL_DELIMITER, true);

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			if (p.size() < 2)
				return ERR_PREFIX +
					"Missing header name or header value in call to AddHeader";

			String name = (String)p.elementAt(0);
			// A raw To, Cc or Bcc header (in any letter case) counts as a recipient, so
			// jcSendMessage will accept a message addressed only through AddHeader.
			if (name.equalsIgnoreCase("to") ||
				name.equalsIgnoreCase("cc") ||
				name.equalsIgnoreCase("bcc") ) {
				fGotRecipient = true;
			}

			fMessage.addHeader((String)p.elementAt(0),
				(String)p.elementAt(1));
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

		// The success reply is built after the try and echoes the header name that was given.
		return OK_PREFIX + "Header " + p.elementAt(0) + " added.";
	}

	/**
	 * Add a TO recipient
	 */
	public String jcAddToRecipient(String ps) {
		Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
		return jcAddRecipient(p, TO_FIELD);
	}

	/**
	 * Add a CC recipient
	 */
	public String jcAddCCRecipient(String ps) {
		Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
		return jcAddRecipient(p, CC_FIELD);
	}

	/**
	 * Add a BCC recipient
	 */
	public String jcAddBCCRecipient(String ps) {
		Vector p = parseParameters(ps, LOCAL_DELIMITER, true);
		return jcAddRecipient(p, BCC_FIELD);
	}

	/**
	 * Add a recipient
	 */
	private String jcAddRecipient(Vector p, int type) {

		String name = null;

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			// A missing address gives only a warning, and fGotRecipient stays unchanged.
			if (p.size() < 1)
				return WARNING_PREFIX +
					"Missing email address. Recipient not added.";

			if (p.size() > 1)
				name = (String)p.elementAt(1);

			// Any code other than CC_FIELD or BCC_FIELD is treated as TO.
			String stype = "TO";
			switch (type) {
				case CC_FIELD:
					stype = "CC";
					break;
				case BCC_FIELD:
					stype = "BCC";
					break;
			}

			fMessage.addRecipient((String)p.elementAt(0),
				name, stype);

			// Set only after addRecipient returns. If it throws, the flag stays as it was and
			// sending stays blocked when no other recipient exists.
			fGotRecipient = true;

			return OK_PREFIX + "Recipient Added";
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Set a return receipt address
	 */
	public String jcRequestReturnReceipt(String ps) {
		String name = null;
		String charset = null;
		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);

			if (p.size() < 1)
				return ERR_PREFIX +
					"Missing email address for return receipt notification";

			// Parameters are address|name|charset. Unlike the body methods, charset stays null
			// when not given.
			if (p.size() > 1)
				name = (String)p.elementAt(1);
			if (p.size() > 2)
				charset = (String)p.elementAt(2);

			fMessage.setReturnReceipt((String)p.elementAt(0),
				name, charset);

			return OK_PREFIX +
				"Return Receipt Header Added";
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Set the message body
	 */
	public String jcSetContent(String ps) {

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			// Parameters are text|content type|charset, with the same defaults as jcAddBodyPart.
			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);

			String ctype = null;
			String charset = "us-ascii";

			if (p.size() < 1) {
				return ERR_PREFIX + "Empty message body";
			}

			if (p.size() > 1)
				ctype = (String)p.elementAt(1);
			if (p.size() > 2)
				charset = (String)p.elementAt(2);

			fMessage.setContent((String)p.elementAt(0),
				ctype, charset);

			return OK_PREFIX + "Body Set";

		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Set the message body to a URL
	 */
	public String jcSetURLContent(String ps) {
		String url = null;

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);

			if (p.size() < 1) {
				return ERR_PREFIX + "Missing URL parameter";
			}

			url = (String)p.elementAt(0);
			fMessage.setContentToURL(url);
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

		// url is declared outside the try so the success reply can echo it.
		return OK_PREFIX + "Message Body set to " + url;
	}

	/**
	 * Load a URL into a new body part
	 */
	public String jcAddURLBodyPart(String ps) {

		try {
			if (fMessage == null)
				return ERR_PREFIX +
					"SMTP-NewMessage must be called first.";

			Vector p = parseParameters(ps, LOCAL_DELIMITER, true);

			String url = null;
			String ctype = null;

			if (p.size() < 1) {
				return ERR_PREFIX + "Missing URL parameter";
			}

			// Parameters are URL|content type, and the content type stays null when not given.
			url = (String)p.elementAt(0);
			if (p.size() > 1)
				ctype = (String)p.elementAt(1);

			fMessage.addURLBodyPart(url, ctype);

			return OK_PREFIX + "Body part created from URL";
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}

	}

	/**
	 * Reads six positional values and sends at once as text/html in iso-8859-1, leaving fMessage
	 * pointing at the sent message. With fewer than six values elementAt throws, and the caught
	 * message is returned without an ERR prefix.
	 */
	private String jcSimpleEmail2(Vector p) {

		try {

			int i = 0;
			String server = (String)p.elementAt(i++);
			String subject = (String)p.elementAt(i++);
			String from = (String)p.elementAt(i++);
			String to = (String)p.elementAt(i++);
			String cc = (String)p.elementAt(i++);
			String body = (String)p.elementAt(i++);

			fMessage = new AcmeSMTPMessage(server);
			fMessage.setSubject(subject);
			fMessage.setFrom(from);
			fMessage.addRecipient(to, null, "TO");
			// This null check covers only a null element. An empty cc string is still passed to
			// addRecipient.
			if (cc != null)
				fMessage.addRecipient(cc, null, "CC");
			fMessage.setContent(body, "text/html", "iso-8859-1");
			fMessage.addHeader("X-Mailer", XMAILER);
			fMessage.sendMessage(SEND_TIMEOUT_SECONDS);

			return OK_PREFIX + "Message Sent";
		}
		catch (AcmeSMTPMessageException am) {
			am.printStackTrace();
			return am.getMessage();
		}
		catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}

	}

	/*************
	 * Quick Call Function
	 */
	public String jcSendSimpleEmail(String pstring) {
		// set this to have the mail session print a protocol trace
		final boolean TRACE = false;

		// parse the parameters passed to MondoMail from the plugin
		Vector p = parseParameters(pstring, LOCAL_DELIMITER, true);
		// At least six values are required. Any extra values are ignored.
		if (p.size() < 6) {
			return ERR_PREFIX + "Invalid parameters. Please send server|subject|from|to|cc|body";
		}

		int i = 0;
		String server = (String)p.elementAt(i++);
		String subject = (String)p.elementAt(i++);
		String from = (String)p.elementAt(i++);
		String to = (String)p.elementAt(i++);
		String cc = (String)p.elementAt(i++);
		String body = (String)p.elementAt(i++);

		// Get system properties
		Properties props = System.getProperties();

		// Setup mail server
		props.put("mail.smtp.host", server);

		// Get session
		Session session = Session.getDefaultInstance(props, null);

		// Add a debug flag
		if (TRACE) {
			// TRACE is a compile-time false constant, so this line runs only if the constant is
			// changed.
			session.setDebug(true);
		}

		// Define message
		MimeMessage message = null;
		// Declared outside the try so the success reply can report the final Content-Type.
		String contentType = "";
		try {
			message = new MimeMessage(session);
			// With no From value, the no-argument setFrom lets JavaMail take the address from the
			// session properties.
			if (from != null) {
				message.setFrom(new InternetAddress(from));
			}
			else {
				message.setFrom();
			}
			// Parsing with strict set to false accepts a comma-separated list of addresses, so one
			// field can hold several recipients.
			message.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(to, false));

			// Add cc
			if (cc != null) {
				message.setRecipients(Message.RecipientType.CC,
					InternetAddress.parse(cc, false));
			}
			message.setSubject(subject);

			// Specify that the body is iso-8859-1 encoded, not US-ASCII
			message.setText(body, "iso-8859-1");

			// Save changes to fill Content-Type correctly
			message.saveChanges();

			// and then treat the text as plain text
			contentType = message.getContentType();
			// Keeps every parameter after the first ';' and swaps only the main type. For example,
			// "text/plain; charset=iso-8859-1" keeps its charset. When there is no ';', the header
			// saveChanges produced is left as it is.
			int si = contentType.indexOf(';');
			if (si > 0) {
				message.setHeader("Content-Type",
					"text/plain" + contentType.substring(si));
			}

			// Save changes
			message.saveChanges();
			// The sent date is set after the second saveChanges, and Transport.send saves changes
			// again before it sends.
			message.setSentDate(new Date());

			// Send the message
			Transport.send(message);
		}
		catch (MessagingException mex) {
			return ERR_PREFIX + mex.getMessage();
		}

		return OK_PREFIX + "Email Sent: " + contentType;

	}

	/*************
	 * Get rid of log file
	 */
	public String jcDetachLogFile(String pstring) {
		try {
			// Returns the logger's own reply string, which carries no prefix added here.
			return Logger.detachLog();
		}
		catch (Exception e) {
			return ERR_PREFIX + e.getMessage();
		}
	}

	/**
	 * Synchronized and static so that concurrent senders do not lose updates to the shared counter
	 * that idleThreads waits on.
	 */
	public static synchronized void incrementThreadCount() {
		ActiveThreadCount++;
	}

	public static synchronized void decrementThreadCount() {
		ActiveThreadCount--;
	}

	/**
	 * Return long version string
	 */
	public String jcLongVersion(String s) {
		// The parameter is ignored. The reply is the product name followed by pluginVersion.
		return "MondoMail v" + pluginVersion;
	}

	/**
	 * Return short version string
	 */
	public String jcShortVersion(String s) {
		// The parameter is ignored.
		return pluginVersion;
	}

	/**
	 * Tell FM where we are
	 */
	public String getPluginURL() {
		return pluginURL;
	}

	/**
	 * Save settings
	 */
	public void saveSettings() {
		// Writes MySettings, including any default the constructor added, and prints a message
		// when saving fails.
		if (!saveProperties(MySettings, MySettingsFilename, true)) {
			System.out.println("MondoMail save properties failed");
		}
	}

	/**
	 * Runs the same cleanup as doShutdown.
	 */
	public void unload() {
		// do all cleanup
		doShutdown();
	}

	public void doShutdown() {
		// Called from unload, so entries still waiting in the static logger's queue are processed
		// before the plugin goes away.
		Logger.processQueue(); // log what is still queued
	}

	public String toString() {
		return pluginTitle;
	}

}
