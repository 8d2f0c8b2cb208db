package com.synonex.fmplugin.net;

import static org.junit.jupiter.api.Assertions.*;

import com.synonex.fm.FMPluginBroker;
import com.synonex.net.TestHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// NetTools' HTTP functions, called through the broker as the FileMaker stand-in calls them
class NetToolsWebTest {
	static FMPluginBroker fm = new FMPluginBroker();
	static TestHttpServer http;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		fm.loadPlugin("com.synonex.fmplugin.net.NetTools");
		http = new TestHttpServer();
		http.answer("/page", 200, "text/plain", "Hello, world", "X-Test", "yes");
		http.answer("/moved", 302, "text/plain", "", "Location", "/page");
		http.answer("/missing", 404, "text/plain", "gone", null, null);
	}

	@Test
	void getWithHeadersAndCredentials() {
		assertEquals("OK", fm.call("NETT-AddRequestHeader", "X-Custom|abc"));
		assertEquals("OK", fm.call("NETT-SetRealmCredentials", "user|pw"));
		assertEquals("OK: execution tracing set to false", fm.call("NETT-SetTraceHTTPExecution", "false"));
		assertEquals("OK", fm.call("NETT-HTTPGet", http.url("/page") + "|10"));
		assertEquals("GET", http.method);
		assertEquals("abc", http.customHeader);
		assertEquals("Basic dXNlcjpwdw==", http.authorization);

		assertEquals("Hello, world", fm.call("NETT-GetResponseData", ""));
		assertEquals("world", fm.call("NETT-GetResponseData", "8|5"));
		assertEquals("world", fm.call("NETT-GetResponseData", "8"));
		assertEquals("12", fm.call("NETT-GetResponseLength", ""));
		assertEquals("text/plain", fm.call("NETT-GetContentType", ""));
		assertTrue(fm.call("NETT-GetResponseHeaders", "").contains("X-test: yes\r"));
		assertEquals("yes", fm.call("NETT-GetResponseHeader", "x-TEST"));
		assertEquals("", fm.call("NETT-GetResponseHeader", "X-None"));

		// headers and credentials serve one request only
		assertEquals("OK", fm.call("NETT-HTTPGet", http.url("/page")));
		assertNull(http.authorization);
		assertNull(http.customHeader);
	}

	@Test
	void redirectsAndErrors() {
		assertEquals("OK: FollowRedirects set to false", fm.call("NETT-SetFollowRedirects", "false"));
		assertEquals("OK", fm.call("NETT-HTTPGet", http.url("/moved")));
		assertEquals("/page", fm.call("NETT-GetResponseHeader", "Location"));
		fm.call("NETT-SetFollowRedirects", "true");
		assertEquals("OK", fm.call("NETT-HTTPGet", http.url("/moved")));
		assertEquals("Hello, world", fm.call("NETT-GetResponseData", ""));

		assertTrue(fm.call("NETT-GetResponseData", "x").startsWith("ERR: Invalid start offset"));
		assertTrue(fm.call("NETT-GetResponseData", "1|-2").startsWith("ERR: Invalid data length"));
		assertTrue(fm.call("NETT-HTTPGet", http.url("/missing")).startsWith("ERR: Error loading URL"));
		assertTrue(fm.call("NETT-HTTPGet", "nowhere").startsWith("ERR: Invalid URL"));
		assertEquals("ERR: No URL specified", fm.call("NETT-HTTPGet", ""));
		assertEquals("ERR: Missing boolean value.", fm.call("NETT-SetFollowRedirects", ""));
	}

	@Test
	void webForms() throws Exception {
		http.answer("/form", 200, "text/html", "<p>thanks</p>", null, null);
		assertEquals("OK", fm.call("NETT-NewForm", ""));
		assertEquals("OK", fm.call("NETT-AddField", "name|John Doe"));
		assertEquals("OK", fm.call("NETT-AddField", "city|A&B"));
		assertEquals("name=John+Doe&city=A%26B", fm.call("NETT-GetEncodedForm", ""));
		assertEquals("OK", fm.call("NETT-SubmitForm", http.url("/form") + "|10"));
		assertEquals("POST", http.method);
		assertEquals("application/x-www-form-urlencoded", http.contentType);
		assertEquals("name=John+Doe&city=A%26B", http.body);
		assertEquals("<p>thanks</p>", fm.call("NETT-GetResponseData", ""));

		File upload = dir.resolve("up.bin").toFile();
		Files.write(upload.toPath(), new byte[] {1, 2, (byte)200, 'x'});
		fm.call("NETT-NewForm", "");
		fm.call("NETT-AddField", "note|hi");
		assertTrue(fm.call("NETT-AddFileField", "file|" + upload).startsWith("OK"));
		// the file's bytes come back one char a byte
		assertTrue(fm.call("NETT-GetEncodedForm", "").contains("filename=\"up.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0001\u0002\u00c8x\r\n--"));
		assertEquals("OK", fm.call("NETT-SubmitForm", http.url("/form")));
		assertTrue(http.contentType.startsWith("multipart/form-data; boundary="));
		assertTrue(http.body.contains("name=\"note\"\r\n\r\nhi"));
		assertTrue(http.body.contains("filename=\"up.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0001\u0002\u00c8x\r\n--"));

		assertTrue(fm.call("NETT-AddFileField", "file|" + dir.resolve("none")).startsWith("ERR: File not found"));
		assertEquals("ERR: No longer supported. Use SubmitForm instead.", fm.call("NETT-HTTPPost", http.url("/form")));
	}

	@Test
	void downloads() throws Exception {
		File target = dir.resolve("page.txt").toFile();
		assertEquals("OK", fm.call("NETT-SetDownloadFile", target.getPath()));
		assertEquals("OK", fm.call("NETT-HTTPGet", http.url("/page")));
		assertEquals("Hello, world", Files.readString(target.toPath()));
		assertEquals("12", fm.call("NETT-GetResponseLength", ""));
		assertTrue(fm.call("NETT-GetResponseData", "").startsWith("ERR: Content saved to local file"));
		assertTrue(fm.call("NETT-SetDownloadFile", target.getPath()).startsWith("ERR: File"));

		File saved = dir.resolve("saved.txt").toFile();
		assertEquals("OK", fm.call("NETT-HTTPGet", http.url("/page")));
		assertEquals("OK: 12 bytes written to \"" + saved + "\"", fm.call("NETT-SaveDownloadToFile", saved.getPath()));
		assertEquals("Hello, world", Files.readString(saved.toPath()));
		assertTrue(fm.call("NETT-SaveDownloadToFile", saved.getPath()).startsWith("ERR: File"));
		assertTrue(fm.call("NETT-SaveDownloadToFile", saved.getPath() + "|true").startsWith("OK"));
	}
}
