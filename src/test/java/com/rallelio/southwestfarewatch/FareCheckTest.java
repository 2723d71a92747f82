/*
 * Runs UpdateWidgetService's fare check end to end against a local HTTPS server started from
 * FareStandIn, then reads what the service left behind: widget views, result files, notifications
 * and the "services" preferences. A test builds a data folder with data(), starts FareStandIn on
 * it, sets up widget state through configureTwoRoutes or oneRoute, and runs the service through
 * check(). check() points the JVM's HTTP and HTTPS proxies at the server's port and installs a TLS
 * socket factory that trusts the server's certificate. It restores both in finally, and each
 * server is stopped in finally, so no test leaves that state for the next.
 */
package com.rallelio.southwestfarewatch;

import static com.rallelio.southwestfarewatch.WidgetJobsTest.addWidget;
import static com.rallelio.southwestfarewatch.WidgetJobsTest.app;
import static com.rallelio.southwestfarewatch.WidgetJobsTest.configureTwoRoutes;
import static com.rallelio.southwestfarewatch.WidgetJobsTest.openConfig;
import static com.rallelio.southwestfarewatch.WidgetJobsTest.prefs;
import static com.rallelio.southwestfarewatch.WidgetJobsTest.text;
import static com.rallelio.southwestfarewatch.WidgetJobsTest.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.FareStandIn;

