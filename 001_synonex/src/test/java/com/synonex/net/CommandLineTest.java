/*
 * Runs AcmeWebClient.main and WebForm.main with standard input replaced by typed command lines and
 * standard output captured, then checks both the printed text and what TestHttpServer recorded.
 * The HTTP server keeps only the last request, so each request check refers to the final request
 * typed.
 */
package com.synonex.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The typed commands of AcmeWebClient and WebForm, as their users type them
class CommandLineTest {
	@TempDir
	Path dir;

	// runs main with the typed lines; answers what it printed
	String type(boolean webClient, String lines) {
		// Originals are saved so the finally block restores the real console even when main
		// throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(lines.getBytes()));
			// Autoflush makes sure everything printed reaches the buffer before it is read.
			System.setOut(new PrintStream(printed, true));
			if (webClient)
				AcmeWebClient.main(new String[0]);
			else
				WebForm.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void acmeWebClient() throws Exception {
		TestHttpServer http = new TestHttpServer();
		http.answer("/page", 200, "text/plain", "Hello, world", "X-Test", "yes");
		Path saved = dir.resolve("saved.txt");
		// The second g carries no URL and comes after cpass, so it is the request the server
		// records last, without credentials.
		String out = type(true, "p user pw\n#clearform\ng " + http.url("/page") + "\nh\nc\nct\ncl\nf\ns " + saved
			+ "\ncpass\ng\nq\n");
		// Stops the server at once after main returns on q.
		http.server.stop(0);

		assertTrue(out.contains("Using: user pw"));
		assertTrue(out.contains("==>OK\n"));
		assertTrue(out.contains("X-test: yes\n"));
		assertTrue(out.contains("Hello, world\n"));
		assertTrue(out.contains("text/plain\n"));
		assertTrue(out.contains("Content-Length: 12\nActual Length: 12\n"));
		assertTrue(out.contains("/page\n"));
		assertEquals("Hello, world", Files.readString(saved));
		assertTrue(out.contains("Username and password cleared"));
		assertNull(http.authorization, "cleared credentials are not sent");
		assertEquals("GET", http.method);
		assertTrue(out.endsWith("Bye.\n"));
	}

	@Test
	void acmeWebClientPostsForm() throws Exception {
		TestHttpServer http = new TestHttpServer();
		http.answer("/form", 200, "text/plain", "thanks", null, null);
		// With a form started and a field added, g sends a POST whose body is the encoded field
		// and carries the credentials given by p.
		String out = type(true, "p user pw\nnew\nadd d New York\ng " + http.url("/form") + "\nc\nq\n");
		http.server.stop(0);

		assertEquals("POST", http.method);
		assertEquals("d=New+York", http.body);
		assertEquals("Basic dXNlcjpwdw==", http.authorization);
		assertTrue(out.contains("thanks"));
	}

	@Test
	void webForm() throws Exception {
		Path upload = dir.resolve("up.txt");
		Files.writeString(upload, "file body");
		Path dump = dir.resolve("dump.txt");
		// The first form has only a text field and dumps as URL-encoded; after new, the file field
		// makes the second one multipart.
		String out = type(false, "add d Paris\ndump\nnew\nadd name José\naddfile doc " + upload + "\ndump\ndumptofile " + dump + "\nq\n");

		// 7 is the length of "d=Paris".
		assertTrue(out.contains("Content-Length: 7\nContent-Type: application/x-www-form-urlencoded\nd=Paris"));
		assertTrue(out.contains("Content-Type: multipart/form-data; boundary="));
		assertTrue(out.contains("name=\"name\"\r\n\r\nJosé"));
		assertTrue(out.contains("filename=\"up.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nfile body"));
		String file = Files.readString(dump);
		// form is the offset just past the first CRLF, that is, the length of the Content-Length
		// line.
		int form = file.indexOf("\r\n") + 2;
		// the length counts the bytes written
		assertEquals("Content-Length: " + (Files.size(dump) - form) + "\r\n", file.substring(0, form));
		// The uploaded file's text is part of the dumped form.
		assertTrue(file.contains("file body"));
	}
}
