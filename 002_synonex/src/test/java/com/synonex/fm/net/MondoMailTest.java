package com.synonex.fm.net;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.synonex.fm.FMPluginBroker;
import com.synonex.net.TestHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// MondoMail's functions through the broker, against an SMTP server on localhost's SMTP port (25)
class MondoMailTest {
	/**
	 * Static, so the loaded plug-in and its state, such as the delimiter, carry over from one test
	 * to the next.
	 */
	static FMPluginBroker fm = new FMPluginBroker();
	/**
	 * Port 25 must be free, and on many systems binding a port below 1024 needs extra privileges.
	 */
	static GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
	static TestHttpServer http;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		fm.loadPlugin("com.synonex.fm.net.SMTPClient");
		smtp.start();
		http = new TestHttpServer();
		// /body serves HTML for SetURLContent and /part serves plain text for AddURLBodyPart, both
		// used in multipartMessage.
		http.answer("/body", 200, "text/html", "<p>Body</p>", null, null);
		http.answer("/part", 200, "text/plain", "url part", null, null);
	}

	@AfterAll
	static void stop() {
		smtp.stop();
		http.server.stop(0);
	}

	@AfterEach
	void clear() throws Exception {
		// Empties GreenMail's mailboxes, so that received() in the next test sees only that test's
		// messages.
		smtp.purgeEmailFromAllMailboxes();
	}

	/**
	 * Adds the SMTP- prefix, which makes the broker route the call to SMTPClient.
	 */
	String call(String function, String param) {
		return fm.call("SMTP-" + function, param);
	}

	/**
	 * Waits up to 5 seconds for at least count messages and fails otherwise. GreenMail stores one
	 * copy per recipient, so count is the number of recipients.
	 */
	MimeMessage[] received(int count) {
		assertTrue(smtp.waitForIncomingEmail(5000, count));
		return smtp.getReceivedMessages();
	}

	@Test
	void simpleEmail() throws Exception {
		// The fields are server, subject, from, to, cc and body, in that order, split on the
		// default | delimiter.
		assertTrue(call("SendSimpleEmail", "localhost|Hi there|from@example.com|to@example.com|cc@example.com|Body text")
			.startsWith("OK: Email Sent: text/plain; charset=iso-8859-1"));
		// Two copies arrive, one each for the to and cc recipients.
		MimeMessage m = received(2)[0];
		assertEquals("Hi there", m.getSubject());
		assertEquals("from@example.com", m.getFrom()[0].toString());
		assertEquals("to@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("cc@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("Body text", GreenMailUtil.getBody(m));
	}

	@Test
	void builtMessageAndLog() throws Exception {
		assertEquals("OK: Message Created", call("NewMessage", "localhost"));
		assertEquals("OK: From Set", call("SetFrom", "from@example.com|Sender Name"));
		assertEquals("OK: Reply-To Set", call("SetReplyTo", "reply@example.com|Replies"));
		assertEquals("OK: Recipient Added", call("AddToRecipient", "to@example.com|To Name"));
		assertEquals("OK: Recipient Added", call("AddCCRecipient", "cc@example.com"));
		assertEquals("OK: Recipient Added", call("AddBCCRecipient", "bcc@example.com"));
		assertEquals("OK: Subject Set", call("SetSubject", "Built"));
		assertEquals("OK: Body Set", call("SetContent", "Hello there"));
		assertEquals("OK: Header X-Custom added.", call("AddHeader", "X-Custom|yes"));
		assertEquals("OK: Return Receipt Header Added", call("RequestReturnReceipt", "rr@example.com|Receipts"));
		String sent = call("SendMessage", "10");
		assertTrue(sent.startsWith("OK: Message Sent, Message-ID: <"), sent);
		// Keeps the Message-ID from the first < onward, angle brackets included, so it can be
		// matched against the header and the log.
		String id = sent.substring(sent.indexOf('<'));

		MimeMessage[] ms = received(3);
		assertEquals(3, ms.length, "to, cc and bcc");
		MimeMessage m = ms[0];
		assertEquals(id, m.getMessageID());
		assertEquals("Built", m.getSubject());
		assertEquals(new InternetAddress("from@example.com", "Sender Name"), m.getFrom()[0]);
		assertEquals(new InternetAddress("reply@example.com", "Replies"), m.getReplyTo()[0]);
		assertEquals(new InternetAddress("to@example.com", "To Name"), m.getRecipients(Message.RecipientType.TO)[0]);
		assertEquals("cc@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
		// The bcc copy arrives, but the message carries no Bcc header.
		assertNull(m.getHeader("Bcc"));
		assertEquals("yes", m.getHeader("X-Custom")[0]);
		assertEquals("Receipts <rr@example.com>", m.getHeader("Disposition-Notification-To")[0]);
		// SetContent yields us-ascii for this text, while SendSimpleEmail reported iso-8859-1.
		assertTrue(m.getContentType().startsWith("text/plain; charset=us-ascii"));
		assertEquals("Hello there", m.getContent());

		// the delivery log gets a line with the Message-ID and the addresses
		File log = new File(FMPluginBroker.getPreferencesDir(), "SMTP Mail Log.txt");
		// The log line appears some time after the send, so the file is polled rather than read
		// once.
		String line = waitForLine(log, id);
		// Fields are tab-separated, and the test expects 0 and DELIVERED just before the
		// Message-ID.
		assertTrue(line.contains("\t0\tDELIVERED\t" + id + "\t"), line);
		assertTrue(line.contains("to@example.com") && line.contains("bcc@example.com"), line);

		// DetachLogFile returns the name of a numbered file in the preferences directory that now
		// holds the earlier entries.
		String detached = call("DetachLogFile", "");
		assertTrue(detached.matches("SMTP Mail Log \\d+\\.txt"), detached);
		assertTrue(Files.readString(new File(FMPluginBroker.getPreferencesDir(), detached).toPath()).contains(id));

		// After detaching, a new send must still log under the original file name, which
		// waitForLine keeps reading.
		call("NewMessage", "localhost");
		call("AddToRecipient", "next@example.com");
		call("SetContent", "next");
		sent = call("SendMessage", "");
		waitForLine(log, sent.substring(sent.indexOf('<')));
	}

	/**
	 * Tries up to 100 times with 50 ms pauses, about 5 seconds, and re-reads the whole file each
	 * time. fail throws, so its return value is never used.
	 */
	String waitForLine(File log, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (log.exists())
				for (String line : Files.readAllLines(log.toPath()))
					if (line.contains(text))
						return line;
			Thread.sleep(50);
		}
		return fail("no log line with " + text);
	}

	@Test
	void multipartMessage() throws Exception {
		File attachment = dir.resolve("data.bin").toFile();
		// Bytes 0 and 255 check that the attachment arrives unaltered as binary.
		Files.write(attachment.toPath(), new byte[] {0, 1, 2, (byte)255});

		call("NewMessage", "localhost");
		call("SetFrom", "from@example.com");
		call("AddToRecipient", "to@example.com");
		// Content set from a URL before BeginMultipart becomes the first part of the mixed
		// multipart and keeps the server's text/html type.
		assertEquals("OK: Message Body set to " + http.url("/body"), call("SetURLContent", http.url("/body")));
		assertEquals("OK: Multipart opened.", call("BeginMultipart", ""));
		assertEquals("OK: Body part added", call("AddBodyPart", "Part one"));
		// A nested BeginMultipart with "alternative" opens a sub-multipart that the next
		// EndMultipart closes.
		call("BeginMultipart", "alternative");
		call("AddBodyPart", "plain");
		// The extra fields give the part's MIME type and charset.
		call("AddBodyPart", "<b>rich</b>|text/html|utf-8");
		assertEquals("OK: Multipart closed.", call("EndMultipart", ""));
		assertEquals("OK: Attachment added.", call("AddAttachment", attachment + "|report.bin"));
		assertEquals("OK: Body part created from URL", call("AddURLBodyPart", http.url("/part") + "|text/x-url"));
		// This second EndMultipart closes the outer mixed multipart.
		call("EndMultipart", "");
		assertTrue(call("SendMessage", "").startsWith("OK: Message Sent"));

		MimeMultipart mp = (MimeMultipart)received(1)[0].getContent();
		assertTrue(mp.getContentType().startsWith("multipart/mixed"));
		// The five parts are the URL body, "Part one", the alternative, the attachment and the URL
		// part, in the order they were added.
		assertEquals(5, mp.getCount());
		assertEquals("<p>Body</p>", mp.getBodyPart(0).getContent());
		assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
		assertEquals("Part one", mp.getBodyPart(1).getContent());
		MimeMultipart alt = (MimeMultipart)mp.getBodyPart(2).getContent();
		assertTrue(alt.getContentType().startsWith("multipart/alternative"));
		assertEquals("plain", alt.getBodyPart(0).getContent());
		assertEquals("<b>rich</b>", alt.getBodyPart(1).getContent());
		BodyPart file = mp.getBodyPart(3);
		assertEquals("report.bin", file.getFileName());
		assertArrayEquals(new byte[] {0, 1, 2, (byte)255}, file.getInputStream().readAllBytes());
		assertTrue(mp.getBodyPart(4).isMimeType("text/x-url"));
		assertEquals("url part", new String(mp.getBodyPart(4).getInputStream().readAllBytes()));
	}

	@Test
	void delimiterHeaderRecipientAndImplicitMultipart() throws Exception {
		// The delimiter is plug-in state, so ; applies to every following call until it is reset.
		assertEquals("OK: Delimiter set to ;", call("SetDelimiter", ";"));
		call("NewMessage", "localhost");
		call("SetFrom", "from@example.com;Semi Colon");
		// Sending with no recipients is refused, yet the message stays open for the calls that
		// follow.
		assertEquals("ERR: No valid recipients specified yet.", call("SendMessage", ""));
		// A To header added through AddHeader counts as a recipient when the message is sent.
		call("AddHeader", "To;header@example.com");
		call("SetContent", "first");
		// AddBodyPart after plain SetContent, with no BeginMultipart, turns the message into
		// multipart/mixed with the earlier content as its first part.
		call("AddBodyPart", "second");
		assertTrue(call("SendMessage", "").startsWith("OK: Message Sent"));
		// Restores | because the broker, and so its delimiter, is shared with the other tests.
		assertEquals("OK: Delimiter set to |", call("SetDelimiter", "|"));

		MimeMessage m = received(1)[0];
		assertEquals(new InternetAddress("from@example.com", "Semi Colon"), m.getFrom()[0]);
		MimeMultipart mp = (MimeMultipart)m.getContent();
		assertTrue(mp.getContentType().startsWith("multipart/mixed"));
		assertEquals("first", mp.getBodyPart(0).getContent());
		assertEquals("second", mp.getBodyPart(1).getContent());
	}

	@Test
	void errors() {
		// The test expects every builder function, whatever its parameter, to give this error when
		// no message is open.
		String first = "ERR: SMTP-NewMessage must be called first.";
		String[] functions = {"SendMessage", "SetFrom", "SetReplyTo", "AddToRecipient", "AddCCRecipient", "AddBCCRecipient",
			"SetSubject", "SetContent", "SetURLContent", "AddHeader", "RequestReturnReceipt", "BeginMultipart",
			"AddBodyPart", "AddAttachment", "AddURLBodyPart", "EndMultipart"};
		for (String f : functions)
			assertEquals(first, call(f, "x|y"), f);

		assertEquals("ERR: no SMTP server specified", call("NewMessage", ""));
		assertEquals("ERR: No delimiter specified", call("SetDelimiter", ""));
		call("NewMessage", "localhost");
		assertEquals("ERR: Missing From email address", call("SetFrom", ""));
		// A missing recipient only produces a warning, while a missing From address is an error.
		assertEquals("WARNING: Missing email address. Recipient not added.", call("AddToRecipient", ""));
		assertEquals("ERR: Missing header name or header value in call to AddHeader", call("AddHeader", "X-Only"));
		assertTrue(call("AddAttachment", dir.resolve("none.bin").toString()).startsWith("ERR: File "));
		assertEquals("ERR: Missing URL parameter", call("AddURLBodyPart", ""));
		assertEquals("ERR: Empty body part", call("AddBodyPart", ""));
		// EndMultipart with no multipart open is an error.
		assertTrue(call("EndMultipart", "").startsWith("ERR: "));

		// a server that refuses the connection
		call("NewMessage", "127.0.0.2");
		call("AddToRecipient", "to@example.com");
		call("SetContent", "lost");
		assertTrue(call("SendMessage", "10").startsWith("ERR: Message not delivered"));
	}
}
