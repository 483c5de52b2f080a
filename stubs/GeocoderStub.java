/**
 * Stand-in for the CSV geocoding endpoint (http://maps.google.com/maps/geo), which cannot be
 * reached here. It is used as an HTTP proxy: GoogleGeocodeTag's proxyHost/proxyPort point at it,
 * so it receives the absolute URL, whose path is /maps/geo. It looks q up, ignoring case and
 * surrounding spaces, in stubs/addresses.csv (read from the working directory) and answers
 * "status,accuracy,latitude,longitude": 200 with the row's figures, 602,0,0,0 for an unknown
 * address, 601,0,0,0 for an empty one.
 *
 * Start it from the project's root: java stubs/GeocoderStub.java PORT
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class GeocoderStub {

	public static void main(String[] args) throws Exception {
		// each line: accuracy,latitude,longitude,address (the address may hold commas)
		Map<String, String> rows = new HashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get("stubs", "addresses.csv"), StandardCharsets.UTF_8)) {
			String[] f = line.split(",", 4);
			if (f.length == 4)
				rows.put(f[3].trim().toLowerCase(), f[0] + "," + f[1] + "," + f[2]);
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/maps/geo", exchange -> {
			String q = "";
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					if (pair.startsWith("q="))
						q = URLDecoder.decode(pair.substring(2), "UTF-8").trim().toLowerCase();
				}
			}
			String answer;
			if (q.length() == 0)
				answer = "601,0,0,0";
			else if (rows.containsKey(q))
				answer = "200," + rows.get(q);
			else
				answer = "602,0,0,0";

			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Geocoder stand-in listening on localhost:" + args[0]);
	}
}
