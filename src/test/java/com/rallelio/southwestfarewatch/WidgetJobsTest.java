/*
 * Drives the widget providers and WidgetCfgActivity as a home screen would: ENABLED, UPDATE and
 * DELETED broadcasts sent to one provider, widgets created through Robolectric's AppWidgetManager
 * shadow, and the configuration screen's spinners, pickers and buttons pressed. The static helpers
 * are also imported by FareCheckTest. Several tests start from configureTwoRoutes, which adds a
 * size 1 widget and saves two routes, then check the "settings" and "control" preferences,
 * scheduled alarms, started and stopped services, toasts and notifications. The providers and the
 * screen share those preference files, so the order of steps within a test matters; for example,
 * reopening the configuration screen sets serviceLock.
 */
package com.rallelio.southwestfarewatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The widget jobs, run as the host runs them: broadcasts to the providers, screens opened and pressed. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	/**
	 * PROVIDERS, LAYOUTS and ROOTS are parallel arrays indexed by widget size n, so their entries
	 * must stay in the same order.
	 */
	static final Class<?>[] PROVIDERS = {MyWidgetProvider0.class, MyWidgetProvider1.class,
			MyWidgetProvider2.class, MyWidgetProvider3.class};
	static final int[] LAYOUTS = {R.layout.widget_layout0, R.layout.widget_layout1,
			R.layout.widget_layout2, R.layout.widget_layout3};
	static final int[] ROOTS = {R.id.widget_layout0_id, R.id.widget_layout1_id,
			R.id.widget_layout2_id, R.id.widget_layout3_id};

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE, the mode the providers use for the same files.
		return app().getSharedPreferences(name, 0);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, such as broadcast delivery, so that their
		// effects are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host adds a widget of size n: APPWIDGET_ENABLED, then the first update. */
	static int addWidget(int n) {
		// The explicit component limits the broadcast to provider n, whose onEnabled records n as
		// widget_create.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
				.setComponent(new ComponentName(app(), PROVIDERS[n])));
		idle();
		@SuppressWarnings("unchecked")
		Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) PROVIDERS[n];
		// Robolectric allocates an id and runs the provider's onUpdate with it; while no widget is
		// configured, that stores the id as widgetId.
		return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, LAYOUTS[n]);
	}

	/** The host's broadcast to provider n alone, as AppWidgetService addresses it. */
	static void hostSends(int n, Intent intent) throws Exception {
		((AppWidgetProvider) PROVIDERS[n].newInstance()).onReceive(app(), intent);
		// onReceive was called on a fresh instance of provider n, so no other provider sees the
		// intent; idle then runs anything it posted.
		idle();
	}

	static View widgetView(int id) {
		// Returns the views from the provider's last updateAppWidget for this id.
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static ActivityController<WidgetCfgActivity> openConfig(Integer widgetId) {
		Intent intent = new Intent(app(), WidgetCfgActivity.class);
		// A null widgetId leaves out the id extra, which is how the tests open an already
		// configured widget.
		if (widgetId != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup runs the activity's lifecycle through resume, so onCreate and onResume have both
		// run before the test starts pressing anything.
		ActivityController<WidgetCfgActivity> c = Robolectric.buildActivity(WidgetCfgActivity.class, intent).setup();
		idle();
		return c;
	}

	static int airport(String code) {
		String[] all = app().getResources().getStringArray(R.array.country_arrays);
		// The first entry ending in " - CODE" gives the spinner position; an unknown code throws
		// AssertionError naming it.
		for (int i = 0; i < all.length; i++) if (all[i].endsWith(" - " + code)) return i;
		throw new AssertionError(code);
	}

	static void route(Activity a, int from, int to, String origin, String destination) {
		((Spinner) a.findViewById(from)).setSelection(airport(origin));
		((Spinner) a.findViewById(to)).setSelection(airport(destination));
		// Runs the spinner selection callbacks, so the screen sees the new airports before the
		// next step.
		idle();
	}

	/**
	 * Searches depth first, checking the root itself before its children, and returns the first
	 * match or null.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static View button(View root, String label) {
		// Matches the label exactly; save() depends on this finding a button labeled "Save".
		if (root instanceof Button && ((Button) root).getText().toString().equals(label)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = button(((ViewGroup) root).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	static AlertDialog dialog() {
		// The latest dialog shown in this test, whichever screen opened it.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void save(Activity a) {
		// If no button carries that label, button() returns null and this throws
		// NullPointerException.
		button(a.getWindow().getDecorView(), "Save").performClick();
		idle();
	}

	static void pickTime(Activity a, int buttonId, int hour, int minute) {
		a.findViewById(buttonId).performClick();
		// The pressed button must open a dialog that contains a TimePicker.
		TimePicker picker = find(dialog().getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		// The positive button applies the picked time to the screen.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Adds a 2-route widget and saves ATL > DAL (target 120, Mar 5 2027) and HOU > PHX in points. */
	static int configureTwoRoutes() {
		// Size 1, so MyWidgetProvider1 is the provider that matches widget_exist 1 after saving.
		int id = addWidget(1);
		WidgetCfgActivity a = openConfig(id).get();
		route(a, R.id.st_from, R.id.st_to, "ATL", "DAL");
		((CheckBox) a.findViewById(R.id.st_checkbox)).setChecked(true);
		((EditText) a.findViewById(R.id.st_price_target)).setText("120");
		a.findViewById(R.id.st_date).performClick();
		// DatePicker months start at 0, so 2 is March, as the assertion below confirms.
		find(dialog().getWindow().getDecorView(), DatePicker.class).updateDate(2027, 2, 5);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		route(a, R.id.nd_from, R.id.nd_to, "HOU", "PHX");
		((CheckBox) a.findViewById(R.id.nd_checkbox)).setChecked(true);
		((CheckBox) a.findViewById(R.id.pointFareBox_1)).setChecked(true);
		// 18:30 is shown as "6:30 PM" and saved as hour 18.
		pickTime(a, R.id.pr_check_time, 18, 30);
		((EditText) a.findViewById(R.id.repeat_day)).setText("1");
		assertEquals("Mar 5, 2027", text(a.getWindow().getDecorView(), R.id.st_date));
		assertEquals("6:30 PM", text(a.getWindow().getDecorView(), R.id.pr_check_time));
		// Clears the queue so that the next started service is the one that saving starts.
		shadowOf(app()).clearStartedServices();
		save(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result carries the widget id, which a host needs to accept the configuration.
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	@Test
	public void addingEachWidgetSizeShowsItsLayoutWithATapThatOpensConfiguration() {
		// All four sizes are added in one app state, so each pass overwrites widget_create and
		// widgetId.
		for (int n = 0; n < 4; n++) {
			int id = addWidget(n);
			assertEquals(n, prefs("control").getInt("widget_create", -1));
			assertEquals(id, prefs("control").getInt("widgetId", 0));
			View widget = widgetView(id);
			assertNotNull(widget.findViewById(ROOTS[n]));
			// The click fires the configuration PendingIntent that onUpdate attached to the layout
			// root.
			widget.findViewById(ROOTS[n]).performClick();
			Intent started = shadowOf(app()).getNextStartedActivity();
			assertEquals(WidgetCfgActivity.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void configuringAndSavingStoresTheRoutesStartsTheCheckAndSchedulesIt() {
		int id = configureTwoRoutes();

		SharedPreferences settings = prefs("settings");
		assertEquals("Atlanta, GA - ATL", settings.getString("from0_name", null));
		assertEquals("Dallas (Love Field), TX - DAL", settings.getString("to0_name", null));
		assertTrue(settings.getBoolean("Enable_0", false));
		assertEquals(120, settings.getInt("PriceTr_0", 0));
		assertEquals("03", settings.getString("month0_dd", null));
		assertEquals("05", settings.getString("day0_dd", null));
		assertEquals("Mar", settings.getString("month0_str", null));
		assertEquals(2027, settings.getInt("year0", 0));
		assertEquals("Houston (Hobby), TX - HOU", settings.getString("from1_name", null));
		assertTrue(settings.getBoolean("inPoints_1", false));
		assertEquals(18, settings.getInt("hour", 0));
		assertEquals("PM", settings.getString("checkampm_ui", null));
		assertEquals(1, settings.getInt("repeat_day", 0));
		SharedPreferences control = prefs("control");
		assertEquals(1, control.getInt("widget_exist", -1));
		assertEquals(id, control.getInt("currWidgetID", 0));
		// After saving, widgetId is back to 0 and the widget is tracked through currWidgetID.
		assertEquals(0, control.getInt("widgetId", -1));
		assertFalse(control.getBoolean("serviceLock", true));
		assertEquals("fare monitor activated...", ShadowToast.getTextOfLatestToast());

		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), service.getComponent().getClassName());
		assertArrayEquals(new int[] {id}, service.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

		// Exactly one alarm, set by saving for this widget.
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals((4 + 24) * 3600 * 1000L, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// The trigger is today at 18:30, even when that time has already passed.
		assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		// Opened again, the screen shows what was saved.
		WidgetCfgActivity again = openConfig(null).get();
		assertEquals(airport("DAL"), ((Spinner) again.findViewById(R.id.st_to)).getSelectedItemPosition());
		assertTrue(((CheckBox) again.findViewById(R.id.pointFareBox_1)).isChecked());
		assertEquals("120", text(again.getWindow().getDecorView(), R.id.st_price_target));
		assertEquals("6:30 PM", text(again.getWindow().getDecorView(), R.id.pr_check_time));
		// The repeat label shows only the hours and minutes; the saved day is not part of it.
		assertEquals("4 hours 0 minutes", text(again.getWindow().getDecorView(), R.id.repeat_time));
		assertEquals("fare monitor suspended...", ShadowToast.getTextOfLatestToast());
		// Reopening the screen suspends the checks by setting serviceLock.
		assertTrue(prefs("control").getBoolean("serviceLock", false));
		// With no location from the geo-IP service, the ad request carries none.
		assertNull(again.interstitialAd.request.location);
	}

	@Test
	public void resavingKeepsTheAlarmUnlessTheCheckTimeChanged() {
		int id = configureTwoRoutes();
		long first = alarms().get(0).triggerAtTime;
		WidgetCfgActivity same = openConfig(null).get();
		// Saving with the same check time must leave the alarm as it is.
		save(same);
		assertTrue(same.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(same).getResultCode());
		assertEquals(1, alarms().size());
		// scheduleWidgetUpdates keeps the current milliseconds, so an alarm set again would almost
		// surely have a different trigger time; equal values show the alarm was left alone.
		assertEquals(first, alarms().get(0).triggerAtTime);

		WidgetCfgActivity later = openConfig(null).get();
		pickTime(later, R.id.pr_check_time, 7, 15);
		assertEquals("7:15 AM", text(later.getWindow().getDecorView(), R.id.pr_check_time));
		save(later);
		// Still one alarm: the new one replaced the old one, which used the same PendingIntent.
		assertEquals(1, alarms().size());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().get(0).triggerAtTime);
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, at.get(Calendar.MINUTE));
		assertEquals(id, prefs("control").getInt("currWidgetID", 0));
	}

	@Test
	public void theScheduledAlarmStartsTheFareCheck() {
		int id = configureTwoRoutes();
		shadowOf(app()).clearStartedServices();
		// Firing the alarm sends its PendingIntent, which starts the service.
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), service.getComponent().getClassName());
		assertArrayEquals(new int[] {id}, service.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void saveRefusesWithoutARouteWithTheSameAirportsAndUnderFourHours() {
		int id = addWidget(0);
		WidgetCfgActivity a = openConfig(id).get();
		// Pressing Save with no route enabled.
		save(a);
		assertEquals("Please enable at least one route.", dialogMessage());

		((CheckBox) a.findViewById(R.id.st_checkbox)).setChecked(true);
		route(a, R.id.st_from, R.id.st_to, "AUS", "AUS");
		save(a);
		assertEquals("Origin and Destination airport cannot be the same!", dialogMessage());

		route(a, R.id.st_from, R.id.st_to, "AUS", "BNA");
		// A 2-hour repeat is below the 4-hour minimum that the next save checks.
		pickTime(a, R.id.repeat_time, 2, 0);
		assertEquals("2 hours 0 minutes", text(a.getWindow().getDecorView(), R.id.repeat_time));
		save(a);
		assertTrue(dialogMessage().startsWith("To avoid overloading network server"));

		assertFalse(a.isFinishing());
		assertEquals(-1, prefs("control").getInt("widget_exist", -1));
		// None of the three refusals saved the widget or scheduled anything.
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void aSecondWidgetIsRefusedAndCancelled() {
		configureTwoRoutes();
		int second = addWidget(2);
		ActivityController<WidgetCfgActivity> c = openConfig(second);
		// A second widget, added while one is configured, is refused when its screen opens.
		assertEquals("Only One Widget Allowed!", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(c.get().isFinishing());
		// The lifecycle is taken to destroy, and the result is then checked as cancelled, so the
		// host drops this widget.
		c.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		// The first widget stays configured.
		assertEquals(1, prefs("control").getInt("widget_exist", -1));
	}

	@Test
	public void anInstalledAdBlockerIsRefusedForTesters() {
		// The installed-package check runs only while the tester flag is "true".
		prefs("services").edit().putString("tester", "true").commit();
		PackageInfo blocker = new PackageInfo();
		// A package the screen looks for as an ad blocker is installed.
		blocker.packageName = "org.adaway";
		blocker.versionName = "4.0";
		shadowOf(app().getPackageManager()).installPackage(blocker);
		int id = addWidget(0);
		openConfig(id);
		assertEquals("Ads blocking suspected!", shadowOf(dialog()).getTitle().toString());
		// The refusal leaves serviceLock unset.
		assertFalse(prefs("control").getBoolean("serviceLock", false));

		// Without the tester flag the installed package is not looked at.
		prefs("services").edit().putString("tester", "false").commit();
		openConfig(id);
		assertTrue(prefs("control").getBoolean("serviceLock", false));
	}

	@Test
	public void backWithoutAWidgetDisablesItAndWithOneReactivates() {
		int id = addWidget(0);
		WidgetCfgActivity a = openConfig(id).get();
		// Pressing back on a screen that was never saved.
		a.onBackPressed();
		View widget = widgetView(id);
		assertEquals("DISABLED", text(widget, R.id.dateview));
		assertEquals("Remove this now", text(widget, R.id.alertview_0));
		assertEquals("to avoid error!", text(widget, R.id.priceview_0));
		assertTrue(a.isFinishing());

		// Makes this size 0 widget look configured, so back now resumes the checks.
		prefs("control").edit().putInt("widget_exist", 0).putInt("currWidgetID", id).putInt("widgetId", 0).commit();
		WidgetCfgActivity b = openConfig(null).get();
		assertTrue(prefs("control").getBoolean("serviceLock", false));
		b.onBackPressed();
		assertEquals("fare monitor activated...", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs("control").getBoolean("serviceLock", true));
		assertTrue(b.isFinishing());
	}

	@Test
	public void detailsResetTheAlertAndListTheRouteResults() throws Exception {
		// ButText0 and result0 are prepared as a check would leave them.
		prefs("settings").edit().putString("ButText0", "LOW FARE ALERT!").putInt("ButTextColor0", -716784).commit();
		FileOutputStream out = app().openFileOutput("result0", 0);
		// Five lines: the date, the route header, an empty line, the flight and the fare, so the
		// header is child 1 and the flight is child 3.
		out.write(("Flight Date: Mar 05, 2027\nAtlanta, GA to Dallas (Love Field), TX\n\n Flight: 1234\n"
				+ " Wanna Get Away: $89\n").getBytes("UTF-8"));
		out.close();
		int id = addWidget(0);
		WidgetCfgActivity a = openConfig(id).get();
		Button details = (Button) a.findViewById(R.id.st_result);
		assertEquals("LOW FARE ALERT!", details.getText().toString());
		details.performClick();
		// Opening the details resets the alert text and color, both on screen and in "settings".
		assertEquals("View Fare Check Details", details.getText().toString());
		assertEquals(Color.BLACK, details.getCurrentTextColor());
		assertEquals("View Fare Check Details", prefs("settings").getString("ButText0", null));

		Intent shown = shadowOf(a).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), shown.getComponent().getClassName());
		ResultActivity r = Robolectric.buildActivity(ResultActivity.class, shown).setup().get();
		LinearLayout lines = (LinearLayout) r.findViewById(R.id.result_layout);
		assertEquals(5, lines.getChildCount());
		TextView header = (TextView) lines.getChildAt(1);
		assertEquals("Atlanta, GA to Dallas (Love Field), TX", header.getText().toString());
		assertEquals(Color.rgb(6, 16, 163), header.getCurrentTextColor());
		TextView flight = (TextView) lines.getChildAt(3);
		assertEquals(" Flight: 1234", flight.getText().toString());
		assertEquals(Typeface.BOLD, flight.getTypeface().getStyle());
		// The details screen records that it is open.
		assertTrue(prefs("control").getBoolean("ResViewActive", false));

		// A route never checked has no file.
		ResultActivity none = Robolectric.buildActivity(ResultActivity.class,
				new Intent(app(), ResultActivity.class).putExtra("route", 3)).setup().get();
		LinearLayout empty = (LinearLayout) none.findViewById(R.id.result_layout);
		assertEquals("No fare checking has been done so far. Please check back later...",
				((TextView) empty.getChildAt(1)).getText().toString());
	}

	@Test
	public void removingTheWidgetClearsEverythingItLeft() throws Exception {
		int id = configureTwoRoutes();
		// Empty result files, so that their deletion can be checked.
		for (String f : Arrays.asList("result0", "result1")) app().openFileOutput(f, 0).close();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, new Notification());
		assertEquals(1, alarms().size());

		// Another widget's id leaves this one as it is.
		hostSends(1, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id + 40));
		assertEquals(1, prefs("control").getInt("widget_exist", -1));

		// The configured id clears the alarm, both preference files, the result files and the
		// notifications, and stops the service.
		hostSends(1, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertTrue(alarms().isEmpty());
		assertTrue(prefs("control").getAll().isEmpty());
		assertTrue(prefs("settings").getAll().isEmpty());
		assertFalse(new File(app().getFilesDir(), "result0").exists());
		assertFalse(new File(app().getFilesDir(), "result1").exists());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals(UpdateWidgetService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aConfiguredWidgetUpdateChecksAndReschedulesOnlyForItsOwnSize() throws Exception {
		int id = configureTwoRoutes();
		shadowOf(app()).clearStartedServices();
		// An update for another size leaves things as they are.
		hostSends(2, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		assertNull(shadowOf(app()).getNextStartedService());

		// Provider 1 refreshes once, then cancels its alarm and sets it again.
		hostSends(1, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		Intent service = shadowOf(app()).getNextStartedService();
		assertArrayEquals(new int[] {id}, service.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		// Setting the alarm again replaces it, so there is still one alarm with the same interval.
		assertEquals(1, alarms().size());
		assertEquals((4 + 24) * 3600 * 1000L, alarms().get(0).interval);
	}
}
