/*
 * Refreshes fare-watch home-screen widgets in the background. For each widget it scrapes a flight
 * search page over HTTPS for every enabled watch slot, pulls per-flight fares out of the HTML,
 * writes a readable summary to a private file and shows the lowest fare on the widget.
 * onHandleIntent drives the work: it calls searchFlights once per attempt and minPrice on the
 * collected prices. After the slots it makes two plain-HTTP lookups, one for location and one for
 * app status. Fields such as connection, url, serverError, lowFareAlert, worker and aborted carry
 * state between these steps, and TimeoutWatchdog threads set aborted when a request phase outlasts
 * their sleep.
 */
package com.rallelio.southwestfarewatch;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * IntentService runs onHandleIntent on its own worker thread, so the fields below are shared
 * between that thread and the watchdog threads it starts.
 */
public class UpdateWidgetService extends IntentService{
    /**
     * Used only by the location and status parsing near the end of onHandleIntent; the slot
     * parsing declares local matchers of the same name, which hide this field.
     */
    Matcher matcher;
    /**
     * Form body for the search POST, rebuilt on every searchFlights call from the route, the date
     * and the fare type.
     */
    String postData;
    /**
     * Reused for every request address in turn: the three search steps, then the location and
     * status pages.
     */
    URL url;
    /**
     * searchFlights sets this false on entry and true only when it throws; onHandleIntent also
     * clears it at the start of each slot, so after a slot's retries it reflects that slot's last
     * search alone.
     */
    Boolean serverError;
    /**
     * Raised by any slot whose lowest price meets its target, then checked and cleared once per
     * widget after all of that widget's slots, so several hits still produce one notification.
     */
    Boolean lowFareAlert = false;
	/**
	 * The HTTPS connection currently in use by searchFlights; it is reassigned for each of the
	 * three requests, so the catch there disconnects whichever one was opened last.
	 */
	HttpsURLConnection connection;
	/**
	 * Plain HTTP connection used first for the location request and then for the status request.
	 */
	HttpURLConnection geoConnection;
    /**
     * The most recently started watchdog thread; it is volatile because each watchdog compares
     * itself with it from its own thread to decide whether its timeout still applies.
     */
    volatile Thread worker;
    /**
     * Set by a watchdog whose sleep ran out while it was still the current worker; each request
     * phase clears it before starting a watchdog and tests it after blocking calls.
     */
    volatile boolean aborted;

	/**
	 * The name passed to IntentService names the worker thread that runs onHandleIntent.
	 */
	public UpdateWidgetService() {
		super("UpdateWidgetService");
	}	
	
	/**
	 * Linear scan for the smallest value, starting from Integer.MAX_VALUE, which is also what an
	 * empty list returns; the callers only call it once their list is non-empty. For prices 189,
	 * 129, 240 the running minimum goes from MAX_VALUE to 189, then to 129, and stays there.
	 */
	int minPrice(List<Integer> list) {
		int minPrice = Integer.MAX_VALUE;
		
		for (int price : list) {
			if (price < minPrice) minPrice = price;
		}
		
		return minPrice;
	}

