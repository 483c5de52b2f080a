/*
 * Launches the GeocoderStub program in a child JVM on a free port and an embedded Tomcat that
 * serves the example directory as the root webapp. The tests then fetch index.jsp with address,
 * key and proxy settings in the query and check the rendered status and coordinates. Because the
 * child's port is passed as proxyPort, the tag reaches it as an HTTP proxy. stop shuts Tomcat
 * down, then kills the child.
 */
package com.cj.google;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renders example/index.jsp in embedded Tomcat, with the stand-in geocoder from stubs/ as the
 * tag's proxy.
 */
public class GoogleGeocodeTagTest {

	private static Tomcat	tomcat;
	private static Process	geocoder;
	private static int	geocoderPort;

	@BeforeClass
	public static void start() throws Exception {
		geocoderPort = freePort();
		// Passing a .java file runs it in single-file source mode, and the child inherits the
		// working directory and console output.
		geocoder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GeocoderStub.java",
				geocoderPort + "").inheritIO().start();

		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(0);
		// Calling getConnector creates the default connector; the bound port is read from it
		// later.
		tomcat.getConnector();
		tomcat.addWebapp("", new File("example").getAbsolutePath());
		tomcat.start();

		// Polls up to 100 times, 200 ms apart, until the child accepts connections; if it never
		// does, start returns without failing.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", geocoderPort)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		geocoder.destroy();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private String page(String address, int proxyPort) throws Exception {
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/index.jsp?address="
				+ URLEncoder.encode(address, "UTF-8") + "&key=abc&proxyHost=localhost&proxyPort=" + proxyPort);
		try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void knownAddressGivesItsCoordinates() throws Exception {
		// Surrounding spaces and mixed case still match, because the stub trims and lower-cases q.
		String html = page(" 10 downing STREET, London ", geocoderPort);
		assertTrue(html, html.contains("status: 200"));
		assertTrue(html, html.contains("latitude: 51.5034"));
		assertTrue(html, html.contains("longitude: -0.1276"));
	}

	@Test(timeout = 60000)
	public void errorsLeaveZeroCoordinates() throws Exception {
		// An empty address makes the stub answer 601, and the coordinates stay 0.0.
		String html = page("", geocoderPort);
		assertTrue(html, html.contains("status: 601"));
		assertTrue(html, html.contains("latitude: 0.0"));

		// A port with no listener makes the request fail, which the tag reports as 500.
		html = page("10 Downing Street, London", freePort());
		assertTrue(html, html.contains("status: 500"));
		assertTrue(html, html.contains("latitude: 0.0"));
		assertTrue(html, html.contains("longitude: 0.0"));

		// a server that takes the connection but never answers
		try (ServerSocket stalled = new ServerSocket(0)) {
			// The socket queues the connection but never reads or replies, so the tag must time
			// out; the 60000 ms test timeout stops a hang.
			html = page("10 Downing Street, London", stalled.getLocalPort());
		}
		assertTrue(html, html.contains("status: 500"));
	}
}
