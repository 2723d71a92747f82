/*
 * Stand-in for the servers the app calls and that can't be reached from here: the airline's site
 * (https://www.southwest.com/flight/..., and global.southwest.com), the geo-IP service
 * (http://freegeoip.net/json/) and the app's status file (http://status.example/SWFW_status.htm).
 *
 * It listens on 127.0.0.1 only, as an HTTP proxy: the app's JVM reaches it through Java's proxy
 * settings (http.proxyHost/Port, https.proxyHost/Port), so the URLs in the app stay as they are.
 * For https it answers CONNECT and then speaks TLS itself with the self-signed certificate in
 * standin.p12 (trusted through trust.p12). Every answer is computed from the request and the data
 * files beside this folder: fares.txt, geoip.txt and SWFW_status.htm.
 *
 * Run from the project's root: java stubs/server/standin/FareStandIn.java PORT [DATA_DIR]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class FareStandIn {
	private static final String[] CLASSES = {"A", "B", "C"};

	private final Path data;
	private final ServerSocket server;
	/**
	 * Server-side TLS only: there are no trust managers because client certificates are never
	 * asked for, and passing null for the random source lets the platform choose its default.
	 */
	private final SSLContext tls;
	/** The site's sessions: cookie value to the last search (empty until a search is posted). */
	private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
	/**
	 * Source of the session cookie values handed out on each new visit to the search page.
	 */
	private final SecureRandom random = new SecureRandom();

	public FareStandIn(int port, Path data) throws Exception {
		this.data = data;
		// Both the keystore and its key are opened with the password "standin", so the key manager
		// must be initialised with the same one.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(data.resolve("standin.p12").toFile())) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Bound to the loopback address with a backlog of 50, so only processes on this machine
		// can connect. Port 0 picks a free port, which port() then reports.
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::acceptLoop, "stand-in");
		// A daemon thread does not keep the JVM alive; when run from the command line, main's join
		// does that instead.
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/**
	 * Closing the socket makes accept() throw, and the loop then sees isClosed() and ends.
	 * Connections already being served carry on to their end.
	 */
	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		FareStandIn s = new FareStandIn(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server"));
		System.out.println("Stand-in listening on 127.0.0.1:" + s.port());
		// A thread joining itself never returns, so the process runs until it is killed.
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "stand-in connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** One request a connection: a plain proxied request, or a CONNECT followed by one over TLS. */
	private void serve(Socket socket) {
		// Exactly one request is answered and the socket is then closed, which matches the
		// "Connection: close" that respond() sends.
		try (Socket s = socket) {
			Request r = Request.read(s.getInputStream());
			if (r == null) return;
			if (r.method.equals("CONNECT")) {
				// The CONNECT target is "host:port". Only the host is kept, and it is used both
				// for the TLS socket and for the redirect's Location.
				String host = r.target.substring(0, r.target.indexOf(':'));
				// This reply has to go out before the handshake, because the client starts TLS
				// only once it has read it.
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				s.getOutputStream().flush();
				// Layers TLS over the socket that is already open, and autoClose closes that
				// socket along with it.
				try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, true)) {
					ssl.setUseClientMode(false);
					Request inner = Request.read(ssl.getInputStream());
					if (inner != null) site(host, inner, ssl.getOutputStream());
				}
			} else if (r.target.startsWith("http://freegeoip.net/json")) {
				// Behind this proxy the client's address is always a loopback address, so the line
				// in geoip.txt keyed by that address decides the answer.
				geoip(s.getInetAddress().getHostAddress(), s.getOutputStream());
			} else if (r.target.startsWith("http://status.example/SWFW_status.htm")) {
				// Only the first line of the status file is sent, followed by a newline.
				String first = Files.readAllLines(data.resolve("SWFW_status.htm"), StandardCharsets.UTF_8).get(0);
				respond(s.getOutputStream(), "200 OK", "text/html", "", first + "\n", false);
			} else {
				respond(s.getOutputStream(), "404 Not Found", "text/plain", "", "not served here\n", false);
			}
		} catch (Exception e) {
			// the client went away; nothing to answer
		}
	}

	private void geoip(String address, OutputStream out) throws IOException {
		String lat = "0", lng = "0";
		for (String line : Files.readAllLines(data.resolve("geoip.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && f[0].equals(address)) {
				lat = f[1];
				lng = f[2];
			}
		}
		respond(out, "200 OK", "application/json", "", "{\"ip\":\"" + address + "\",\"latitude\":" + lat
				+ ",\"longitude\":" + lng + ",\"metro_code\":0}\n", false);
	}

	/** The airline's site: the search page, the search form and the results page. */
	private void site(String host, Request r, OutputStream out) throws IOException {
		String session = r.cookie("JSESSIONID");
		// An unknown or missing cookie gives null, so only GET /flight/ is served without a live
		// session.
		Map<String, String> search = session == null ? null : sessions.get(session);
		// Every GET of the search page starts a fresh, empty session, even when the request
		// already carries a cookie.
		if (r.method.equals("GET") && r.path().equals("/flight/")) {
			String id = Long.toHexString(random.nextLong());
			sessions.put(id, new HashMap<>());
			respond(out, "200 OK", "text/html", "Set-Cookie: JSESSIONID=" + id + "; Path=/\r\n",
					"<html><body><form action=\"/flight/search-flight.html\" method=\"post\"></form></body></html>\n", false);
		} else if (search == null) {
			respond(out, "403 Forbidden", "text/html", "", "<html><body>Your session has expired.</body></html>\n", false);
		} else if (r.method.equals("POST") && r.path().equals("/flight/search-flight.html")) {
			// Form pairs are URL-decoded into the session's map. Pairs without '=' or with an
			// empty name are skipped, and a repeated name keeps its last value. Keys from an
			// earlier search on the same session stay in the map.
			for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) search.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			// The client follows this redirect with a GET on the same host, carrying the cookie,
			// and that GET reaches the results branch.
			respond(out, "302 Found", "text/html", "Location: https://" + host + "/flight/select-flight.html?displayOnly=&int=\r\n", "", false);
		} else if (r.method.equals("GET") && r.path().equals("/flight/select-flight.html")) {
			respond(out, "200 OK", "text/html", "Content-Encoding: gzip\r\n", results(search), true);
		} else {
			respond(out, "404 Not Found", "text/html", "", "<html><body>Not found</body></html>\n", false);
		}
	}

	/** The results page of a search: one fare option a line for each fare class still on sale. */
	private String results(Map<String, String> search) throws IOException {
		// A missing field gives an empty string, which matches no flight line, so the page shows
		// only the route heading.
		String from = search.getOrDefault("originAirport", "");
		String to = search.getOrDefault("destinationAirport", "");
		boolean points = "POINTS".equals(search.get("fareType"));
		LocalDate date;
		try {
			date = LocalDate.parse(search.getOrDefault("outboundDateString", ""), DateTimeFormatter.ofPattern("MM/dd/yyyy"));
		} catch (Exception e) {
			date = null;
		}
		Map<String, String> names = new HashMap<>();
		// Points per dollar for each class come from the "points" line. fares.txt is read top to
		// bottom, so "points" and "award_fee" affect only the flight lines that follow them.
		int[] perDollar = {0, 0, 0};
		String fee = "0";
		StringBuilder options = new StringBuilder();
		int option = 0;
		NumberFormat thousands = NumberFormat.getIntegerInstance(Locale.US);
		List<String> lines = Files.readAllLines(data.resolve("fares.txt"), StandardCharsets.UTF_8);
		for (String line : lines) {
			// The limit of 11 keeps any spaces after the tenth field inside f[10].
			String[] f = line.trim().split("\\s+", 11);
			if (f[0].equals("airport")) {
				// The name is the text from the thirteenth character on: "airport", one space, a
				// three-letter code and one space take up the first twelve.
				names.put(f[1], line.trim().substring(12));
			} else if (f[0].equals("points")) {
				for (int i = 0; i < 3; i++) perDollar[i] = Integer.parseInt(f[i + 1]);
			} else if (f[0].equals("award_fee")) {
				fee = f[1];
			} else if (f[0].equals("flight") && f[1].equals(from) && f[2].equals(to) && date != null
					&& !date.isBefore(LocalDate.now()) && f[6].contains(Integer.toString(date.getDayOfWeek().getValue()))) {
				// The option number counts matching flights, so a class marked "-" leaves a gap in
				// the ids but does not shift the numbering.
				option++;
				for (int i = 0; i < 3; i++) {
					if (f[7 + i].equals("-")) continue;
					int dollars = Integer.parseInt(f[7 + i]);
					// In points mode the dollar price is multiplied by the class's rate and
					// grouped with commas: 129 × 70 gives "9,030". Otherwise it becomes
					// "&#36;129", the HTML entity for a dollar sign.
					String price = points ? thousands.format(dollars * perDollar[i]) : "&#36;" + dollars;
					// Each id is the option number plus the class letter, such as "1A". The title
					// shows the award fee in points mode and the dollar price otherwise.
					options.append("<div id=\"WDS_FLIGHT_OPTION_").append(option).append(CLASSES[i]).append("\"><input id=\"Out")
							.append(option).append(CLASSES[i]).append("\" name=\"outboundTrip\" value=\"").append(option)
							.append(CLASSES[i]).append("\" title=\"Departing flight ").append(f[3]).append(" &#36;")
							.append(points ? fee : Integer.toString(dollars)).append(" ").append(f[4]).append(" depart ")
							.append(f[5]).append(" arrive ").append(f[10]).append("\" type=\"radio\"/><span class=\"product_price\">")
							.append(price).append("</span></div>\n");
				}
			}
		}
		return "<html><head><title>Select Flights</title></head><body>\n"
				+ "<h2 class=\"heading\">Select Departing Flight:</h2><span class=\"route\"> "
				+ names.getOrDefault(from, from) + " to " + names.getOrDefault(to, to) + "</span>\n"
				+ options + "</body></html>\n";
	}

	/**
	 * The headers argument must be empty or end in CRLF. Content-Length counts the bytes after
	 * compression.
	 */
	private static void respond(OutputStream out, String status, String type, String headers, String body, boolean gzip)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (gzip) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			// Closing the gzip stream writes its trailer, so this must happen before
			// toByteArray().
			try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
				z.write(bytes);
			}
			bytes = zipped.toByteArray();
		}
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=utf-8\r\n" + headers
				+ "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/** An HTTP/1.1 request: its line, headers and body (by Content-Length). */
	static final class Request {
		String method;
		String target;
		final Map<String, String> headers = new HashMap<>();
		byte[] body = new byte[0];

		static Request read(InputStream in) throws IOException {
			String line = readLine(in);
			// End of stream, or a blank first line, means there is no request.
			if (line == null || line.isEmpty()) return null;
			Request r = new Request();
			String[] parts = line.split(" ");
			r.method = parts[0];
			r.target = parts[1];
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				// Header names are lower-cased so that lookups ignore case. A repeated header
				// keeps its last value.
				if (colon > 0) r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
			r.body = new byte[length];
			// read() may return fewer bytes than asked, so the loop continues until the whole body
			// has arrived.
			for (int n = 0, got; n < length; n += got) {
				got = in.read(r.body, n, length - n);
				if (got < 0) throw new IOException("body cut short");
			}
			return r;
		}

		String path() {
			int q = target.indexOf('?');
			return q < 0 ? target : target.substring(0, q);
		}

		String cookie(String name) {
			for (String c : headers.getOrDefault("cookie", "").split(";")) {
				String[] kv = c.trim().split("=", 2);
				// Quotes around the value are removed, and the first cookie with the name wins.
				if (kv.length == 2 && kv[0].equals(name)) return kv[1].replace("\"", "");
			}
			return null;
		}

		/**
		 * Reading one byte at a time never takes bytes past the line's end. That leaves the body,
		 * or the TLS handshake after a CONNECT, on the stream for whatever reads next.
		 */
		private static String readLine(InputStream in) throws IOException {
			StringBuilder b = new StringBuilder();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				if (c != '\r') b.append((char) c);
			}
			// Gives null only when the stream ends before any byte of the line. Carriage returns
			// are dropped, so a line ending in CRLF and one ending in LF read the same.
			return c == -1 && b.length() == 0 ? null : b.toString();
		}
	}
}