    /**
     * Replays a browser search in three HTTPS steps and returns the results page as a list of
     * lines: a GET of the landing page for cookies, a POST of the search form that must answer
     * 302, and a GET of the results page read as gzip. Each step runs only if the one before
     * returned its expected status and the watchdog had not fired. Otherwise the list comes back
     * empty with serverError false. An exception sets serverError and returns whatever lines were
     * already read.
     */
    List<String> searchFlights(String fromPort,String toPort,String month, String day, String year,boolean inPoints)  {
        //Set cookie manager
        CookieManager manager = new CookieManager();
        // Collects decompressed lines of the final page; it stays empty when any earlier step does
        // not return its expected status.
        List<String> html = new ArrayList<>();

        // Builds the date in form-encoded month/day/year shape, %2F being the encoded slash: month
        // MM, day DD and year YYYY give MM%2FDD%2FYYYY.
        String searchDate = month + "%2F" + day + "%2F" + year;
        // Cleared first so a failure from an earlier call does not carry into this one.
        serverError = false;

        try {
            //1st request
            url = new URL("https://www.southwest.com/flight/");
            // The landing page is requested only for its Set-Cookie headers; its body is never
            // read.
            connection = (HttpsURLConnection)url.openConnection();

            //patch for api 19 and below
            if (android.os.Build.VERSION.SDK_INT <=19) {
                // On API 19 and below the security provider is updated through Play services and
                // the connection gets a socket factory from a TLSv1.2 context; installIfNeeded
                // throws when the provider cannot be updated, and that lands in the catch below
                // with serverError set.
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                // Constructing the nested factory runs its protocol and cipher-suite probing; a
                // failure there also throws into the catch below.
                new TLSSocketFactory();
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                connection.setRequestProperty("charset", "utf-8");
            }

            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // Browser-like request headers; the gzip Accept-Encoding means bodies may arrive
            // compressed, and only the third response body is ever read, through a
            // GZIPInputStream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:47.0) Gecko/20100101 Firefox/47.0");
            connection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            connection.setRequestProperty("Accept-Language","en-US,en;q=0.8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("connsection","keep-alive");
            connection.setRequestProperty("Host", "www.southwest.com");
            // Fifty-second connect and read timeouts, the same length as the watchdog's sleep.
            connection.setConnectTimeout(50000);
            connection.setReadTimeout(50000);

            //timeout watchdog starts
            aborted = false;
            // The watchdog receives the current thread but only sets aborted; it does not
            // interrupt this thread, so a blocked request still waits out the connection timeouts.
            worker = new Thread(new TimeoutWatchdog(Thread.currentThread()));
            // getResponseCode below sends the request and blocks; aborted is tested after it
            // returns, so a phase that took longer than the watchdog's sleep is abandoned even if
            // it succeeded.
            worker.start();

            //check 1st response
            if (connection.getResponseCode() == 200 && !aborted) {
                //get cookies
                if (connection.getHeaderFields().containsKey("Set-Cookie")) {
                    // Each Set-Cookie value is parsed and only its first cookie is kept; the null
                    // URI stores it without tying it to a host.
                    for (String cookieValue : connection.getHeaderFields().get("Set-Cookie")) {
                        HttpCookie cookie = HttpCookie.parse(cookieValue).get(0);
                        manager.getCookieStore().add(null, cookie);
                    }
                }

                //timeout watchdog interrupt
                worker.interrupt();

                //2nd request
                if (inPoints) {
                    // The two form bodies differ only in fareType, POINTS or DOLLARS. Origin,
                    // destination and date are inserted as given, so they are expected to be bare
                    // codes and the already-encoded date.
                    postData = "toggle_selfltnew=&toggle_AggressiveDrawers=&transitionalAwardSelected=false" +
                            "&twoWayTrip=false&originAirport=" + fromPort + "&originAirport_displayed=&destinationAirport=" + toPort +
                            "&destinationAirport_displayed=&airTranRedirect=&returnAirport=&outboundDateString=" + searchDate +
                            "&outboundTimeOfDay=ANYTIME&adultPassengerCount=1&seniorPassengerCount=0&promoCode=&fareType=POINTS" +
                            "&awardCertificateToggleSelected=false&awardCertificateProductId=";
                } else {
                    postData = "toggle_selfltnew=&toggle_AggressiveDrawers=&transitionalAwardSelected=false" +
                            "&twoWayTrip=false&originAirport=" + fromPort + "&originAirport_displayed=&destinationAirport=" + toPort +
                            "&destinationAirport_displayed=&airTranRedirect=&returnAirport=&outboundDateString=" + searchDate +
                            "&outboundTimeOfDay=ANYTIME&adultPassengerCount=1&seniorPassengerCount=0&promoCode=&fareType=DOLLARS" +
                            "&awardCertificateToggleSelected=false&awardCertificateProductId=";
                }

                // Redirects are turned off both globally and for this instance so the 302 and its
                // Location header reach this code. The static setter also affects
                // HttpURLConnections opened later in the process, including the location and
                // status requests.
                HttpsURLConnection.setFollowRedirects(false);
                url = new URL("https://www.southwest.com/flight/search-flight.html");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36");
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                connection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("connsection", "keep-alive");
                connection.setRequestProperty("Proxy-connsection", "keep-alive");
                connection.setRequestProperty("Host", "www.southwest.com");
                connection.setRequestProperty("Origin", "https://www.southwest.com");
                connection.setRequestProperty("Referer", "https://www.southwest.com/flight/");
                // Sends every cookie gathered from the first response, joined with "; " using each
                // cookie's string form.
                connection.setRequestProperty("Cookie", TextUtils.join("; ", manager.getCookieStore().getCookies()));
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(50000);
                connection.setReadTimeout(50000);
                // doOutput lets this connection carry the form body; the body is written before
                // getResponseCode so it goes out with the request.
                connection.setDoOutput(true);
                connection.setDoInput(true);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // writeBytes keeps only the low byte of each char, which suits the ASCII form text
                // built above.
                wr.writeBytes(postData);
                wr.flush();
                wr.close();

                //timeout watchdog starts
                aborted = false;
                // A fresh watchdog for the POST; the one from the first phase was interrupted
                // above, and even if it had not ended it no longer matches worker.
                worker = new Thread(new TimeoutWatchdog(Thread.currentThread()));
                worker.start();

                //Check 2nd response
                if (connection.getResponseCode() == 302 && !aborted) {
                    //get cookies
                    if (connection.getHeaderFields().containsKey("Set-Cookie")) {
                        // Cookies set by the POST response join the same store, so the third
                        // request sends both sets.
                        for (String cookieValue : connection.getHeaderFields().get("Set-Cookie")) {
                            HttpCookie cookie = HttpCookie.parse(cookieValue).get(0);
                            manager.getCookieStore().add(null, cookie);
                        }
                    }

                    //get new location info
                    String newLocation = connection.getHeaderField("Location");

                    //timeout watchdog interrupt
                    worker.interrupt();

                    //3rd request
                    String hostName;
                    // A redirect naming the alternate host is followed as given, with Host set to
                    // match. Otherwise the fixed results address on the main host is used and the
                    // Location value is not.
                    if (newLocation.contains("global.southwest")) {
                        url = new URL(newLocation);
                        hostName = "global.southwest.com";
                    } else {
                        url = new URL("https://www.southwest.com/flight/select-flight.html?displayOnly=&int=");
                        hostName = "www.southwest.com";
                    }
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setUseCaches(false);
                    connection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36");
                    connection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                    connection.setRequestProperty("Accept-Language","en-US,en;q=0.8");
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    connection.setRequestProperty("connsection","keep-alive");
                    // The Cookie header now carries cookies from both the landing page and the
                    // POST response.
                    connection.setRequestProperty("Cookie", TextUtils.join("; ", manager.getCookieStore().getCookies()));
                    connection.setRequestProperty("Host", hostName);
                    connection.setRequestProperty("Referer", "https://www.southwest.com/flight/");
                    connection.setConnectTimeout(50000);
                    connection.setReadTimeout(50000);

                    //timeout watchdog starts
                    aborted = false;
                    // This watchdog covers the third request and the whole read loop below.
                    worker = new Thread(new TimeoutWatchdog(Thread.currentThread()));
                    worker.start();

                    //Check 3rd response
                    if (connection.getResponseCode() == 200) {
                        //GZip decompression
                        BufferedReader  in = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream())));
                        // Unlike the first two steps, the status test before this block does not
                        // check aborted; the read loop does, so a late watchdog cuts reading short
                        // and the lines read so far are returned.
                        String inputLine;
                        // Stops at end of stream or as soon as the watchdog has set aborted; a
                        // line that is already being read is still finished first.
                        while ((inputLine = in.readLine()) != null && !aborted) {
                            html.add(inputLine);
                        }
                        in.close();

                        //timeout watchdog interrupt
                        worker.interrupt();
                    }
                }
            }
            // Disconnects the last connection opened. On an early status mismatch that is the
            // first or second one, and its watchdog, never interrupted, keeps sleeping and later
            // sets aborted only if no newer watchdog has replaced it.
            connection.disconnect();
        } catch (Exception e) {
            // Any failure in the three steps ends here, including a gzip header error on a body
            // that is not compressed; html keeps whatever was read and serverError tells the
            // caller.
            e.printStackTrace();
            if (connection != null) connection.disconnect();
            serverError = true;
        }
        return html;
    }

    /**
     * SSLSocketFactory that builds sockets from its own TLS context and enables only the protocols
     * and cipher suites chosen at construction, each intersected with what that context supports.
     */
    class TLSSocketFactory extends SSLSocketFactory {
        private SSLContext context;
        /**
         * Computed once in init and applied to every socket this factory creates.
         */
        private String[] protocols;
        private String[] cipherSuites;

        /**
         * Nulls select the default key managers, trust managers and random source.
         */
        public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
            this.init(null, null, null);
        }

        /**
         * Order matters here: context must exist before supportedProtocols and
         * supportedCipherSuites run, since both query it.
         */
        private void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
            this.context = SSLContext.getInstance("TLS");
            this.context.init(keyManagers, trustManagers, random);
            this.protocols = this.supportedProtocols();
            this.cipherSuites = this.supportedCipherSuites();
        }

        /**
         * Keeps the wanted protocols that the platform supports, in wanted order, by probing an
         * unconnected socket. Only TLSv1 is wanted, so the result is either {TLSv1} or an empty
         * array; if probing throws, {TLSv1} is returned without being checked.
         */
        protected String[] supportedProtocols() {
            final String[] myProtocols = new String[] { "TLSv1" };
            SSLSocket socket = null;

            try {
                socket = (SSLSocket) this.context.getSocketFactory().createSocket();
                String[] supportedProtocols = socket.getSupportedProtocols();
                // binarySearch needs a sorted array, hence the sort; the sorted order is used only
                // for the lookups below.
                Arrays.sort(supportedProtocols);

                List<String> enabled = new ArrayList<String>();
                for (int i = 0; i < myProtocols.length; i++) {
                    if (Arrays.binarySearch(supportedProtocols, myProtocols[i]) >= 0) {
                        enabled.add(myProtocols[i]);
                    }
                }

                return enabled.toArray(new String[0]);
            } catch (Exception e) {
                return new String[] { "TLSv1" };
            } finally {
                // The probe socket is closed on every path, and errors from close are ignored.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Intersects a preference-ordered suite list with the suites the factory supports, keeping
         * preference order, and always appends the renegotiation signalling suite. If the
         * supported list cannot be read, a fixed fallback list is returned without filtering.
         */
        protected String[] supportedCipherSuites() {
            final String[] myCipherSuites = new String[] {
                    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305",
                    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305",
                    "TLS_ECDHE_ECDSA_WITH_CHACHA20_SHA",
                    "TLS_ECDHE_RSA_WITH_CHACHA20_SHA",
                    "TLS_DHE_RSA_WITH_CHACHA20_POLY1305",
                    "TLS_RSA_WITH_CHACHA20_POLY1305",
                    "TLS_DHE_RSA_WITH_CHACHA20_SHA",
                    "TLS_RSA_WITH_CHACHA20_SHA",

                    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
                    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                    "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
                    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA384",
                    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                    "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                    "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
                    "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA",
                    "TLS_RSA_WITH_AES_256_CBC_SHA256",
                    "TLS_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_RSA_WITH_AES_128_CBC_SHA" };

            String[] supportedCiphers;
            try {
                SSLSocketFactory factory = this.context.getSocketFactory();
                supportedCiphers = factory.getSupportedCipherSuites();
                // Sorted so each preferred name can be looked up with binarySearch.
                Arrays.sort(supportedCiphers);
            } catch (Exception e) {
                return new String[] { "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                        "TLS_RSA_WITH_AES_256_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV" };
            }

            // Walking the preference list rather than the supported list keeps preference order in
            // the result: if only the second and last preferred names are supported, the result is
            // those two followed by the signalling suite.
            List<String> enabled = new ArrayList<String>();
            for (int i = 0; i < myCipherSuites.length; i++) {
                if (Arrays.binarySearch(supportedCiphers, myCipherSuites[i]) >= 0) {
                    enabled.add(myCipherSuites[i]);
                }
            }

            // Appended even when no preferred suite matched, so the array always has at least one
            // entry.
            enabled.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

            return enabled.toArray(new String[0]);
        }

        /**
         * Each createSocket overload delegates to the context's own factory and then restricts the
         * new socket to the stored protocols and suites before it is handed back, ahead of any
         * handshake.
         */
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            SSLSocketFactory factory = this.context.getSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
            socket.setEnabledProtocols(this.protocols);
            socket.setEnabledCipherSuites(this.cipherSuites);

            return (socket);
        }

        /**
         * Same restriction for a socket bound to a given local address and port.
         */
        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            SSLSocketFactory factory = this.context.getSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port, localHost, localPort);
            socket.setEnabledProtocols(this.protocols);
            socket.setEnabledCipherSuites(this.cipherSuites);

            return (socket);
        }

        /**
         * Same as the host-name form, for an address that is already resolved.
         */
        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocketFactory factory = this.context.getSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
            socket.setEnabledProtocols(this.protocols);
            socket.setEnabledCipherSuites(this.cipherSuites);

            return (socket);
        }

        /**
         * Resolved address plus local binding, restricted the same way.
         */
        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            SSLSocketFactory factory = this.context.getSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port, localHost, localPort);
            socket.setEnabledProtocols(this.protocols);
            socket.setEnabledCipherSuites(this.cipherSuites);

            return (socket);
        }

        /**
         * Layers TLS over the already connected socket s; autoClose decides whether closing the
         * TLS socket also closes s.
         */
        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            SSLSocketFactory factory = this.context.getSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket(s, host, port, autoClose);
            socket.setEnabledProtocols(this.protocols);
            socket.setEnabledCipherSuites(this.cipherSuites);

            return (socket);
        }

        /**
         * Reports the filtered suites as the defaults, matching what each created socket enables.
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return (this.cipherSuites);
        }

        /**
         * Also returns the filtered list, so callers see only the suites this factory will enable,
         * not everything the context supports.
         */
        @Override
        public String[] getSupportedCipherSuites() {
            return (this.cipherSuites);
        }

    }

    /**
     * Refreshes each widget id in the intent. It first shows "Updating ...", then handles every
     * slot that the layout includes and the settings enable: up to three searches, a file of
     * flight details and the slot's alert and price texts. After the slots it stamps the time or a
     * status message, pushes the views, posts a notification if any slot met its target, fetches
     * location and app status into the services preferences and commits both editors. The whole
     * pass for a widget is skipped while the control preference serviceLock is true or missing.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        List<String> html;
        // Pulls the three-letter code at the end of a stored airport name, so "Springfield - SPF"
        // gives SPF; a name that does not end this way leaves the code variable unchanged.
        Pattern fromToPattern = Pattern.compile(" - ([A-Z][A-Z][A-Z])$");
        // One flight option in the first page format: option number, fare letter A to C, flight
        // number, dollar price, departure time, arrival time, and the stop text up to the closing
        // quote, in groups 1 to 7.
        Pattern flightNumberPattern = Pattern.compile("input id=\"Out(\\d+)([A-C])\" name[^D]+Departing flight (\\S+) \\$(\\d+) (\\S+) depart (\\S+) arrive ([^\"]+)\" type");
        // Points figure after a product_price class attribute; commas are stripped before parsing,
        // so "12,345" becomes 12345.
        Pattern pointsPattern = Pattern.compile("=\"product_price\">([^<]+)");

        // Second format: a zero-based option index and a three-letter fare code in a value
        // attribute, then flight, dollar price, departure, arrival and stops from the title.
        Pattern seatSelectPattern =
        Pattern.compile("value=\"(\\d+)_([A-Z][A-Z][A-Z])_\\d+\"  title=\"Departing flight (\\S+) \\$(\\d+) (\\d+:\\d\\d[A|P]M) depart (\\d+:\\d\\d[A|P]M) arrive (\\S[^\"]+)\"");
        // Third format using aria-label. Group 4 is whatever non-space text follows the flight
        // number, such as "$1,234" or a points figure, and is cleaned of "$" and commas before
        // parsing.
        Pattern anywaySeatAnyPattern =
        Pattern.compile("value=\"(\\d+)_([A-Z][A-Z][A-Z])[A-Z]*_\\d+\"\\s*aria-label=\"\\s*Departing flight (\\S+) (\\S+).+?(\\d+:\\d\\d[A|P]M) depart (\\d+:\\d\\d[A|P]M) arrive (\\S[^\"]+)\"");

        // Route heading in one page layout; its captured text is copied into the result file.
        Pattern pageTitle = Pattern.compile(">Select Departing Flight:[^>]+>[^>]+>\\s*([A-Z][^<]+)");
        // Fallback heading of the form "City, ST to City, ST", anchored at the start of a piece.
        Pattern flightTitle = Pattern.compile("^\\s*([A-Z][^,]+, [A-Z][A-Z] to [A-Z][^,]+, [A-Z][A-Z])");

        DateFormat dateFormat = new SimpleDateFormat("MMM dd");
        // KK yields hours 00 to 11, so the twelve o'clock hour prints as 00; it is rewritten to 12
        // when the time is shown.
        DateFormat timeFormat = new SimpleDateFormat("KK:mmaa");

        AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        // Ids of the widgets to refresh; the loop reads the array directly, so the intent must
        // carry it.
        int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // settings holds each slot's watch setup and alert styling; services holds location,
        // update flags and the status-page message.
        SharedPreferences services = getSharedPreferences("services", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsMod = sp.edit();
        // Edits from every slot and from the status fetch are batched here and committed together
        // near the end of each widget pass.
        SharedPreferences.Editor servicesMod = services.edit();
        // Tap target for layout 0; the other layouts build an equivalent intent inline.
        Intent configIntent = new Intent(getApplicationContext(), WidgetCfgActivity.class);
        // Built per widget from widget_exist; it stays null until a known layout value is seen.
        RemoteViews views = null;

        // Overwritten from each enabled slot's PriceTr value just before that slot is searched.
        int priceTarget = 0;

        int size = widgetIds.length ;
        // Every widget id gets the same full refresh, including its own searches and its own
        // status fetch.
        for (int r = 0; r < size ; r++) {
            // Re-read on every iteration, so a change to serviceLock between widgets is picked up.
            SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);

            // The default of true means nothing is refreshed until something stores serviceLock as
            // false.
            if (!control.getBoolean("serviceLock", true)) {
                // widget_exist picks both the layout and the slots handled: 0 gives slot 0, 1
                // gives slots 0 and 1, 2 gives slots 0 to 3, 3 gives slots 0 to 5. Other values
                // build no views, so the setTextViewText call below needs one of these four.
                int widgetExist = control.getInt("widget_exist", -1);
                String fromAirportCode = null;
                String toPort = null;

                if (widgetExist==3) {
                    views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout3);
                    // Every layout opens the configuration activity when tapped; all use request
                    // code 0 and flags 0, so a matching existing PendingIntent is reused.
                    views.setOnClickPendingIntent(R.id.widget_layout3_id, PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), WidgetCfgActivity.class), 0));
                } else if (widgetExist==2) {
                    views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout2);
                    views.setOnClickPendingIntent(R.id.widget_layout2_id, PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), WidgetCfgActivity.class), 0));
                } else if (widgetExist==1) {
                    views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout1);
                    views.setOnClickPendingIntent(R.id.widget_layout1_id, PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), WidgetCfgActivity.class), 0));
                } else if (widgetExist==0) {
                    views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout0);
                    views.setOnClickPendingIntent(R.id.widget_layout0_id, PendingIntent.getActivity(getApplicationContext(), 0, configIntent, 0));
                }

                // Pushes this partial view right away so "Updating ..." shows before the slow
                // network work starts.
                views.setTextViewText(R.id.dateview,"Updating ...");
                manager.updateAppWidget(widgetIds[r], views);


                // Slot 0 appears in every layout. Its settings keys end in 0 and its details go to
                // the private file result0.
                if (widgetExist == 3 || widgetExist == 2 || widgetExist == 1 || widgetExist == 0) {
                    String alertText0;
                    String priceText0 = "";

                    // A disabled slot skips the search and blanks its two views.
                    if (sp.getBoolean("Enable_0", false)) {
                        // Compared with the lowest price found, in dollars or points according to
                        // inPoints_0.
                        priceTarget = sp.getInt("PriceTr_0", 0);
                        Boolean inPoints0 = sp.getBoolean("inPoints_0", false);

                        // True once an attempt yields at least one price; after the loop it
                        // decides between the price text and the no-seat text.
                        Boolean seatFound1 = false;
                        // Prices from all matched options, in dollars or points. It is declared
                        // outside the retry loop, so every attempt adds to the same list.
                        List<Integer> allPrices1 = new ArrayList<Integer>();
                        serverError = false;
                        // Date parts stored by the configuration screen: year as an int, month_dd
                        // and day_dd as the strings sent in the search, and month_str for display
                        // only.
                        String year = Integer.toString(sp.getInt("year0",0));
                        String month_dd = sp.getString("month0_dd",null);
                        String month_str = sp.getString("month0_str",null);
                        String day_dd = sp.getString("day0_dd",null);
                        // Table of options 1 to 40, each starting with all three fare classes
                        // "Unavailable" and found false, keyed by the option number as a string.
                        // An option number outside 1 to 40 finds no entry, and the resulting
                        // NullPointerException is caught as a failed attempt.
                        HashMap<String,Map<String,String>> flight = new HashMap<String,Map<String,String>>();
                        for (int val = 1; val < 41; val++) {
                            flight.put(Integer.toString(val), new HashMap<String,String>());
                            flight.get(Integer.toString(val)).put("A","Unavailable");
                            flight.get(Integer.toString(val)).put("B","Unavailable");
                            flight.get(Integer.toString(val)).put("C","Unavailable");
                            flight.get(Integer.toString(val)).put("found","false");
                        }

                        // Both names are read as stored for an enabled slot and reduced to their
                        // trailing codes for the search.
                        Matcher FromPort = fromToPattern.matcher(sp.getString("from0_name",null));
                        Matcher matcher1
                                = fromToPattern.matcher(sp.getString("to0_name",null));
                        if (FromPort.find()) fromAirportCode = FromPort.group(1);
                        if (matcher1.find()) toPort = matcher1.group(1);

                        // iRetry counts empty or failed attempts, and three of them end the loop.
                        // flightOption and fareClass keep the last flight matched so a points
                        // figure seen later can be filed under it.
                        int iRetry = 0;
                        String flightOption = null;
                        String fareClass = null;
                        // Set when the first format matches and cleared when its points figure is
                        // read, so only the first product_price after each such match is taken.
                        boolean seatfound0 = false;

                        // Each attempt truncates result0 and rewrites it, so the file holds only
                        // the last attempt's text.
                        while (iRetry < 3) {
                            BufferedWriter bw = null;
                            try {
                                // MODE_PRIVATE replaces any earlier contents of result0 instead of
                                // appending.
                                bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_PRIVATE)));
                                bw.write("Flight Date: " + month_str + " " + day_dd + ", " + year + System.getProperty("line.separator"));
                                // A non-OK status or a failed search gives an empty list, so no
                                // prices are found and the attempt counts toward the three.
                                html = searchFlights(fromAirportCode, toPort, month_dd, day_dd, year,inPoints0);

                                for (String line : html) {
                                    // Splitting at each option marker leaves at most one option's
                                    // markup per piece, so one find per pattern per piece is
                                    // enough. A line with no marker stays whole, and the -1 limit
                                    // keeps trailing empty pieces, which match nothing.
                                    String[] result = line.split("WDS_FLIGHT_OPTION_", -1);
                                    for (String part : result) {
                                        // Turns the entities the patterns depend on into plain
                                        // text: the numeric dollar entity becomes "$" (escaped
                                        // because "$" is special in replacement strings),
                                        // non-breaking spaces become spaces, and zero-width spaces
                                        // are removed.
                                        part = part.replaceAll("&#36;", "\\$");
                                        part = part.replaceAll("&nbsp;", " ");
                                        part = part.replaceAll("&#8203;", "");

                                        Matcher matcher = pageTitle.matcher(part);
                                        matcher1 = flightNumberPattern.matcher(part);
                                        Matcher matcher2 = seatSelectPattern.matcher(part);
                                        Matcher matcher20 = anywaySeatAnyPattern.matcher(part);

                                        // A heading found in a piece is written out before any
                                        // flight details, giving the file its route line.
                                        if (matcher.find()) {
                                            bw.write(matcher.group(1) + System.getProperty("line.separator"));
                                        } else {
                                            Matcher matcher21 = flightTitle.matcher(part);
                                            // Only tried when the first heading form is absent in
                                            // this piece.
                                            if (matcher21.find())
                                                bw.write(matcher21.group(1) + System.getProperty("line.separator"));
                                        }
                                        // The three flight formats are tried in order and the
                                        // first match wins for this piece.
                                        if (matcher1.find()) {
                                            // This format gives a 1-based option number, used
                                            // directly as the table key.
                                            flightOption = matcher1.group(1);
                                            flight.get(flightOption).put("flight", matcher1.group(3));
                                            flight.get(flightOption).put("depart", matcher1.group(5));
                                            flight.get(flightOption).put("arrive", matcher1.group(6));
                                            flight.get(flightOption).put("stop", matcher1.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            fareClass = matcher1.group(2);
                                            seatfound0 = true;
                                            // In dollars mode the price is recorded now; in points
                                            // mode the figure comes from the product_price text
                                            // handled below.
                                            if (!inPoints0) {
                                                allPrices1.add(Integer.valueOf(matcher1.group(4)));
                                                flight.get(flightOption).put(fareClass, "$" + matcher1.group(4));
                                            }
                                        } else if (matcher2.find()) {
                                            // BUS maps to class A, ANY to B and any other code to
                                            // C; value "2_ANY_..." becomes class B of option 3.
                                            if (matcher2.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher2.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // The value attribute counts from 0, so 1 is added to
                                            // reach the table's 1-based key.
                                            flightOption = Integer.toString(Integer.valueOf(matcher2.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher2.group(3));
                                            flight.get(flightOption).put(fareClass, "$" + matcher2.group(4));
                                            flight.get(flightOption).put("depart", matcher2.group(5));
                                            flight.get(flightOption).put("arrive", matcher2.group(6));
                                            flight.get(flightOption).put("stop", matcher2.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            // Every match in this format adds its dollar price,
                                            // whatever inPoints_0 says.
                                            allPrices1.add(Integer.valueOf(matcher2.group(4)));
                                        } else if (matcher20.find()) {
                                            if (matcher20.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher20.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            flightOption = Integer.toString(Integer.valueOf(matcher20.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher20.group(3));
                                            // The price token is stored with a " points" suffix in
                                            // points mode and as found otherwise, where it may
                                            // already contain "$".
                                            if (inPoints0)
                                                flight.get(flightOption).put(fareClass, matcher20.group(4) + " points");
                                            else
                                                flight.get(flightOption).put(fareClass, matcher20.group(4));
                                            flight.get(flightOption).put("depart", matcher20.group(5));
                                            flight.get(flightOption).put("arrive", matcher20.group(6));
                                            flight.get(flightOption).put("stop", matcher20.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            // Strips commas and "$", so "$1,234" parses as 1234;
                                            // any other non-digit left over makes valueOf throw
                                            // and the attempt counts as failed.
                                            allPrices1.add(Integer.valueOf(matcher20.group(4).replaceAll(",", "").replaceAll("\\$", "")));
                                        }

                                        // Only the first format sets seatfound0. The product_price
                                        // may sit in the same piece or a later one and is filed
                                        // under the last flightOption and fareClass seen.
                                        if (inPoints0 && seatfound0) {
                                            matcher = pointsPattern.matcher(part);
                                            if (matcher.find()) {
                                                seatfound0 = false;
                                                allPrices1.add(Integer.valueOf(matcher.group(1).replaceAll(",", "")));
                                                flight.get(flightOption).put(fareClass, matcher.group(1) + " points");
                                            }
                                        }
                                    }
                                }

                                // Writes one block per found option, in option order. found is set
                                // only where flight is also set, so the flight lookup is non-null
                                // whenever it is evaluated.
                                for (int val = 1; val < 41; val++) {
                                    if (Boolean.valueOf(flight.get(Integer.toString(val)).get("found")) && !flight.get(Integer.toString(val)).get("flight").isEmpty()) {
                                        bw.write(System.getProperty("line.separator") + " Flight: " + flight.get(Integer.toString(val)).get("flight") + System.getProperty("line.separator"));
                                        bw.write(" Depart: " + flight.get(Integer.toString(val)).get("depart") + System.getProperty("line.separator"));
                                        bw.write(" Arrive: " + flight.get(Integer.toString(val)).get("arrive") + System.getProperty("line.separator"));
                                        bw.write(" Stop: " + flight.get(Integer.toString(val)).get("stop") + System.getProperty("line.separator"));
                                        bw.write(" Business Select: " + flight.get(Integer.toString(val)).get("A") + System.getProperty("line.separator"));
                                        bw.write(" Anytime: " + flight.get(Integer.toString(val)).get("B") + System.getProperty("line.separator"));
                                        bw.write(" Wanna Get Away: " + flight.get(Integer.toString(val)).get("C") + System.getProperty("line.separator"));
                                    }
                                }
                                // Closed before the retry decision, so a successful attempt's file
                                // is complete when the loop breaks.
                                bw.close();
                                // No prices means nothing matched in this attempt; it counts
                                // toward the three.
                                if (allPrices1.isEmpty()) {
                                    iRetry++;
                                } else {
                                    // Prices 189 and 129 give "$129", or "129 Pts." in points
                                    // mode. A lowest of 129 against a target of 150 triggers the
                                    // alert styling, while a stored target of 0 triggers it only
                                    // for a price of 0 or less.
                                    int lowestprice0 = minPrice(allPrices1);
                                    if (inPoints0) {
                                        priceText0 = lowestprice0 + " Pts.";
                                    } else priceText0 = "$" + lowestprice0;
                                    seatFound1 = true;
                                    if (lowestprice0 <= priceTarget) {
                                        // Stores alert styling values under slot 0's keys in
                                        // settings; they take effect only when settingsMod is
                                        // committed near the end of the pass.
                                        settingsMod.putInt("color0", -5627358);
                                        settingsMod.putInt("ButTextSize0", 18);
                                        settingsMod.putInt("ButTextColor0", -716784);
                                        settingsMod.putInt("ButTextStyle0", Typeface.BOLD);
                                        settingsMod.putString("ButText0", "LOW FARE ALERT!");
                                        // The notification itself waits until all slots of this
                                        // widget are done.
                                        lowFareAlert = true;
                                    }
                                    // The first attempt that finds prices ends the loop, and the
                                    // remaining attempts are skipped.
                                    break;
                                }
                            } catch (Exception e) {
                                // An exception anywhere in the attempt, parsing included, counts
                                // as a failed attempt; the writer is closed so the next attempt
                                // can reopen the file.
                                e.printStackTrace();
                                iRetry++;
                                try {
                                    if (bw != null) bw.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // Runs whether the loop broke early or ran out. A server error from the
                        // last search takes precedence over the no-seat message; each appends a
                        // line to the file and replaces the price text.
                        try {
                            if (serverError) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "      Server Error");
                                bw.close();
                                priceText0 = "Server Error";
                            } else if (!seatFound1) {
                                // MODE_APPEND adds to the file left by the last attempt rather
                                // than replacing it.
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "  No flight or seat found.");
                                bw.close();
                                priceText0 = "No Flight/Seat";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Route and date shown on the widget, for example "AAA > BBB : Mon DD",
                        // built from the extracted codes and the stored display month and day.
                        alertText0 = fromAirportCode + " > " + toPort + " : " + month_str + " " + day_dd;
                    } else {
                        fromAirportCode = null;
                        // Empty strings blank both views of a disabled slot.
                        priceText0 = "";
                        alertText0 = "";
                    }
                    // Only set on the views object here; they reach the screen with the final
                    // updateAppWidget call.
                    views.setTextViewText(R.id.alertview_0, alertText0);
                    views.setTextViewText(R.id.priceview_0, priceText0);
                }


                // Slot 1 runs when widget_exist is 1, 2 or 3 and repeats slot 0's steps with keys
                // ending in 1 and the detail file result1.
                if (widgetExist == 3 || widgetExist == 2 || widgetExist == 1) {
                    String alertText1;
                    String priceText1 = "";

                    // Enable_1 gates the search; when it is false, slot 1's views are blanked.
                    if (sp.getBoolean("Enable_1", false)) {
                        // PriceTr_1 replaces slot 0's target in the shared variable before this
                        // slot compares anything.
                        priceTarget = sp.getInt("PriceTr_1", 0);
                        Boolean inPoints1 = sp.getBoolean("inPoints_1", false);

                        // A fresh flag, price list and table for this slot, so nothing from slot 0
                        // shows up in result1 or in this slot's lowest price.
                        Boolean seatFound1 = false;
                        List<Integer> allPrices1 = new ArrayList<Integer>();
                        serverError = false;
                        String year = Integer.toString(sp.getInt("year1",0));
                        String month_dd = sp.getString("month1_dd",null);
                        String month_str = sp.getString("month1_str",null);
                        String day_dd = sp.getString("day1_dd",null);
                        HashMap<String,Map<String,String>> flight = new HashMap<String,Map<String,String>>();
                        for (int val = 1; val < 41; val++) {
                            flight.put(Integer.toString(val), new HashMap<String,String>());
                            flight.get(Integer.toString(val)).put("A","Unavailable");
                            flight.get(Integer.toString(val)).put("B","Unavailable");
                            flight.get(Integer.toString(val)).put("C","Unavailable");
                            flight.get(Integer.toString(val)).put("found","false");
                        }

                        // fromAirportCode and toPort are shared across slots; a match here
                        // replaces the values left by slot 0.
                        Matcher FromPort = fromToPattern.matcher(sp.getString("from1_name",null));
                        Matcher matcher1
                                = fromToPattern.matcher(sp.getString("to1_name",null));
                        if (FromPort.find()) fromAirportCode = FromPort.group(1);
                        if (matcher1.find()) toPort = matcher1.group(1);

                        int iRetry = 0;
                        String flightOption = null;
                        String fareClass = null;
                        boolean seatfound0 = false;

                        // Up to three attempts, each reopening result1 in MODE_PRIVATE, so only
                        // the last attempt's text remains.
                        while (iRetry < 3) {
                            BufferedWriter bw = null;
                            try {
                                bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_PRIVATE)));
                                bw.write("Flight Date: " + month_str + " " + day_dd + ", " + year + System.getProperty("line.separator"));
                                // inPoints1 picks the POINTS or DOLLARS form body inside
                                // searchFlights.
                                html = searchFlights(fromAirportCode, toPort, month_dd, day_dd, year,inPoints1);

                                for (String line : html) {
                                    // Same marker split as slot 0, giving one option's markup per
                                    // piece.
                                    String[] result = line.split("WDS_FLIGHT_OPTION_", -1);
                                    for (String part : result) {
                                        part = part.replaceAll("&#36;", "\\$");
                                        part = part.replaceAll("&nbsp;", " ");
                                        part = part.replaceAll("&#8203;", "");

                                        Matcher matcher = pageTitle.matcher(part);
                                        matcher1 = flightNumberPattern.matcher(part);
                                        Matcher matcher2 = seatSelectPattern.matcher(part);
                                        Matcher matcher20 = anywaySeatAnyPattern.matcher(part);

                                        // The route heading is written once per piece that carries
                                        // one, ahead of the flight blocks written after parsing.
                                        if (matcher.find()) {
                                            bw.write(matcher.group(1) + System.getProperty("line.separator"));
                                        } else {
                                            Matcher matcher21 = flightTitle.matcher(part);
                                            if (matcher21.find())
                                                bw.write(matcher21.group(1) + System.getProperty("line.separator"));
                                        }
                                        if (matcher1.find()) {
                                            // The captured option number is the table key as is;
                                            // numbers above 40 have no entry.
                                            flightOption = matcher1.group(1);
                                            flight.get(flightOption).put("flight", matcher1.group(3));
                                            flight.get(flightOption).put("depart", matcher1.group(5));
                                            flight.get(flightOption).put("arrive", matcher1.group(6));
                                            flight.get(flightOption).put("stop", matcher1.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            fareClass = matcher1.group(2);
                                            seatfound0 = true;
                                            // inPoints1 decides whether this dollar figure is
                                            // recorded now or a later product_price figure is
                                            // awaited.
                                            if (!inPoints1) {
                                                allPrices1.add(Integer.valueOf(matcher1.group(4)));
                                                flight.get(flightOption).put(fareClass, "$" + matcher1.group(4));
                                            }
                                        } else if (matcher2.find()) {
                                            if (matcher2.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher2.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // Index plus one: index 0 becomes option "1".
                                            flightOption = Integer.toString(Integer.valueOf(matcher2.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher2.group(3));
                                            flight.get(flightOption).put(fareClass, "$" + matcher2.group(4));
                                            flight.get(flightOption).put("depart", matcher2.group(5));
                                            flight.get(flightOption).put("arrive", matcher2.group(6));
                                            flight.get(flightOption).put("stop", matcher2.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            // Dollar price recorded for every match of this
                                            // format.
                                            allPrices1.add(Integer.valueOf(matcher2.group(4)));
                                        } else if (matcher20.find()) {
                                            if (matcher20.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher20.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            flightOption = Integer.toString(Integer.valueOf(matcher20.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher20.group(3));
                                            if (inPoints1)
                                                flight.get(flightOption).put(fareClass, matcher20.group(4) + " points");
                                            else
                                                flight.get(flightOption).put(fareClass, matcher20.group(4));
                                            flight.get(flightOption).put("depart", matcher20.group(5));
                                            flight.get(flightOption).put("arrive", matcher20.group(6));
                                            flight.get(flightOption).put("stop", matcher20.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            // "$" and commas removed before parsing, e.g. "$2,015"
                                            // becomes 2015.
                                            allPrices1.add(Integer.valueOf(matcher20.group(4).replaceAll(",", "").replaceAll("\\$", "")));
                                        }

                                        // Files the first product_price after a first-format match
                                        // under that flight's class, as in slot 0.
                                        if (inPoints1 && seatfound0) {
                                            matcher = pointsPattern.matcher(part);
                                            if (matcher.find()) {
                                                seatfound0 = false;
                                                allPrices1.add(Integer.valueOf(matcher.group(1).replaceAll(",", "")));
                                                flight.get(flightOption).put(fareClass, matcher.group(1) + " points");
                                            }
                                        }
                                    }
                                }

                                // Writes the seven detail lines for each option marked found.
                                for (int val = 1; val < 41; val++) {
                                    if (Boolean.valueOf(flight.get(Integer.toString(val)).get("found")) && !flight.get(Integer.toString(val)).get("flight").isEmpty()) {
                                        bw.write(System.getProperty("line.separator") + " Flight: " + flight.get(Integer.toString(val)).get("flight") + System.getProperty("line.separator"));
                                        bw.write(" Depart: " + flight.get(Integer.toString(val)).get("depart") + System.getProperty("line.separator"));
                                        bw.write(" Arrive: " + flight.get(Integer.toString(val)).get("arrive") + System.getProperty("line.separator"));
                                        bw.write(" Stop: " + flight.get(Integer.toString(val)).get("stop") + System.getProperty("line.separator"));
                                        bw.write(" Business Select: " + flight.get(Integer.toString(val)).get("A") + System.getProperty("line.separator"));
                                        bw.write(" Anytime: " + flight.get(Integer.toString(val)).get("B") + System.getProperty("line.separator"));
                                        bw.write(" Wanna Get Away: " + flight.get(Integer.toString(val)).get("C") + System.getProperty("line.separator"));
                                    }
                                }
                                bw.close();
                                // An empty price list counts as a failed attempt, just like an
                                // exception.
                                if (allPrices1.isEmpty()) {
                                    iRetry++;
                                } else {
                                    // lowestprice1 is compared with PriceTr_1; a tie counts as a
                                    // hit because the test is <=.
                                    int lowestprice1 = minPrice(allPrices1);
                                    if (inPoints1) {
                                        priceText1 = lowestprice1 + " Pts.";
                                    } else priceText1 = "$" + lowestprice1;
                                    seatFound1 = true;
                                    if (lowestprice1 <= priceTarget) {
                                        // Styling values go under keys ending in 1, matching this
                                        // slot.
                                        settingsMod.putInt("color1", -5627358);
                                        settingsMod.putInt("ButTextSize1", 18);
                                        settingsMod.putInt("ButTextColor1", -716784);
                                        settingsMod.putInt("ButTextStyle1", Typeface.BOLD);
                                        settingsMod.putString("ButText1", "LOW FARE ALERT!");
                                        lowFareAlert = true;
                                    }
                                    // Leaves the retry loop on the first attempt that found any
                                    // price.
                                    break;
                                }
                            } catch (Exception e) {
                                // Failures count toward the same three attempts as empty results.
                                e.printStackTrace();
                                iRetry++;
                                try {
                                    if (bw != null) bw.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // serverError here reflects only slot 1's last search, since it was reset
                        // at the start of the slot.
                        try {
                            if (serverError) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "      Server Error");
                                bw.close();
                                priceText1 = "Server Error";
                            } else if (!seatFound1) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "  No flight or seat found.");
                                bw.close();
                                priceText1 = "No Flight/Seat";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Shows the route and display date for slot 1.
                        alertText1 = fromAirportCode + " > " + toPort + " : " + month_str + " " + day_dd;
                    } else {
                        priceText1 = "";
                        alertText1 = "";
                    }
                    // Slot 1's texts go to its own pair of views.
                    views.setTextViewText(R.id.alertview_1, alertText1);
                    views.setTextViewText(R.id.priceview_1, priceText1);
                }

                // Slots 2 and 3 run only for widget_exist 2 or 3; this is slot 2, with keys ending
                // in 2 and the file result2.
                if (widgetExist == 3 || widgetExist == 2) {
                    String alertText2;
                    String priceText2 = "";

                    // Enable_2 false skips the search and blanks slot 2's views.
                    if (sp.getBoolean("Enable_2", false)) {
                        // Target for slot 2 replaces the previous slot's value in the shared
                        // variable.
                        priceTarget = sp.getInt("PriceTr_2", 0);
                        Boolean inPoints2 = sp.getBoolean("inPoints_2", false);

                        Boolean seatFound1 = false;
                        List<Integer> allPrices1 = new ArrayList<Integer>();
                        // Reset so a server error from slot 1 does not show as slot 2's result.
                        serverError = false;
                        String year = Integer.toString(sp.getInt("year2",0));
                        String month_dd = sp.getString("month2_dd",null);
                        String month_str = sp.getString("month2_str",null);
                        String day_dd = sp.getString("day2_dd",null);
                        // A fresh table for each slot, so options from earlier slots never appear
                        // in result2.
                        HashMap<String,Map<String,String>> flight = new HashMap<String,Map<String,String>>();
                        for (int val = 1; val < 41; val++) {
                            flight.put(Integer.toString(val), new HashMap<String,String>());
                            flight.get(Integer.toString(val)).put("A","Unavailable");
                            flight.get(Integer.toString(val)).put("B","Unavailable");
                            flight.get(Integer.toString(val)).put("C","Unavailable");
                            flight.get(Integer.toString(val)).put("found","false");
                        }

                        // Trailing codes taken from slot 2's stored airport names.
                        Matcher FromPort = fromToPattern.matcher(sp.getString("from2_name",null));
                        Matcher matcher1
                                = fromToPattern.matcher(sp.getString("to2_name",null));
                        if (FromPort.find()) fromAirportCode = FromPort.group(1);
                        if (matcher1.find()) toPort = matcher1.group(1);

                        int iRetry = 0;
                        String flightOption = null;
                        String fareClass = null;
                        boolean seatfound0 = false;

                        // Same three-attempt loop; iRetry rises on an empty price list or an
                        // exception.
                        while (iRetry < 3) {
                            BufferedWriter bw = null;
                            try {
                                // result2 is truncated at the start of each attempt.
                                bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_PRIVATE)));
                                bw.write("Flight Date: " + month_str + " " + day_dd + ", " + year + System.getProperty("line.separator"));
                                html = searchFlights(fromAirportCode, toPort, month_dd, day_dd, year,inPoints2);

                                for (String line : html) {
                                    // The option marker split keeps each flight's markup in its
                                    // own piece.
                                    String[] result = line.split("WDS_FLIGHT_OPTION_", -1);
                                    for (String part : result) {
                                        // Entity replacement runs before matching so the patterns
                                        // can rely on "$" and plain spaces.
                                        part = part.replaceAll("&#36;", "\\$");
                                        part = part.replaceAll("&nbsp;", " ");
                                        part = part.replaceAll("&#8203;", "");

                                        Matcher matcher = pageTitle.matcher(part);
                                        matcher1 = flightNumberPattern.matcher(part);
                                        Matcher matcher2 = seatSelectPattern.matcher(part);
                                        Matcher matcher20 = anywaySeatAnyPattern.matcher(part);

                                        // Heading text is copied to result2 when either heading
                                        // form appears.
                                        if (matcher.find()) {
                                            bw.write(matcher.group(1) + System.getProperty("line.separator"));
                                        } else {
                                            Matcher matcher21 = flightTitle.matcher(part);
                                            if (matcher21.find())
                                                bw.write(matcher21.group(1) + System.getProperty("line.separator"));
                                        }
                                        // First format: option number, fare letter and times come
                                        // straight from the capture groups.
                                        if (matcher1.find()) {
                                            flightOption = matcher1.group(1);
                                            flight.get(flightOption).put("flight", matcher1.group(3));
                                            flight.get(flightOption).put("depart", matcher1.group(5));
                                            flight.get(flightOption).put("arrive", matcher1.group(6));
                                            flight.get(flightOption).put("stop", matcher1.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            fareClass = matcher1.group(2);
                                            seatfound0 = true;
                                            // In dollars mode the captured price is recorded and
                                            // shown with a "$" prefix.
                                            if (!inPoints2) {
                                                allPrices1.add(Integer.valueOf(matcher1.group(4)));
                                                flight.get(flightOption).put(fareClass, "$" + matcher1.group(4));
                                            }
                                        } else if (matcher2.find()) {
                                            // Same code-to-class mapping as slot 0: BUS is A, ANY
                                            // is B, others C.
                                            if (matcher2.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher2.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // Zero-based index converted to the 1-based table key.
                                            flightOption = Integer.toString(Integer.valueOf(matcher2.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher2.group(3));
                                            flight.get(flightOption).put(fareClass, "$" + matcher2.group(4));
                                            flight.get(flightOption).put("depart", matcher2.group(5));
                                            flight.get(flightOption).put("arrive", matcher2.group(6));
                                            flight.get(flightOption).put("stop", matcher2.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            allPrices1.add(Integer.valueOf(matcher2.group(4)));
                                        } else if (matcher20.find()) {
                                            if (matcher20.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher20.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // Third format, also zero-based, converted the same
                                            // way.
                                            flightOption = Integer.toString(Integer.valueOf(matcher20.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher20.group(3));
                                            if (inPoints2)
                                                flight.get(flightOption).put(fareClass, matcher20.group(4) + " points");
                                            else
                                                flight.get(flightOption).put(fareClass, matcher20.group(4));
                                            flight.get(flightOption).put("depart", matcher20.group(5));
                                            flight.get(flightOption).put("arrive", matcher20.group(6));
                                            flight.get(flightOption).put("stop", matcher20.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            // Cleaned token parsed as an integer and added to the
                                            // slot's prices.
                                            allPrices1.add(Integer.valueOf(matcher20.group(4).replaceAll(",", "").replaceAll("\\$", "")));
                                        }

                                        // Points figure handling for the first format, same as the
                                        // earlier slots.
                                        if (inPoints2 && seatfound0) {
                                            matcher = pointsPattern.matcher(part);
                                            if (matcher.find()) {
                                                seatfound0 = false;
                                                allPrices1.add(Integer.valueOf(matcher.group(1).replaceAll(",", "")));
                                                flight.get(flightOption).put(fareClass, matcher.group(1) + " points");
                                            }
                                        }
                                    }
                                }

                                // Summary blocks for found options, in option order.
                                for (int val = 1; val < 41; val++) {
                                    if (Boolean.valueOf(flight.get(Integer.toString(val)).get("found")) && !flight.get(Integer.toString(val)).get("flight").isEmpty()) {
                                        bw.write(System.getProperty("line.separator") + " Flight: " + flight.get(Integer.toString(val)).get("flight") + System.getProperty("line.separator"));
                                        bw.write(" Depart: " + flight.get(Integer.toString(val)).get("depart") + System.getProperty("line.separator"));
                                        bw.write(" Arrive: " + flight.get(Integer.toString(val)).get("arrive") + System.getProperty("line.separator"));
                                        bw.write(" Stop: " + flight.get(Integer.toString(val)).get("stop") + System.getProperty("line.separator"));
                                        bw.write(" Business Select: " + flight.get(Integer.toString(val)).get("A") + System.getProperty("line.separator"));
                                        bw.write(" Anytime: " + flight.get(Integer.toString(val)).get("B") + System.getProperty("line.separator"));
                                        bw.write(" Wanna Get Away: " + flight.get(Integer.toString(val)).get("C") + System.getProperty("line.separator"));
                                    }
                                }
                                // Closed before the retry decision so result2 is complete if the
                                // loop ends here.
                                bw.close();
                                if (allPrices1.isEmpty()) {
                                    iRetry++;
                                } else {
                                    // Lowest price turned into "$N" or "N Pts." text for the
                                    // slot's price view.
                                    int lowestprice2 = minPrice(allPrices1);
                                    if (inPoints2) {
                                        priceText2 = lowestprice2 + " Pts.";
                                    } else priceText2 = "$" + lowestprice2;
                                    seatFound1 = true;
                                    if (lowestprice2 <= priceTarget) {
                                        // Alert styling stored under slot 2's keys.
                                        settingsMod.putInt("color2", -5627358);
                                        settingsMod.putInt("ButTextSize2", 18);
                                        settingsMod.putInt("ButTextColor2", -716784);
                                        settingsMod.putInt("ButTextStyle2", Typeface.BOLD);
                                        settingsMod.putString("ButText2", "LOW FARE ALERT!");
                                        lowFareAlert = true;
                                    }
                                    // Success ends the retries for slot 2.
                                    break;
                                }
                            } catch (Exception e) {
                                // Exception path: counted as an attempt, writer closed.
                                e.printStackTrace();
                                iRetry++;
                                try {
                                    if (bw != null) bw.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // Server error first, then no-seat; either appends a line to result2 and
                        // sets the price text.
                        try {
                            if (serverError) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "      Server Error");
                                bw.close();
                                priceText2 = "Server Error";
                            } else if (!seatFound1) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "  No flight or seat found.");
                                bw.close();
                                priceText2 = "No Flight/Seat";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Slot 2's route and date text.
                        alertText2 = fromAirportCode + " > " + toPort + " : " + month_str + " " + day_dd;
                    } else {
                        priceText2 = "";
                        alertText2 = "";
                    }
                    // Slot 2's texts go to its own pair of views.
                    views.setTextViewText(R.id.alertview_2, alertText2);
                    views.setTextViewText(R.id.priceview_2, priceText2);
                }

                // Slot 3, also for widget_exist 2 or 3, with keys ending in 3 and the file
                // result3.
                if (widgetExist == 3 || widgetExist == 2) {
                    String alertText3;
                    String priceText3 = "";

                    // Enable_3 false leaves slot 3's views blank.
                    if (sp.getBoolean("Enable_3", false)) {
                        // PriceTr_3 and inPoints_3 drive this slot's comparison and form body.
                        priceTarget = sp.getInt("PriceTr_3", 0);
                        Boolean inPoints3 = sp.getBoolean("inPoints_3", false);

                        Boolean seatFound1 = false;
                        List<Integer> allPrices1 = new ArrayList<Integer>();
                        // Cleared so only slot 3's own searches can set it.
                        serverError = false;
                        String year = Integer.toString(sp.getInt("year3",0));
                        String month_dd = sp.getString("month3_dd",null);
                        String month_str = sp.getString("month3_str",null);
                        String day_dd = sp.getString("day3_dd",null);
                        // Options 1 to 40 reset to "Unavailable" for this slot.
                        HashMap<String,Map<String,String>> flight = new HashMap<String,Map<String,String>>();
                        for (int val = 1; val < 41; val++) {
                            flight.put(Integer.toString(val), new HashMap<String,String>());
                            flight.get(Integer.toString(val)).put("A","Unavailable");
                            flight.get(Integer.toString(val)).put("B","Unavailable");
                            flight.get(Integer.toString(val)).put("C","Unavailable");
                            flight.get(Integer.toString(val)).put("found","false");
                        }

                        // Codes from slot 3's stored airport names.
                        Matcher FromPort = fromToPattern.matcher(sp.getString("from3_name",null));
                        Matcher matcher1
                                = fromToPattern.matcher(sp.getString("to3_name",null));
                        if (FromPort.find()) fromAirportCode = FromPort.group(1);
                        if (matcher1.find()) toPort = matcher1.group(1);

                        // Retry state for slot 3; seatfound0 starts false.
                        int iRetry = 0;
                        String flightOption = null;
                        String fareClass = null;
                        boolean seatfound0 = false;

                        // At most three searches for slot 3.
                        while (iRetry < 3) {
                            BufferedWriter bw = null;
                            try {
                                // result3 is truncated at the start of each attempt.
                                bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_PRIVATE)));
                                bw.write("Flight Date: " + month_str + " " + day_dd + ", " + year + System.getProperty("line.separator"));
                                // Each attempt is a complete new three-step search with fresh
                                // cookies.
                                html = searchFlights(fromAirportCode, toPort, month_dd, day_dd, year,inPoints3);

                                for (String line : html) {
                                    // Splits each line at the option markers.
                                    String[] result = line.split("WDS_FLIGHT_OPTION_", -1);
                                    for (String part : result) {
                                        part = part.replaceAll("&#36;", "\\$");
                                        part = part.replaceAll("&nbsp;", " ");
                                        part = part.replaceAll("&#8203;", "");

                                        // Four patterns, one page piece: the heading, then the
                                        // first flight format that matches.
                                        Matcher matcher = pageTitle.matcher(part);
                                        matcher1 = flightNumberPattern.matcher(part);
                                        Matcher matcher2 = seatSelectPattern.matcher(part);
                                        Matcher matcher20 = anywaySeatAnyPattern.matcher(part);

                                        if (matcher.find()) {
                                            bw.write(matcher.group(1) + System.getProperty("line.separator"));
                                        } else {
                                            Matcher matcher21 = flightTitle.matcher(part);
                                            if (matcher21.find())
                                                bw.write(matcher21.group(1) + System.getProperty("line.separator"));
                                        }
                                        // First format; its price is kept only in dollars mode.
                                        if (matcher1.find()) {
                                            flightOption = matcher1.group(1);
                                            flight.get(flightOption).put("flight", matcher1.group(3));
                                            flight.get(flightOption).put("depart", matcher1.group(5));
                                            flight.get(flightOption).put("arrive", matcher1.group(6));
                                            flight.get(flightOption).put("stop", matcher1.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            fareClass = matcher1.group(2);
                                            seatfound0 = true;
                                            if (!inPoints3) {
                                                allPrices1.add(Integer.valueOf(matcher1.group(4)));
                                                flight.get(flightOption).put(fareClass, "$" + matcher1.group(4));
                                            }
                                        } else if (matcher2.find()) {
                                            // BUS, ANY or another code selects class A, B or C.
                                            if (matcher2.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher2.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // The index in the value attribute starts at 0, hence
                                            // plus one.
                                            flightOption = Integer.toString(Integer.valueOf(matcher2.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher2.group(3));
                                            flight.get(flightOption).put(fareClass, "$" + matcher2.group(4));
                                            flight.get(flightOption).put("depart", matcher2.group(5));
                                            flight.get(flightOption).put("arrive", matcher2.group(6));
                                            flight.get(flightOption).put("stop", matcher2.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            allPrices1.add(Integer.valueOf(matcher2.group(4)));
                                        } else if (matcher20.find()) {
                                            if (matcher20.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher20.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // Third format key, same plus-one rule.
                                            flightOption = Integer.toString(Integer.valueOf(matcher20.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher20.group(3));
                                            // Points mode adds the " points" suffix to the stored
                                            // text.
                                            if (inPoints3)
                                                flight.get(flightOption).put(fareClass, matcher20.group(4) + " points");
                                            else
                                                flight.get(flightOption).put(fareClass, matcher20.group(4));
                                            flight.get(flightOption).put("depart", matcher20.group(5));
                                            flight.get(flightOption).put("arrive", matcher20.group(6));
                                            flight.get(flightOption).put("stop", matcher20.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            // Price token cleaned of "$" and commas before it is
                                            // added.
                                            allPrices1.add(Integer.valueOf(matcher20.group(4).replaceAll(",", "").replaceAll("\\$", "")));
                                        }

                                        // A points figure is taken once per first-format match.
                                        if (inPoints3 && seatfound0) {
                                            matcher = pointsPattern.matcher(part);
                                            if (matcher.find()) {
                                                seatfound0 = false;
                                                allPrices1.add(Integer.valueOf(matcher.group(1).replaceAll(",", "")));
                                                flight.get(flightOption).put(fareClass, matcher.group(1) + " points");
                                            }
                                        }
                                    }
                                }

                                // Writes found options to result3.
                                for (int val = 1; val < 41; val++) {
                                    if (Boolean.valueOf(flight.get(Integer.toString(val)).get("found")) && !flight.get(Integer.toString(val)).get("flight").isEmpty()) {
                                        bw.write(System.getProperty("line.separator") + " Flight: " + flight.get(Integer.toString(val)).get("flight") + System.getProperty("line.separator"));
                                        bw.write(" Depart: " + flight.get(Integer.toString(val)).get("depart") + System.getProperty("line.separator"));
                                        bw.write(" Arrive: " + flight.get(Integer.toString(val)).get("arrive") + System.getProperty("line.separator"));
                                        bw.write(" Stop: " + flight.get(Integer.toString(val)).get("stop") + System.getProperty("line.separator"));
                                        bw.write(" Business Select: " + flight.get(Integer.toString(val)).get("A") + System.getProperty("line.separator"));
                                        bw.write(" Anytime: " + flight.get(Integer.toString(val)).get("B") + System.getProperty("line.separator"));
                                        bw.write(" Wanna Get Away: " + flight.get(Integer.toString(val)).get("C") + System.getProperty("line.separator"));
                                    }
                                }
                                // File closed, then the price list decides between retrying and
                                // finishing.
                                bw.close();
                                if (allPrices1.isEmpty()) {
                                    iRetry++;
                                } else {
                                    // Lowest price for slot 3, e.g. "$99" or "99 Pts.".
                                    int lowestprice3 = minPrice(allPrices1);
                                    if (inPoints3) {
                                        priceText3 = lowestprice3 + " Pts.";
                                    } else priceText3 = "$" + lowestprice3;
                                    seatFound1 = true;
                                    // Target met or beaten sets slot 3's alert styling and the
                                    // shared notification flag.
                                    if (lowestprice3 <= priceTarget) {
                                        settingsMod.putInt("color3", -5627358);
                                        settingsMod.putInt("ButTextSize3", 18);
                                        settingsMod.putInt("ButTextColor3", -716784);
                                        settingsMod.putInt("ButTextStyle3", Typeface.BOLD);
                                        settingsMod.putString("ButText3", "LOW FARE ALERT!");
                                        lowFareAlert = true;
                                    }
                                    // Stops retrying once prices were found.
                                    break;
                                }
                            } catch (Exception e) {
                                // An exception counts as an attempt.
                                e.printStackTrace();
                                iRetry++;
                                try {
                                    if (bw != null) bw.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // Final status text for slot 3 when no price was produced.
                        try {
                            if (serverError) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "      Server Error");
                                bw.close();
                                priceText3 = "Server Error";
                            } else if (!seatFound1) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "  No flight or seat found.");
                                bw.close();
                                priceText3 = "No Flight/Seat";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Slot 3's route and date text.
                        alertText3 = fromAirportCode + " > " + toPort + " : " + month_str + " " + day_dd;
                    } else {
                        priceText3 = "";
                        alertText3 = "";
                    }
                    // Slot 3's texts go to its own pair of views.
                    views.setTextViewText(R.id.alertview_3, alertText3);
                    views.setTextViewText(R.id.priceview_3, priceText3);
                }

                // Slots 4 and 5 run only for widget_exist 3; this is slot 4, with keys ending in 4
                // and the file result4.
                if (widgetExist == 3) {
                    String alertText4;
                    String priceText4 = "";

                    // Enable_4 gates slot 4's search.
                    if (sp.getBoolean("Enable_4", false)) {
                        // Slot 4's target and fare mode.
                        priceTarget = sp.getInt("PriceTr_4", 0);
                        Boolean inPoints4 = sp.getBoolean("inPoints_4", false);

                        Boolean seatFound1 = false;
                        List<Integer> allPrices1 = new ArrayList<Integer>();
                        // Reset so only slot 4's searches decide its error text.
                        serverError = false;
                        String year = Integer.toString(sp.getInt("year4",0));
                        String month_dd = sp.getString("month4_dd",null);
                        String month_str = sp.getString("month4_str",null);
                        String day_dd = sp.getString("day4_dd",null);
                        // Fresh 40-option table for slot 4.
                        HashMap<String,Map<String,String>> flight = new HashMap<String,Map<String,String>>();
                        for (int val = 1; val < 41; val++) {
                            flight.put(Integer.toString(val), new HashMap<String,String>());
                            flight.get(Integer.toString(val)).put("A","Unavailable");
                            flight.get(Integer.toString(val)).put("B","Unavailable");
                            flight.get(Integer.toString(val)).put("C","Unavailable");
                            flight.get(Integer.toString(val)).put("found","false");
                        }

                        // Codes from slot 4's stored names.
                        Matcher FromPort = fromToPattern.matcher(sp.getString("from4_name",null));
                        Matcher matcher1
                                = fromToPattern.matcher(sp.getString("to4_name",null));
                        if (FromPort.find()) fromAirportCode = FromPort.group(1);
                        if (matcher1.find()) toPort = matcher1.group(1);

                        int iRetry = 0;
                        String flightOption = null;
                        String fareClass = null;
                        boolean seatfound0 = false;

                        // Three-attempt loop for slot 4.
                        while (iRetry < 3) {
                            BufferedWriter bw = null;
                            try {
                                // result4 is truncated on each attempt.
                                bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result4", Context.MODE_PRIVATE)));
                                bw.write("Flight Date: " + month_str + " " + day_dd + ", " + year + System.getProperty("line.separator"));
                                // Runs the three-step search with slot 4's route, date and mode.
                                html = searchFlights(fromAirportCode, toPort, month_dd, day_dd, year,inPoints4);

                                for (String line : html) {
                                    // Pieces split at the option markers.
                                    String[] result = line.split("WDS_FLIGHT_OPTION_", -1);
                                    for (String part : result) {
                                        part = part.replaceAll("&#36;", "\\$");
                                        part = part.replaceAll("&nbsp;", " ");
                                        part = part.replaceAll("&#8203;", "");

                                        // Same matchers applied to each piece.
                                        Matcher matcher = pageTitle.matcher(part);
                                        matcher1 = flightNumberPattern.matcher(part);
                                        Matcher matcher2 = seatSelectPattern.matcher(part);
                                        Matcher matcher20 = anywaySeatAnyPattern.matcher(part);

                                        if (matcher.find()) {
                                            bw.write(matcher.group(1) + System.getProperty("line.separator"));
                                        } else {
                                            Matcher matcher21 = flightTitle.matcher(part);
                                            if (matcher21.find())
                                                bw.write(matcher21.group(1) + System.getProperty("line.separator"));
                                        }
                                        // First format matched: table entry filled and seatfound0
                                        // set.
                                        if (matcher1.find()) {
                                            flightOption = matcher1.group(1);
                                            flight.get(flightOption).put("flight", matcher1.group(3));
                                            flight.get(flightOption).put("depart", matcher1.group(5));
                                            flight.get(flightOption).put("arrive", matcher1.group(6));
                                            flight.get(flightOption).put("stop", matcher1.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            fareClass = matcher1.group(2);
                                            seatfound0 = true;
                                            if (!inPoints4) {
                                                allPrices1.add(Integer.valueOf(matcher1.group(4)));
                                                flight.get(flightOption).put(fareClass, "$" + matcher1.group(4));
                                            }
                                        } else if (matcher2.find()) {
                                            // Fare code mapped to class A, B or C.
                                            if (matcher2.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher2.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // Zero-based index to 1-based key.
                                            flightOption = Integer.toString(Integer.valueOf(matcher2.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher2.group(3));
                                            flight.get(flightOption).put(fareClass, "$" + matcher2.group(4));
                                            flight.get(flightOption).put("depart", matcher2.group(5));
                                            flight.get(flightOption).put("arrive", matcher2.group(6));
                                            flight.get(flightOption).put("stop", matcher2.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            allPrices1.add(Integer.valueOf(matcher2.group(4)));
                                        } else if (matcher20.find()) {
                                            if (matcher20.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher20.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // Third-format key, plus one as well.
                                            flightOption = Integer.toString(Integer.valueOf(matcher20.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher20.group(3));
                                            if (inPoints4)
                                                flight.get(flightOption).put(fareClass, matcher20.group(4) + " points");
                                            else
                                                flight.get(flightOption).put(fareClass, matcher20.group(4));
                                            flight.get(flightOption).put("depart", matcher20.group(5));
                                            flight.get(flightOption).put("arrive", matcher20.group(6));
                                            flight.get(flightOption).put("stop", matcher20.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            // "$" and commas removed before parsing the price.
                                            allPrices1.add(Integer.valueOf(matcher20.group(4).replaceAll(",", "").replaceAll("\\$", "")));
                                        }

                                        // Points figure taken for the last first-format match.
                                        if (inPoints4 && seatfound0) {
                                            matcher = pointsPattern.matcher(part);
                                            if (matcher.find()) {
                                                seatfound0 = false;
                                                allPrices1.add(Integer.valueOf(matcher.group(1).replaceAll(",", "")));
                                                flight.get(flightOption).put(fareClass, matcher.group(1) + " points");
                                            }
                                        }
                                    }
                                }

                                // Detail blocks written for found options.
                                for (int val = 1; val < 41; val++) {
                                    if (Boolean.valueOf(flight.get(Integer.toString(val)).get("found")) && !flight.get(Integer.toString(val)).get("flight").isEmpty()) {
                                        bw.write(System.getProperty("line.separator") + " Flight: " + flight.get(Integer.toString(val)).get("flight") + System.getProperty("line.separator"));
                                        bw.write(" Depart: " + flight.get(Integer.toString(val)).get("depart") + System.getProperty("line.separator"));
                                        bw.write(" Arrive: " + flight.get(Integer.toString(val)).get("arrive") + System.getProperty("line.separator"));
                                        bw.write(" Stop: " + flight.get(Integer.toString(val)).get("stop") + System.getProperty("line.separator"));
                                        bw.write(" Business Select: " + flight.get(Integer.toString(val)).get("A") + System.getProperty("line.separator"));
                                        bw.write(" Anytime: " + flight.get(Integer.toString(val)).get("B") + System.getProperty("line.separator"));
                                        bw.write(" Wanna Get Away: " + flight.get(Integer.toString(val)).get("C") + System.getProperty("line.separator"));
                                    }
                                }
                                // result4 closed before the retry decision.
                                bw.close();
                                if (allPrices1.isEmpty()) {
                                    iRetry++;
                                } else {
                                    // Lowest price becomes the slot's price text.
                                    int lowestprice4 = minPrice(allPrices1);
                                    if (inPoints4) {
                                        priceText4 = lowestprice4 + " Pts.";
                                    } else priceText4 = "$" + lowestprice4;
                                    seatFound1 = true;
                                    if (lowestprice4 <= priceTarget) {
                                        // Alert styling for slot 4.
                                        settingsMod.putInt("color4", -5627358);
                                        settingsMod.putInt("ButTextSize4", 18);
                                        settingsMod.putInt("ButTextColor4", -716784);
                                        settingsMod.putInt("ButTextStyle4", Typeface.BOLD);
                                        settingsMod.putString("ButText4", "LOW FARE ALERT!");
                                        lowFareAlert = true;
                                    }
                                    // Success leaves the loop.
                                    break;
                                }
                            } catch (Exception e) {
                                // A failure counts as an attempt.
                                e.printStackTrace();
                                iRetry++;
                                try {
                                    if (bw != null) bw.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // Server error or no-seat text for slot 4.
                        try {
                            if (serverError) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result4", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "      Server Error");
                                bw.close();
                                priceText4 = "Server Error";
                            } else if (!seatFound1) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result4", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "  No flight or seat found.");
                                bw.close();
                                priceText4 = "No Flight/Seat";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Slot 4's route and date text.
                        alertText4 = fromAirportCode + " > " + toPort + " : " + month_str + " " + day_dd;
                    } else {
                        priceText4 = "";
                        alertText4 = "";
                    }
                    // Slot 4's texts go to its own pair of views.
                    views.setTextViewText(R.id.alertview_4, alertText4);
                    views.setTextViewText(R.id.priceview_4, priceText4);
                }

                // Slot 5, the last one, also only for widget_exist 3, with keys ending in 5 and
                // the file result5.
                if (widgetExist == 3) {
                    String alertText5;
                    String priceText5 = "";

                    // Enable_5 gates slot 5's search.
                    if (sp.getBoolean("Enable_5", false)) {
                        // Target and fare mode for slot 5.
                        priceTarget = sp.getInt("PriceTr_5", 0);
                        Boolean inPoints5 = sp.getBoolean("inPoints_5", false);

                        Boolean seatFound1 = false;
                        List<Integer> allPrices1 = new ArrayList<Integer>();
                        // Reset for slot 5's own searches.
                        serverError = false;
                        String year = Integer.toString(sp.getInt("year5", 0));
                        String month_dd = sp.getString("month5_dd", null);
                        String month_str = sp.getString("month5_str", null);
                        String day_dd = sp.getString("day5_dd", null);
                        // Fresh 40-option table for slot 5.
                        HashMap<String, Map<String, String>> flight = new HashMap<String, Map<String, String>>();
                        for (int val = 1; val < 41; val++) {
                            flight.put(Integer.toString(val), new HashMap<String, String>());
                            flight.get(Integer.toString(val)).put("A", "Unavailable");
                            flight.get(Integer.toString(val)).put("B", "Unavailable");
                            flight.get(Integer.toString(val)).put("C", "Unavailable");
                            flight.get(Integer.toString(val)).put("found", "false");
                        }

                        // Codes from slot 5's stored names.
                        Matcher FromPort = fromToPattern.matcher(sp.getString("from5_name", null));
                        Matcher matcher1
                                = fromToPattern.matcher(sp.getString("to5_name", null));
                        if (FromPort.find()) fromAirportCode = FromPort.group(1);
                        if (matcher1.find()) toPort = matcher1.group(1);

                        int iRetry = 0;
                        String flightOption = null;
                        String fareClass = null;
                        boolean seatfound0 = false;

                        // Up to three attempts for slot 5.
                        while (iRetry < 3) {
                            BufferedWriter bw = null;
                            try {
                                // result5 is truncated on each attempt.
                                bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result5", Context.MODE_PRIVATE)));
                                bw.write("Flight Date: " + month_str + " " + day_dd + ", " + year + System.getProperty("line.separator"));
                                // Search with slot 5's route, date and mode.
                                html = searchFlights(fromAirportCode, toPort, month_dd, day_dd, year, inPoints5);

                                for (String line : html) {
                                    // Split at the option markers, as in every slot.
                                    String[] result = line.split("WDS_FLIGHT_OPTION_", -1);
                                    for (String part : result) {
                                        part = part.replaceAll("&#36;", "\\$");
                                        part = part.replaceAll("&nbsp;", " ");
                                        part = part.replaceAll("&#8203;", "");

                                        // Matchers built for this piece.
                                        Matcher matcher = pageTitle.matcher(part);
                                        matcher1 = flightNumberPattern.matcher(part);
                                        Matcher matcher2 = seatSelectPattern.matcher(part);
                                        Matcher matcher20 = anywaySeatAnyPattern.matcher(part);

                                        if (matcher.find()) {
                                            bw.write(matcher.group(1) + System.getProperty("line.separator"));
                                        } else {
                                            Matcher matcher21 = flightTitle.matcher(part);
                                            if (matcher21.find())
                                                bw.write(matcher21.group(1) + System.getProperty("line.separator"));
                                        }
                                        // First format filled into the table.
                                        if (matcher1.find()) {
                                            flightOption = matcher1.group(1);
                                            flight.get(flightOption).put("flight", matcher1.group(3));
                                            flight.get(flightOption).put("depart", matcher1.group(5));
                                            flight.get(flightOption).put("arrive", matcher1.group(6));
                                            flight.get(flightOption).put("stop", matcher1.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            fareClass = matcher1.group(2);
                                            seatfound0 = true;
                                            if (!inPoints5) {
                                                allPrices1.add(Integer.valueOf(matcher1.group(4)));
                                                flight.get(flightOption).put(fareClass, "$" + matcher1.group(4));
                                            }
                                        } else if (matcher2.find()) {
                                            // Code to class mapping.
                                            if (matcher2.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher2.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // Plus one on the zero-based index.
                                            flightOption = Integer.toString(Integer.valueOf(matcher2.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher2.group(3));
                                            flight.get(flightOption).put(fareClass, "$" + matcher2.group(4));
                                            flight.get(flightOption).put("depart", matcher2.group(5));
                                            flight.get(flightOption).put("arrive", matcher2.group(6));
                                            flight.get(flightOption).put("stop", matcher2.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            allPrices1.add(Integer.valueOf(matcher2.group(4)));
                                        } else if (matcher20.find()) {
                                            if (matcher20.group(2).contentEquals("BUS")) {
                                                fareClass = "A";
                                            } else if (matcher20.group(2).contentEquals("ANY")) {
                                                fareClass = "B";
                                            } else {
                                                fareClass = "C";
                                            }
                                            // Same for the third format.
                                            flightOption = Integer.toString(Integer.valueOf(matcher20.group(1)) + 1);
                                            flight.get(flightOption).put("flight", matcher20.group(3));
                                            if (inPoints5)
                                                flight.get(flightOption).put(fareClass, matcher20.group(4) + " points");
                                            else
                                                flight.get(flightOption).put(fareClass, matcher20.group(4));
                                            flight.get(flightOption).put("depart", matcher20.group(5));
                                            flight.get(flightOption).put("arrive", matcher20.group(6));
                                            flight.get(flightOption).put("stop", matcher20.group(7));
                                            flight.get(flightOption).put("found", "true");
                                            // Cleaned price added to the list.
                                            allPrices1.add(Integer.valueOf(matcher20.group(4).replaceAll(",", "").replaceAll("\\$", "")));
                                        }

                                        // Points figure after a first-format match.
                                        if (inPoints5 && seatfound0) {
                                            matcher = pointsPattern.matcher(part);
                                            if (matcher.find()) {
                                                seatfound0 = false;
                                                allPrices1.add(Integer.valueOf(matcher.group(1).replaceAll(",", "")));
                                                flight.get(flightOption).put(fareClass, matcher.group(1) + " points");
                                            }
                                        }
                                    }
                                }

                                // Writes the found options.
                                for (int val = 1; val < 41; val++) {
                                    if (Boolean.valueOf(flight.get(Integer.toString(val)).get("found")) && !flight.get(Integer.toString(val)).get("flight").isEmpty()) {
                                        bw.write(System.getProperty("line.separator") + " Flight: " + flight.get(Integer.toString(val)).get("flight") + System.getProperty("line.separator"));
                                        bw.write(" Depart: " + flight.get(Integer.toString(val)).get("depart") + System.getProperty("line.separator"));
                                        bw.write(" Arrive: " + flight.get(Integer.toString(val)).get("arrive") + System.getProperty("line.separator"));
                                        bw.write(" Stop: " + flight.get(Integer.toString(val)).get("stop") + System.getProperty("line.separator"));
                                        bw.write(" Business Select: " + flight.get(Integer.toString(val)).get("A") + System.getProperty("line.separator"));
                                        bw.write(" Anytime: " + flight.get(Integer.toString(val)).get("B") + System.getProperty("line.separator"));
                                        bw.write(" Wanna Get Away: " + flight.get(Integer.toString(val)).get("C") + System.getProperty("line.separator"));
                                    }
                                }
                                // Close, then decide between retry and finish.
                                bw.close();
                                if (allPrices1.isEmpty()) {
                                    iRetry++;
                                } else {
                                    // Lowest price text for slot 5.
                                    int lowestprice5 = minPrice(allPrices1);
                                    if (inPoints5) {
                                        priceText5 = lowestprice5 + " Pts.";
                                    } else priceText5 = "$" + lowestprice5;
                                    seatFound1 = true;
                                    if (lowestprice5 <= priceTarget) {
                                        // Alert styling for slot 5.
                                        settingsMod.putInt("color5", -5627358);
                                        settingsMod.putInt("ButTextSize5", 18);
                                        settingsMod.putInt("ButTextColor5", -716784);
                                        settingsMod.putInt("ButTextStyle5", Typeface.BOLD);
                                        settingsMod.putString("ButText5", "LOW FARE ALERT!");
                                        lowFareAlert = true;
                                    }
                                    // Ends retries on success.
                                    break;
                                }
                            } catch (Exception e) {
                                // An exception counts as an attempt.
                                e.printStackTrace();
                                iRetry++;
                                try {
                                    if (bw != null) bw.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // Final status text for slot 5.
                        try {
                            if (serverError) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result5", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "      Server Error");
                                bw.close();
                                priceText5 = "Server Error";
                            } else if (!seatFound1) {
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("result5", Context.MODE_APPEND)));
                                bw.write(System.getProperty("line.separator") + "  No flight or seat found.");
                                bw.close();
                                priceText5 = "No Flight/Seat";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Slot 5's route and date text.
                        alertText5 = fromAirportCode + " > " + toPort + " : " + month_str + " " + day_dd;
                    } else {
                        priceText5 = "";
                        alertText5 = "";
                    }
                    // Slot 5's texts go to its own pair of views.
                    views.setTextViewText(R.id.alertview_5, alertText5);
                    views.setTextViewText(R.id.priceview_5, priceText5);
                }

                // When the status page supplied a message, it overwrites slot 0's two views,
                // replacing whatever slot 0 set; the flag was committed by an earlier pass.
                if (services.getBoolean("userMsg",false)) {
                    views.setTextViewText(R.id.alertview_0, services.getString("userMessage0",""));
                    views.setTextViewText(R.id.priceview_0, services.getString("userMessage1",""));
                }

                Date date = new Date();
                // Rewrites the twelve o'clock hour, so "00:45PM" becomes "12:45PM"; only the hour
                // can produce "00:" because the minutes are followed by AM or PM.
                String time = timeFormat.format(date).replace("00:","12:");
                // needUpdate takes priority over goUpdate, and either one replaces the timestamp.
                // Both are read from committed preferences, so they come from an earlier pass's
                // status fetch, since this pass's fetch runs afterwards.
                views.setTextViewText(R.id.dateview,services.getBoolean("needUpdate",false)?"Err found. Fixing soon":services.getBoolean("goUpdate",false)?"App update available":dateFormat.format(date) + " " + time);
                // This second push replaces the "Updating ..." view with the full result.
                manager.updateAppWidget(widgetIds[r], views);

                if (lowFareAlert) {
                    // Cleared before notifying so the next widget id starts without the flag.
                    lowFareAlert = false;
                    NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent notifyIntent = new Intent(getApplicationContext(), WidgetCfgActivity.class);
                    // Tapping the notification opens the configuration activity.
                    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, 0);


                    // Above API 20 the platform builder is used with an accent color, since
                    // setColor exists only from API 21; older versions use the support builder and
                    // the launcher icon.
                    if (android.os.Build.VERSION.SDK_INT > 20) {
                        Notification.Builder builder;
                        builder = new Notification.Builder(this);
                        builder.setContentTitle("SWFW - Low Fare Alert!").setContentText("Touch to see details...")
                                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                                .setSmallIcon(R.drawable.noti_icon)
                                .setColor(0xFFFF6A00);
                        builder.setContentIntent(pIntent);

                        Notification notification = builder.build();
                        // A fixed notification id of 0, so a later alert replaces an earlier one
                        // instead of stacking.
                        nManager.notify(0, notification);
                    } else {
                        NotificationCompat.Builder builder;
                        builder = new NotificationCompat.Builder(this);
                        builder.setContentTitle("SWFW - Low Fare Alert!").setContentText("Touch to see details...")
                                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                                .setSmallIcon(R.drawable.ic_launcher);
                        builder.setContentIntent(pIntent);
                        Notification notification = builder.build();
                        // Same id on older versions, with the same replacing behaviour.
                        nManager.notify(0, notification);
                    }

                }

                // The location and status lookups share one try, so a failure in the first skips
                // the second; the preference commits below run either way.
                try {
                    // Captures the text after each key up to the next comma:
                    // "latitude":12.5,"longitude":-3.25, gives 12.5 and -3.25.
                    Pattern latLngPattern = Pattern.compile("latitude\":([^,]+),\"longitude\":([^,]+),");
                    // Stays true unless usable coordinates are stored, and is saved as the
                    // services "error" flag.
                    Boolean error = true;

                    // Plain HTTP location lookup; redirects are not followed because the search
                    // turned them off for the process.
                    url = new URL("http://freegeoip.net/json/");
                    geoConnection = (HttpURLConnection) url.openConnection();
                    geoConnection.setRequestMethod("GET");
                    geoConnection.setUseCaches(false);
                    geoConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");
                    geoConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    geoConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                    geoConnection.setRequestProperty("Connection", "keep-alive");
                    geoConnection.setRequestProperty("Host", "freegeoip.net");
                    geoConnection.setConnectTimeout(50000);
                    geoConnection.setReadTimeout(50000);

                    //timeout watchdog starts
                    aborted = false;
                    // Fresh watchdog for the location request, checked together with the status
                    // code.
                    worker = new Thread(new TimeoutWatchdog(Thread.currentThread()));
                    worker.start();

                    if (geoConnection.getResponseCode() == 200 && !aborted) {
                        BufferedReader bf = new BufferedReader(new InputStreamReader(geoConnection.getInputStream()));
                        // Only the first line is read, so the pattern expects the whole reply on
                        // one line; an empty body makes readLine return null, matcher then throws,
                        // and the catch skips the status fetch.
                        String readLine = bf.readLine();
                        bf.close();

                        //timeout watchdog interrupt
                        worker.interrupt();

                        matcher = latLngPattern.matcher(readLine);
                        // Rejects empty values and the pair where both are exactly "0", treating
                        // that as no location; a single zero coordinate is still accepted.
                        if (matcher.find() && !matcher.group(1).isEmpty()
                                && !matcher.group(2).isEmpty() && (!matcher.group(1).equals("0") || !matcher.group(2).equals("0"))) {
                            servicesMod.putString("LAT", matcher.group(1));
                            servicesMod.putString("LNG", matcher.group(2));
                            error = false;
                        }
                    }
                    // Written even when the response was not OK, so a failed lookup records error
                    // true while any older LAT and LNG remain.
                    servicesMod.putBoolean("error", error);
                    geoConnection.disconnect();



                    // Expects one line "version flag message;message2 tag". For "42 true Hello;See
                    // more x1", group 1 is 42, group 2 true, group 3 Hello, group 4 "See more"
                    // (greedy up to the last space) and group 5 x1.
                    Pattern appInfoPattern = Pattern.compile("^(\\S+) (\\w+) ([^;]+);(.+) (\\w+)");

                    url = new URL("http://status.example/SWFW_status.htm");
                    geoConnection = (HttpURLConnection) url.openConnection();
                    geoConnection.setRequestMethod("GET");
                    geoConnection.setUseCaches(false);
                    geoConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");
                    geoConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    geoConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                    geoConnection.setRequestProperty("Connection", "keep-alive");
                    geoConnection.setConnectTimeout(50000);
                    geoConnection.setReadTimeout(50000);

                    //timeout watchdog starts
                    aborted = false;
                    // Fresh watchdog for the status request.
                    worker = new Thread(new TimeoutWatchdog(Thread.currentThread()));
                    worker.start();

                    if (geoConnection.getResponseCode() == 200 && !aborted) {
                        BufferedReader bf = new BufferedReader(new InputStreamReader(geoConnection.getInputStream()));
                        // Only the first line of the status page matters.
                        String readLine = bf.readLine();
                        bf.close();

                        //timeout watchdog interrupt
                        worker.interrupt();

                        // Flags are cleared first so only this response decides them; a line that
                        // does not match leaves all three false.
                        servicesMod.putBoolean("goUpdate", false);
                        servicesMod.putBoolean("needUpdate", false);
                        servicesMod.putBoolean("userMsg", false);
                        matcher = appInfoPattern.matcher(readLine);
                        if (matcher.find()) {
                            // The installed package's versionCode, compared with the published
                            // number.
                            int installedVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                            // A larger published number sets goUpdate; -1 is never larger than a
                            // positive version code and instead sets needUpdate. A non-numeric
                            // first field throws and skips the rest of this block.
                            if (Integer.valueOf(matcher.group(1)) > installedVersion) servicesMod.putBoolean("goUpdate", true);
                            else if (matcher.group(1).contentEquals("-1")) servicesMod.putBoolean("needUpdate", true);
                            // Boolean.valueOf accepts "true" in any letter case; anything else
                            // leaves the message flag false.
                            if (Boolean.valueOf(matcher.group(2))) {
                                servicesMod.putBoolean("userMsg", true);
                                servicesMod.putString("userMessage0", matcher.group(3));
                                servicesMod.putString("userMessage1", matcher.group(4));
                            }
                            // The last word of the status line is stored under "tester".
                            servicesMod.putString("tester", matcher.group(5));
                        }
                    }
                    // Runs only when nothing above threw; the catch disconnects otherwise.
                    geoConnection.disconnect();
                } catch (Exception e) {
                    // Edits already made to servicesMod stay in the editor and are committed below
                    // with the rest.
                    e.printStackTrace();
                    if (geoConnection != null) geoConnection.disconnect();
                }

                // commit writes synchronously, and both editors are committed whether or not the
                // lookups succeeded.
                settingsMod.commit();
                servicesMod.commit();

                // Asks the system to stop the service once this widget's pass is complete.
                stopSelf();
            }
        }
    }

    /**
     * Sleeps for a fixed 50 seconds and then, if it is still the thread stored in worker, sets
     * aborted. A request phase that finishes in time interrupts it, which wakes it early with
     * InterruptedException so it exits without touching the flag.
     */
    class TimeoutWatchdog implements Runnable {
        Thread owner;

        public TimeoutWatchdog(Thread owner) {
            this.owner = owner;
        }

        public void run() {
            try {
                // The same length as the connection and read timeouts on each request.
                Thread.sleep(50000); //change this value according requirements
                // The identity check stops a stale watchdog from an earlier phase from aborting a
                // newer one.
                if (worker == Thread.currentThread()) aborted = true;
            } catch (Exception e) {
                // An interrupt lands here and is printed, which is the normal end for a watchdog
                // whose phase finished in time.
                e.printStackTrace();
            }
        }
    }
}