/** The fare check, location and status, run by UpdateWidgetService against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FareCheckTest {
	/**
	 * Host and port names alternate, so check() gives even indexes the loopback address and odd
	 * indexes the port; reordering this array would swap hosts and ports.
	 */
	static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The stand-in's data, copied so that a test can write its own status and geo-IP lines. */
	Path data(String status, String geoip) throws Exception {
		// Each call gets a new folder, so the status test can call data() once per case without
		// files from one case reaching the next.
		Path dir = tmp.newFolder().toPath();
		// The path is relative to the working directory, and only plain files are copied, not
		// subfolders; if the folder is missing, listFiles returns null and the loop throws
		// NullPointerException.
		for (File f : new File("stubs/server").listFiles()) {
			if (f.isFile()) Files.copy(f.toPath(), dir.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
		// A null argument keeps the copied file; any other value replaces the whole file with that
		// one line and a newline.
		if (status != null) Files.write(dir.resolve("SWFW_status.htm"), (status + "\n").getBytes(StandardCharsets.UTF_8));
		if (geoip != null) Files.write(dir.resolve("geoip.txt"), (geoip + "\n").getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/**
	 * Same as the three-argument form with no connections dropped.
	 */
	static void check(Intent started, int port) throws Exception {
		check(started, port, 0);
	}

	/**
	 * Runs the service for the intent the app started, with the JVM pointed at the stand-in as the README says;
	 * the first {@code drops} TLS connections to the site fail, as on a flaky network.
	 */
	static void check(Intent started, int port, int drops) throws Exception {
		// Earlier values are kept, with null meaning unset, so the finally block can put back
		// exactly what was there.
		String[] before = new String[PROXY.length];
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			for (int i = 0; i < PROXY.length; i++) {
				before[i] = System.getProperty(PROXY[i]);
				System.setProperty(PROXY[i], i % 2 == 0 ? "127.0.0.1" : Integer.toString(port));
			}
			KeyStore trust = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream("stubs/server/trust.p12")) {
				trust.load(in, "standin".toCharArray());
			}
			// The trust managers accept only certificates that chain to the entries in the loaded
			// store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext tls = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered, and null randomness selects
			// the default source.
			tls.init(null, tmf.getTrustManagers(), null);
			// Every HTTPS connection made from here until finally goes through this wrapper, which
			// shares a single drop counter.
			HttpsURLConnection.setDefaultSSLSocketFactory(dropping(tls.getSocketFactory(), new AtomicInteger(drops)));
			// onHandleIntent is called directly rather than through a queue, so the check finishes
			// on the test thread before check() returns and the assertions that follow see its
			// results.
			UpdateWidgetService service = Robolectric.buildIntentService(UpdateWidgetService.class, started).create().get();
			service.onHandleIntent(started);
		} finally {
			// The socket factory is put back even when the service throws.
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			for (int i = 0; i < PROXY.length; i++) {
				// System.setProperty rejects a null value, so properties that were unset before
				// are cleared instead.
				if (before[i] == null) System.clearProperty(PROXY[i]);
				else System.setProperty(PROXY[i], before[i]);
			}
		}
	}

	/**
	 * Only the overload that layers TLS over an existing socket counts drops; every other method
	 * passes straight to the real factory.
	 */
	static SSLSocketFactory dropping(SSLSocketFactory tls, AtomicInteger drops) {
		return new SSLSocketFactory() {
			public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				// With drops = 1, the first call reads 1 and fails, and the second reads 0 and
				// connects; later calls take the counter below zero, which still connects.
				if (drops.getAndDecrement() > 0) {
					// The underlying socket is closed before the throw, so the connection really
					// ends, as a reset would end it.
					s.close();
					throw new SocketException("Connection reset");
				}
				return tls.createSocket(s, host, port, autoClose);
			}
			public Socket createSocket(String host, int port) throws IOException {
				return tls.createSocket(host, port);
			}
			public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
				return tls.createSocket(host, port, local, localPort);
			}
			public Socket createSocket(InetAddress host, int port) throws IOException {
				return tls.createSocket(host, port);
			}
			public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
				return tls.createSocket(host, port, local, localPort);
			}
			public String[] getDefaultCipherSuites() {
				return tls.getDefaultCipherSuites();
			}
			public String[] getSupportedCipherSuites() {
				return tls.getSupportedCipherSuites();
			}
		};
	}

	/**
	 * Returns the text of every child of result_layout in display order; a child that is not a
	 * TextView throws ClassCastException.
	 */
	static List<String> lines(ResultActivity r) {
		LinearLayout layout = (LinearLayout) r.findViewById(R.id.result_layout);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++) lines.add(((TextView) layout.getChildAt(i)).getText().toString());
		return lines;
	}

	/** A 1-route widget saved as the configuration screen saves it, for ATL to the given airport on Mar 5, 2027. */
	static Intent oneRoute(String to) {
		// Adds a size 0 widget, so its provider is the one that matches widget_exist 0 below.
		int id = addWidget(0);
		prefs("settings").edit().putBoolean("Enable_0", true).putString("from0_name", "Atlanta, GA - ATL")
				.putString("to0_name", to).putInt("year0", 2027).putString("month0_dd", "03")
				.putString("month0_str", "Mar").putString("day0_dd", "05").putInt("PriceTr_0", 0).commit();
		// serviceLock false lets the check run; the lock test sets it to true to show that nothing
		// is checked while it holds.
		prefs("control").edit().putInt("widget_exist", 0).putInt("currWidgetID", id).putBoolean("serviceLock", false).commit();
		// Built as refreshWidget builds its intent: the service class plus a one-element id array.
		return new Intent(app(), UpdateWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
	}

	@Test
	public void savedRoutesAreCheckedShownDetailedAndALowFareNotifies() throws Exception {
		FareStandIn standIn = new FareStandIn(0, data(null, null));
		try {
			int id = configureTwoRoutes();
			// configureTwoRoutes clears started services just before it saves, so this is the
			// intent that saving started, and the check runs exactly as the app asked for it.
			check(shadowOf(app()).getNextStartedService(), standIn.port());

			View widget = widgetView(id);
			assertEquals("ATL > DAL : Mar 05", text(widget, R.id.alertview_0));
			assertEquals("$89", text(widget, R.id.priceview_0));
			assertTrue(text(widget, R.id.alertview_1).startsWith("HOU > PHX : "));
			assertEquals("8330 Pts.", text(widget, R.id.priceview_1));
			// The pattern matches a value such as "Mar 05 06:30PM".
			assertTrue(text(widget, R.id.dateview).matches("[A-Z][a-z]{2} \\d\\d \\d\\d:\\d\\d[AP]M"));

			NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			// get(0) also asserts that at least one notification was posted.
			Notification alert = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("SWFW - Low Fare Alert!", shadowOf(alert).getContentTitle().toString());
			assertEquals(WidgetCfgActivity.class.getName(),
					shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());

			// The configuration screen shows the alert and the route's details.
			WidgetCfgActivity cfg = openConfig(null).get();
			Button details = (Button) cfg.findViewById(R.id.st_result);
			assertEquals("LOW FARE ALERT!", details.getText().toString());
			assertEquals(-716784, details.getCurrentTextColor());
			assertEquals("View Fare Check Details", ((Button) cfg.findViewById(R.id.nd_result)).getText().toString());
			// The location attached to the ad request comes from the geo-IP line that the check
			// saved.
			Location where = cfg.interstitialAd.request.location;
			assertEquals(32.8471, where.getLatitude(), 1e-9);
			assertEquals(-96.8518, where.getLongitude(), 1e-9);
			details.performClick();
			// Builds the details screen from the intent that the button press started.
			ResultActivity r = Robolectric.buildActivity(ResultActivity.class, shadowOf(cfg).getNextStartedActivity()).setup().get();
			List<String> shown = lines(r);
			assertEquals("Flight Date: Mar 05, 2027", shown.get(0));
			assertEquals("Atlanta, GA to Dallas (Love Field), TX", shown.get(1));
			assertTrue(shown.contains(" Flight: 1431"));
			assertTrue(shown.contains(" Wanna Get Away: $89"));
			assertTrue(shown.contains(" Stop: 1 stop"));
			// The route lists more than one fare line, one with a price and one unavailable.
			assertTrue(shown.contains(" Wanna Get Away: Unavailable"));

			// Points fares are listed in points.
			Intent showPoints = new Intent(app(), ResultActivity.class).putExtra("route", 1);
			assertTrue(lines(Robolectric.buildActivity(ResultActivity.class, showPoints).setup().get())
					.contains(" Wanna Get Away: 8,330 points"));
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void aRouteWithoutFlightsAStoppedServerAndARetriedSearchAreShownAsSuch() throws Exception {
		FareStandIn standIn = new FareStandIn(0, data(null, null));
		try {
			// The server has no flights for this destination.
			Intent intent = oneRoute("Austin, TX - AUS");
			int id = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0];
			check(intent, standIn.port());
			assertEquals("ATL > AUS : Mar 05", text(widgetView(id), R.id.alertview_0));
			assertEquals("No Flight/Seat", text(widgetView(id), R.id.priceview_0));
			String result = new String(Files.readAllBytes(new File(app().getFilesDir(), "result0").toPath()), StandardCharsets.UTF_8);
			assertTrue(result.contains("Atlanta, GA to AUS"));
			assertTrue(result.contains("No flight or seat found."));
			assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

			// A search whose first try loses its connection is tried again, and the fares then found are shown.
			prefs("settings").edit().putString("to0_name", "Dallas (Love Field), TX - DAL").commit();
			// One dropped TLS connection: the service must retry to reach the $89 fare.
			check(intent, standIn.port(), 1);
			assertEquals("$89", text(widgetView(id), R.id.priceview_0));

			// With the server stopped, the widget shows an error instead of a fare.
			standIn.stop();
			check(intent, standIn.port());
			assertEquals("Server Error", text(widgetView(id), R.id.priceview_0));
		} finally {
			// After the earlier stop in this test, this is a second call to stop.
			standIn.stop();
		}
	}

	@Test
	public void nothingIsCheckedWhileTheConfigurationScreenHoldsTheLock() throws Exception {
		FareStandIn standIn = new FareStandIn(0, data(null, null));
		try {
			Intent intent = oneRoute("Dallas (Love Field), TX - DAL");
			// Set after oneRoute, which saved serviceLock as false.
			prefs("control").edit().putBoolean("serviceLock", true).commit();
			check(intent, standIn.port());
			int id = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0];
			// The widget keeps an empty price because the check never ran.
			assertEquals("", text(widgetView(id), R.id.priceview_0));
			assertFalse(new File(app().getFilesDir(), "result0").exists());
			// No LAT key shows that the location was not fetched either.
			assertFalse(prefs("services").contains("LAT"));
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void theStatusLineSetsUpdateMessagesAndTester() throws Exception {
		Intent intent = oneRoute("Dallas (Love Field), TX - DAL");
		int id = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0];
		String[][] cases = {
				// status line, dateview, alertview_0, priceview_0, tester
				{"2 false none;none false", "App update available", "ATL > DAL : Mar 05", "$89", "false"},
				{"-1 true Maintenance tonight;back by 6AM true", "Err found. Fixing soon", "Maintenance tonight", "back by 6AM", "true"},
		};
		for (String[] c : cases) {
			// Each case gets its own data folder and server, with a status line taken from the
			// table.
			FareStandIn standIn = new FareStandIn(0, data(c[0], "127.0.0.1 0 0"));
			try {
				// The status read by one check is shown by the next.
				check(intent, standIn.port());
				// The tester flag is saved by the first check, before the second check displays
				// anything.
				assertEquals(c[4], prefs("services").getString("tester", null));
				check(intent, standIn.port());
			} finally {
				standIn.stop();
			}
			View widget = widgetView(id);
			assertEquals(c[1], text(widget, R.id.dateview));
			assertEquals(c[2], text(widget, R.id.alertview_0));
			assertEquals(c[3], text(widget, R.id.priceview_0));
			assertEquals(c[4], prefs("services").getString("tester", null));
			// A geo-IP answer of 0, 0 is no location.
			assertFalse(prefs("services").contains("LAT"));
			// Both status cases leave the error flag set.
			assertTrue(prefs("services").getBoolean("error", false));
		}
		// Once the status line is back to normal, the check time shows again.
		FareStandIn standIn = new FareStandIn(0, data(null, null));
		try {
			// Two checks are needed again: the first reads the normal status, and the second shows
			// it.
			check(intent, standIn.port());
			check(intent, standIn.port());
		} finally {
			standIn.stop();
		}
		assertTrue(text(widgetView(id), R.id.dateview).matches("[A-Z][a-z]{2} \\d\\d \\d\\d:\\d\\d[AP]M"));
		// The default geo-IP data gives a latitude that is stored as a string.
		assertEquals("32.8471", prefs("services").getString("LAT", null));
	}
}
