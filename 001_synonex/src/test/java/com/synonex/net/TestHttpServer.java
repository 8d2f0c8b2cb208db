package com.synonex.net;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

// An HTTP server on localhost for the tests: answers each path with a fixed body and keeps the last request
public class TestHttpServer {
	public final HttpServer server;
	/**
	 * Each request overwrites these, so they hold the last request only.
	 */
	public String method, body, contentType, authorization, customHeader;

	public TestHttpServer() throws IOException {
		// Port 0 takes any free port, and backlog 0 leaves the queue length to the system.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	// path answers status with body of type, and the extra header name: value
	public void answer(String path, int status, String type, String body, String name, String value) {
		server.createContext(path, x -> {
			method = x.getRequestMethod();
			this.body = new String(x.getRequestBody().readAllBytes(), "ISO-8859-1");
			contentType = x.getRequestHeaders().getFirst("Content-Type");
			authorization = x.getRequestHeaders().getFirst("Authorization");
			customHeader = x.getRequestHeaders().getFirst("X-Custom");
			x.getResponseHeaders().add("Content-Type", type);
			if (name != null)
				x.getResponseHeaders().add(name, value);
			byte[] b = body.getBytes("ISO-8859-1");
			// HttpServer takes -1 as "no body", while 0 would start a chunked reply.
			x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
	}
}
