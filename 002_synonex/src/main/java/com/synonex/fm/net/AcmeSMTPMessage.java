package com.synonex.fm.net;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.Stack;

import javax.activation.DataHandler;
import javax.activation.URLDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A MIME message built up by SMTPClient and sent through one SMTP server (port 25).
 * Multiparts nest: beginMultiPart opens one inside the one that is open,
 * endMultiPart closes it. A body set by setContent or setContentToURL
 * becomes the first part once the message has parts.
 */
public class AcmeSMTPMessage {

	protected Session fSession = null;

	protected MimeMessage fMessage = null;

	protected SMTPLogger fLogger = null;

	protected MimeBodyPart fBody = null; // message body

	protected MimeMultipart fRoot = null; // outermost multipart

	protected Stack fOpen = new Stack(); // open multiparts, innermost on top

	public AcmeSMTPMessage(String server) {
		Properties props = new Properties();
		props.put("mail.smtp.host", server);
		fSession = Session.getInstance(props, null);
		fMessage = new MimeMessage(fSession);
	}

	public void setLogger(SMTPLogger logger) {
		fLogger = logger;
	}

	public void setSubject(String subject) throws MessagingException {
		fMessage.setSubject(subject);
	}

	public void setFrom(String address) throws MessagingException {
		fMessage.setFrom(new InternetAddress(address));
	}

	public void setFrom(String address, String name) throws MessagingException, IOException {
		fMessage.setFrom(new InternetAddress(address, name));
	}

	public void setReplyTo(String address, String name) throws MessagingException, IOException {
		fMessage.setReplyTo(new Address[] {new InternetAddress(address, name)});
	}

	// type is "TO", "CC" or "BCC"
	public void addRecipient(String address, String name, String type) throws MessagingException, IOException {
		Message.RecipientType rt = Message.RecipientType.TO;
		if (type.equalsIgnoreCase("CC"))
			rt = Message.RecipientType.CC;
		else if (type.equalsIgnoreCase("BCC"))
			rt = Message.RecipientType.BCC;
		fMessage.addRecipient(rt, new InternetAddress(address, name));
	}

	public void addHeader(String name, String value) throws MessagingException {
		fMessage.addHeader(name, value);
	}

	public void setReturnReceipt(String address, String name, String charset) throws MessagingException, IOException {
		fMessage.setHeader("Disposition-Notification-To", new InternetAddress(address, name, charset).toString());
	}

	// type null for text/plain
	public void setContent(String text, String type, String charset) throws MessagingException {
		fBody = new MimeBodyPart();
		fBody.setContent(text, contentType(type, charset));
	}

	// the body is what the URL serves
	public void setContentToURL(String url) throws MessagingException, IOException {
		fBody = new MimeBodyPart();
		fBody.setDataHandler(new DataHandler(new URLDataSource(new URL(url))));
	}

	public void beginMultiPart(String subtype) throws MessagingException {
		MimeMultipart mp = new MimeMultipart(subtype);
		if (fRoot == null) {
			fRoot = mp;
		} else {
			MimeBodyPart bp = new MimeBodyPart();
			bp.setContent(mp);
			(fOpen.empty() ? fRoot : (MimeMultipart)fOpen.peek()).addBodyPart(bp);
		}
		fOpen.push(mp);
	}

	public void endMultiPart() throws MessagingException {
		if (fOpen.empty())
			throw new MessagingException("No multipart is open");
		fOpen.pop();
	}

	public void addBodyPart(String text, String type, String charset) throws MessagingException {
		MimeBodyPart bp = new MimeBodyPart();
		bp.setContent(text, contentType(type, charset));
		openMultiPart().addBodyPart(bp);
	}

	// name null for the file's own name
	public void addAttachment(File file, String name) throws MessagingException, IOException {
		MimeBodyPart bp = new MimeBodyPart();
		bp.attachFile(file);
		if (name != null)
			bp.setFileName(name);
		openMultiPart().addBodyPart(bp);
	}

	// type null for the type the URL serves
	public void addURLBodyPart(String url, String type) throws MessagingException, IOException {
		MimeBodyPart bp = new MimeBodyPart();
		bp.setDataHandler(new DataHandler(new URLDataSource(new URL(url))));
		if (type != null)
			bp.setHeader("Content-Type", type);
		openMultiPart().addBodyPart(bp);
	}

	/**
	 * Sends the message in an SmtpThread and waits up to timeout seconds (0: no wait)
	 * for its delivery status. Answers the Message-ID once delivered.
	 */
	public String sendMessage(int timeout) throws MessagingException, AcmeSMTPMessageException, AcmeMessagingWarning {
		if (fRoot == null) {
			if (fBody != null)
				fMessage.setDataHandler(fBody.getDataHandler());
		} else {
			if (fBody != null)
				fRoot.addBodyPart(fBody, 0);
			fMessage.setContent(fRoot);
		}
		fMessage.saveChanges();

		SmtpThread t = new SmtpThread(fMessage);
		t.setSession(fSession);
		t.setLogger(fLogger);
		t.start();

		// javax.mail reports delivery on a thread of its own: wait for the event, not for the thread
		long end = System.currentTimeMillis() + timeout * 1000L;
		while (t.messageStatus() == null && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}

		TransportEvent status = t.messageStatus();
		if (status == null)
			throw new AcmeMessagingWarning("No delivery status after " + timeout + " seconds; message " + fMessage.getMessageID() + " may still be sent.");
		if (status.getType() == TransportEvent.MESSAGE_NOT_DELIVERED)
			throw new AcmeSMTPMessageException("Message not delivered to " + addresses(status.getInvalidAddresses()) + addresses(status.getValidUnsentAddresses()));
		if (status.getType() == TransportEvent.MESSAGE_PARTIALLY_DELIVERED)
			throw new AcmeMessagingWarning("Message " + fMessage.getMessageID() + " partially delivered; not delivered to " + addresses(status.getInvalidAddresses()) + addresses(status.getValidUnsentAddresses()));
		return fMessage.getMessageID();
	}

	// the multipart parts go into; opens a "mixed" one if none is open
	private MimeMultipart openMultiPart() throws MessagingException {
		if (fOpen.empty())
			beginMultiPart("mixed");
		return (MimeMultipart)fOpen.peek();
	}

	private String contentType(String type, String charset) {
		return ((type == null) ? "text/plain" : type) + ((charset == null) ? "" : "; charset=" + charset);
	}

	private String addresses(Address[] a) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; a != null && i < a.length; i++)
			buf.append(a[i].toString() + " ");
		return buf.toString();
	}
}
