package com.rallelio.southwestfarewatch;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;

/**
 * Widget provider for size 1. Only one widget is tracked, through the "control" keys currWidgetID
 * and widgetId, and the other providers share these keys, "settings" and the result files.
 */
public class MyWidgetProvider1 extends AppWidgetProvider {
	
	// Starts the update service once for the given widget
	static void refreshWidget(Context context, int thisWidgetId) {
		System.setProperty("http.keepAlive", "true");
		// Getting a reference to service
		int thisWidgetAsArray[] = new int[1];
        thisWidgetAsArray[0] = thisWidgetId;
		Intent updateService = new Intent(context.getApplicationContext(),
				UpdateWidgetService.class);
		updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				thisWidgetAsArray);
		// Runs one update now and leaves any scheduled alarm as it is.
		context.startService(updateService);
	}

	// Schedules the repeating update alarm for the given widget
	static void scheduleWidgetUpdates(Context context, int thisWidgetId,
			Boolean newSchedule, Boolean repeat) {
		SharedPreferences settings = context.getSharedPreferences(
				"settings",0);
		int repeat_min = settings.getInt("repeat_min", 0);
		// With nothing saved the interval is 0 min + 4 h + 0 days, so 4 hours.
		int repeat_hour = settings.getInt("repeat_hour", 4);
		int repeat_day = settings.getInt("repeat_day", 0);
		
		// Construct the time of the next 'user handled' widget update
		Calendar calendar = Calendar.getInstance();
		// Only second, minute and hour are replaced, so the first trigger is today at that time
		// and may already be past. Milliseconds keep their current value.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE,settings.getInt("minute", 0));
		calendar.set(Calendar.HOUR_OF_DAY, settings.getInt("hour", 0));
		
		System.setProperty("http.keepAlive", "true");
		
		// Getting a reference to service 
		int thisWidgetAsArray[] = new int[1];
        thisWidgetAsArray[0] = thisWidgetId;
		Intent updateService = new Intent(context.getApplicationContext(),
				UpdateWidgetService.class);
		updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				thisWidgetAsArray);
		
		// Service will be invoked periodically 
		PendingIntent pending = PendingIntent.getService(context.getApplicationContext(),
				thisWidgetId, updateService,0);

		// Cancelling service for current widget to avoid duplication
		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		// First 'user handled' update is scheduled and updates will be
		// repeatedly done	
		if (!newSchedule && repeat) {
			alarms.cancel(pending);
			// The interval is computed in int milliseconds, for example 30 min, 4 h, 1 day: (1800
			// + 28 * 3600) * 1000 = 102,600,000. The total must stay under about 24.8 days to fit
			// an int.
			alarms.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(),
					((repeat_min * 60) + ((repeat_hour + (repeat_day * 24)) * 3600)) * 1000, pending);
		} else if (newSchedule) {
			// A new schedule skips cancel. If both flags are false, nothing is scheduled. Null
			// flags throw on unboxing.
			alarms.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(),
					((repeat_min * 60) + ((repeat_hour + (repeat_day * 24)) * 3600)) * 1000, pending);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		
		// Retrieving saved widget data
		SharedPreferences control = context
				.getSharedPreferences("control",0);
		SharedPreferences.Editor e0 = control.edit();
		for (int i = 0; i < N; i++) {
			 // Both keys default to 0. Once a match clears "control", later ids in this call are
			 // compared against 0.
			 if (appWidgetIds[i] == control.getInt("currWidgetID", 0) || appWidgetIds[i] == control.getInt("widgetId", 0)) {
				Intent updateService = new Intent(
						context.getApplicationContext(),
						UpdateWidgetService.class);
				updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
						appWidgetIds);
				// Canceling the Timer/Pending intent only for current widget
				AlarmManager alarms = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				SharedPreferences settings = context
						.getSharedPreferences("settings",0);
				SharedPreferences.Editor editor = settings.edit();
				// The alarm matches on request code and intent, and extras are ignored. So this
				// cancels the alarm scheduleWidgetUpdates set for this id even though the id array
				// differs.
				alarms.cancel(PendingIntent.getService(context.getApplicationContext(),
						appWidgetIds[i], updateService,0));
				// Clearing save files after deleting the widget
				e0.clear();
				// This wipes every key, including widget_exist, so the next onUpdate shows the
				// unconfigured layout.
				editor.clear();
				e0.commit();
				editor.commit();
				
				// result0 to result3 are the route files ResultActivity reads.
				File file0 = new File(context.getFilesDir(), "result0");
				if (file0.exists()) {
					file0.delete();
				}
				
				File file1 = new File(context.getFilesDir(), "result1");
				if (file1.exists()) {
					file1.delete();
				}
				
				File file2 = new File(context.getFilesDir(), "result2");
				if (file2.exists()) {
					file2.delete();
				}
				
				File file3 = new File(context.getFilesDir(), "result3");
				if (file3.exists()) {
					file3.delete();
				}
				
				// Cancel all active notifications
				NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// This clears all of the app's notifications, not only this widget's.
				mNM.cancelAll();
				// Stop widget update service if active
				Intent stopIntent = new Intent(context, UpdateWidgetService.class);
				context.stopService(stopIntent);
			}
		}
		super.onDeleted(context, appWidgetIds);
	}

	// Updates after the first widget is enabled
	@Override
	public void onEnabled(Context context) {
		// Marking which widget size was created
		SharedPreferences control = context
				.getSharedPreferences("control",0);
		SharedPreferences.Editor editor = control.edit();
		// 1 marks this provider; each size writes its own number.
		editor.putInt("widget_create", 1);
		editor.commit();
	}

	// Updates after widget is selected on the home screen / updates even after
	// system restart
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// Retrieving saved widget data
		SharedPreferences control = context
				.getSharedPreferences("control",0);
		SharedPreferences.Editor e0 = control.edit();
		// If this widget is already configured, refresh it; if none is
		// configured yet, show the unconfigured layout
		if (control.getInt("widget_exist", -1) == 1) {
			// Refreshing current widget on home screen
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			// Reached only when widget_exist is 1. Values other than 1 or -1 leave these widgets
			// untouched.
			refreshWidget(context,control.getInt("currWidgetID", 0));
			// false/true cancels the existing alarm and sets it again.
			scheduleWidgetUpdates(context, control.getInt("currWidgetID", 0),false,true);// Rescheduling periodic updates
		} else if (control.getInt("widget_exist", -1) == -1) {
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			// Getting active widgets
			final int N = appWidgetIds.length; // Number of active widgets

			// Request code 0, so every unconfigured widget shares this one configuration intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, WidgetCfgActivity.class), 0);
			
			// Getting a layout for the widget
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout1);

			views.setOnClickPendingIntent(R.id.widget_layout1_id, pendingIntent);

			// Perform this loop procedure for each Widget hosted by the provider
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];

				// Updating widget without configuring
				appWidgetManager.updateAppWidget(appWidgetId, views);
				// Committed on each pass. With several ids, the last one stays stored.
				e0.putInt("widgetId", appWidgetId);
				e0.commit();
			}
		}
	}
}
