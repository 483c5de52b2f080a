/*
 * Starts an in-process HTTP server on an ephemeral localhost port and drives GetPost.doAction
 * against its three contexts: a UTF-8 text reply built from a request header, an echo of the
 * request's content type and body, and a fixed binary body served as image/png. The tests cover
 * header and parameter sending, raw-data posting, saving non-text replies to a local path, and
 * failures coming back as a message string. The static server and base are set once in start and
 * shared by every test.
 */
package com.cj.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GetPostTest {

	private static final byte[]	PNG	= { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };

	private static HttpServer	server;
	private static String		base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The non-ASCII "café" checks that the reply is decoded as UTF-8, and echoing X-Name
		// proves the caller's headers were sent.
		server.createContext("/text", exchange -> reply(exchange, "text/plain; charset=UTF-8",
				("café " + exchange.getRequestHeaders().getFirst("X-Name")).getBytes(StandardCharsets.UTF_8)));
		server.createContext("/echo", exchange -> {
			try (Scanner s = new Scanner(exchange.getRequestBody(), "UTF-8")) {
				// Replying "content-type|body" lets one assertion check both the header GetPost
				// chose and the encoded payload.
				reply(exchange, "text/plain", (exchange.getRequestHeaders().getFirst("Content-Type") + "|"
						+ s.useDelimiter("\\A").next()).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/files/logo", exchange -> reply(exchange, "image/png", PNG));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String contentType, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// A positive length sets a fixed Content-Length; 0 would switch the server to chunked
		// encoding.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Test
	public void getSendsHeadersAndReturnsUtf8Text() {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("X-Name", "Zoe");
		// The lower-case "get" is expected to work like GET.
		assertEquals("café Zoe", new GetPost(null, null).doAction("get", base + "/text", null, headers, null, 5000));
	}

	@Test
	public void postSendsParamsOrRawData() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("q", "a b&c");
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("content-type", "application/x-www-form-urlencoded");
		// "a b&c" is form-encoded as "a+b%26c"; the lower-case header key arrives as Content-Type
		// because HTTP header names are case-insensitive.
		assertEquals("application/x-www-form-urlencoded|q=a+b%26c",
				new GetPost(null, null).doAction("POST", base + "/echo", params, headers, null, 5000));

		// With no params or headers, the raw data goes out under the default
		// text/xml;charset=UTF-8 type with the ü intact.
		assertEquals("text/xml;charset=UTF-8|<a>ü</a>",
				new GetPost(null, null).doAction("POST", base + "/echo", null, null, "<a>ü</a>", 5000));
	}

	@Test
	public void nonTextIsSavedUnderUrlNameWithTypeExtension() throws Exception {
		File dir = Files.createTempDirectory("getpost").toFile();
		GetPost gp = new GetPost(null, null);
		// With no local path set, a non-text reply only yields the "non-text data" marker.
		assertEquals("non-text data", gp.doAction("GET", base + "/files/logo?size=a.b", null, null, null, 5000));

		gp.setLocalPath(dir.getPath());
		// For a directory path, the file name comes from the last path segment plus an extension
		// taken from the content type, so the dot in the query does not become the extension.
		assertEquals("non-text data", gp.doAction("GET", base + "/files/logo?size=a.b", null, null, null, 5000));
		assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "logo.png").toPath()));

		// A path that is not an existing directory is used as the exact file name.
		File file = new File(dir, "copy");
		gp.setLocalPath(file.getPath());
		gp.doAction("GET", base + "/files/logo", null, null, null, 5000);
		assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failureComesBackAsMessage() throws Exception {
		int port;
		// Closing the socket frees the port with nothing listening, so the request fails with a
		// refused connection.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String url = "http://localhost:" + port + "/text";
		assertEquals("Could not read/save response from " + url,
				new GetPost(null, null).doAction("GET", url, null, null, null, 5000));
	}
}
