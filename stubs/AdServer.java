/*
 * STAND-IN, not the real servers: a small local replacement for the kuAD ad server and for the
 * reverse-geocoding web service, for the tests and the example. It is reached as the JVM's HTTP
 * proxy (http.proxyHost/http.proxyPort), so the library's own URLs stay as they are, and it
 * answers by path:
 *   /Register/register.php?uuid=&apid=&os=&did=  did|server_url|10 (a new did when none is sent)
 *   BANNER_PATH?info=...                          an HTML banner for the decoded info, 400 if it does not decode
 *   AD_PATH                                       the ad page, with cmd:// links
 *   /kuAD_V2/ios/Data/xx.png                      ADDisplay's close icon, stubs/xx.png
 *   /maps/api/geocode/json?latlng=LAT,LON         the nearest place of PLACES, or ZERO_RESULTS
 * Run alone: java stubs/AdServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
	public static final String HOST = "http://adserver.example";
	public static final String BANNER_PATH = "/kuAD_V2/banner.php";
	public static final String AD_PATH = "/kuAD_V2/ad.html";

	/** name, latitude, longitude */
	private static final Object[][] PLACES = {
			{"Taipei 101, Xinyi District, Taipei City, Taiwan", 25.0340, 121.5645},
			{"Taichung Station, Central District, Taichung City, Taiwan", 24.1372, 120.6869},
			{"Kaohsiung Station, Sanmin District, Kaohsiung City, Taiwan", 22.6395, 120.3025},
			{"Tokyo Station, Chiyoda City, Tokyo, Japan", 35.6812, 139.7671}};

	private final HttpServer server;
	private final AtomicInteger nextDid = new AtomicInteger(1);
	private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

	private AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on a free port and makes it this JVM's HTTP proxy. */
	public static AdServer startAsProxy() throws IOException {
		AdServer s = new AdServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** How many requests came for a path. */
	public int hits(String path) {
		return hits.getOrDefault(path, 0);
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		hits.merge(path, 1, Integer::sum);
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		try {
			if (path.equals("/Register/register.php")) {
				String did = q.getOrDefault("did", "");
				if (did.isEmpty()) {
					did = "KD" + nextDid.getAndIncrement();
				}
				send(ex, 200, "text/plain", did + "|" + HOST + BANNER_PATH + "|10");
			} else if (path.equals(BANNER_PATH)) {
				Map<String, String> info = query(new String(
						Base64.getUrlDecoder().decode(q.getOrDefault("info", "")),
						StandardCharsets.UTF_8));
				if (!info.containsKey("apid")) {
					throw new IllegalArgumentException("no apid in info");
				}
				send(ex, 200, "text/html", "<html><body><a href=\"cmd://|SHOW_KUAD|" + HOST
						+ AD_PATH + "\">Ad for " + info.get("apid") + " near "
						+ info.getOrDefault("addr", "") + "</a></body></html>");
			} else if (path.equals(AD_PATH)) {
				send(ex, 200, "text/html", "<html><body>"
						+ "<a href=\"cmd://|LINK|http://www.example.com/\">Visit</a> "
						+ "<a href=\"cmd://|TEL|0800000000\">Call</a></body></html>");
			} else if (path.equals("/kuAD_V2/ios/Data/xx.png")) {
				send(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs", "xx.png")));
			} else if (path.equals("/maps/api/geocode/json")) {
				send(ex, 200, "application/json", geocode(q.getOrDefault("latlng", "")));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, "text/plain", "bad request: " + e.getMessage());
		}
	}

	private static String geocode(String latlng) {
		String[] p = latlng.split(",");
		double lat;
		double lon;
		try {
			lat = Double.parseDouble(p[0]);
			lon = Double.parseDouble(p[1]);
		} catch (RuntimeException e) {
			// A latlng that does not parse gives ZERO_RESULTS here, while the public geocoding
			// service answers INVALID_REQUEST.
			return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		}
		Object[] nearest = PLACES[0];
		for (Object[] place : PLACES) {
			if (distanceKm(lat, lon, place) < distanceKm(lat, lon, nearest)) {
				nearest = place;
			}
		}
		// This answers with only the formatted_address of one nearest place, while the public
		// geocoding service returns several results, each also with address components and
		// geometry.
		return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + nearest[0] + "\"}]}";
	}

	/** Great-circle distance (haversine). */
	private static double distanceKm(double lat, double lon, Object[] place) {
		double dLat = Math.toRadians((Double) place[1] - lat);
		double dLon = Math.toRadians((Double) place[2] - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians((Double) place[1])) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, String body)
			throws IOException {
		send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServer s = new AdServer(Integer.parseInt(args[0]));
		System.out.println("kuAD stand-in on 127.0.0.1:" + s.port()
				+ "; use it as the HTTP proxy (http.proxyHost/http.proxyPort)");
	}
}
