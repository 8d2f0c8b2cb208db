/*
 * Loads NetTools into a broker, keeping a direct reference to it, and runs a small whois responder
 * on localhost's port 43 that answers each query with two lines. The tests check Base64 and URL
 * encoding, address look-ups both ways, blocking and threaded whois, and named text buffers.
 */
package com.synonex.fmplugin.net;

import static org.junit.jupiter.api.Assertions.*;

import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// NetTools' encoding, look-up, whois and buffer functions, through the broker
class NetToolsTest {
	static FMPluginBroker fm = new FMPluginBroker();
	static NetTools nettools;
	static ServerSocket whois;

	@BeforeAll
	static void start() throws Exception {
		// The cast keeps the instance so the whois test can also call Whois directly, without the
		// broker.
		nettools = (NetTools)fm.loadPlugin("com.synonex.fmplugin.net.NetTools");
		// a whois listener on this machine, on the whois port the code uses
		whois = new ServerSocket(43, 10, InetAddress.getByName("localhost"));
		// Reads one query line, answers with \n line endings and closes; the exception raised once
		// stop closes the socket ends the loop.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = whois.accept();
					String query = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					PrintWriter out = new PrintWriter(s.getOutputStream());
					out.print("Domain: " + query + "\nRegistrar: Test\n");
					out.close();
				}
			} catch (Exception e) {
				// closed
			}
		});
		// A daemon thread, so the blocked accept never keeps the JVM running.
		t.setDaemon(true);
		t.start();
	}

	@AfterAll
	static void stop() throws Exception {
		whois.close();
	}

	@Test
	void encoding() {
		String text = "The quick brown fox jumps over the lazy dog, again and again and again and again.";
		String encoded = fm.call("NETT-EncodeBASE64", text);
		assertTrue(encoded.startsWith("VGhlIHF1aWNrIGJyb3duIGZveC"));
		// A text this long comes back split into CRLF-ended lines.
		assertTrue(encoded.contains("\r\n"), "wrapped");
		assertEquals(text, fm.call("NETT-DecodeBASE64", encoded));
		// Five characters are not a valid Base64 length, so decoding fails.
		assertTrue(fm.call("NETT-DecodeBASE64", "abcde").startsWith("ERR: "));
		// The space becomes "+", while "&" and "=" are percent-encoded.
		assertEquals("a+b%26c%3Dd", fm.call("NETT-EncodeURL", "a b&c=d"));
	}

	@Test
	void lookupAddress() {
		assertEquals("127.0.0.1", fm.call("NETT-LookupAddress", "localhost"));
		assertEquals("localhost", fm.call("NETT-LookupAddress", "127.0.0.1"));
		assertTrue(fm.call("NETT-LookupAddress", "").startsWith("ERR: "));
	}

	@Test
	void whois() throws Exception {
		// The parameters are query|server; the responder's \n line endings come back as \r.
		assertEquals("Domain: example.com\rRegistrar: Test\r", fm.call("NETT-Whois", "example.com|localhost"));
		// an empty thread ID is blocking
		assertEquals("Domain: example.net\rRegistrar: Test\r", fm.call("NETT-Whois", "example.net|localhost|"));

		// A thread ID makes the query asynchronous; results are then fetched by ID and handed out
		// once, so a second fetch is empty.
		assertEquals("OK", fm.call("NETT-Whois", "example.org|localhost|t1"));
		assertEquals("Domain: example.org\rRegistrar: Test\r", fm.call("NETT-WhoisGetResults", "t1"));
		assertEquals("", fm.call("NETT-WhoisGetResults", "t1"));

		assertEquals("Domain: example.com\rRegistrar: Test\r", nettools.Whois("example.com|localhost"));
		assertEquals("ERR: missing whois search string", fm.call("NETT-Whois", ""));
		assertEquals("ERR: missing whois thread ID parameter.", fm.call("NETT-WhoisGetResults", ""));
	}

	@Test
	void buffers() {
		// NewBuffer takes name|contents and answers empty text; a name alone makes an empty
		// buffer.
		assertEquals("", fm.call("NETT-NewBuffer", "one|Hello"));
		assertEquals("", fm.call("NETT-NewBuffer", "two"));
		assertEquals("", fm.call("NETT-AppendBuffer", "one|, world"));
		assertEquals("Hello, world", fm.call("NETT-GetBuffer", "one"));
		assertEquals("", fm.call("NETT-GetBuffer", "two"));
		String list = fm.call("NETT-ListBuffers", "");
		// The names come from Hashtable keys, so either order is accepted.
		assertTrue(list.equals("one\rtwo\r") || list.equals("two\rone\r"), list);
		assertTrue(fm.call("NETT-GetBuffer", "three").startsWith("ERR: "));
		// Appending without text after the name is an error.
		assertTrue(fm.call("NETT-AppendBuffer", "one").startsWith("ERR: "));
	}
}
