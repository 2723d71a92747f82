/*
 * Shows the saved fare-check results for one route by reading the file "result" plus the intent's
 * "route" extra and adding one styled TextView per line to the layout. While it is open,
 * "ResViewActive" is true in the "control" preferences; onStop sets it and "serviceLock" to false,
 * and onDestroy then sets "serviceLock" to true, so a finished screen leaves the lock set.
 */
package com.rallelio.southwestfarewatch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature cannot be requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Initial View
		setContentView(R.layout.result_view);
		LinearLayout rl = findViewById(R.id.result_layout);
		SharedPreferences control = getSharedPreferences("control", 0);
		Bundle b = getIntent().getExtras();
		SharedPreferences.Editor editor0 = control.edit();
		editor0.putBoolean("ResViewActive", true);
		editor0.commit();
		
		String line;
		Pattern pRes1 = Pattern.compile("Flight Date");
		Matcher mat1;
		Pattern pRes2 = Pattern.compile(" to ");
		Matcher mat2;
		Pattern pRes3 = Pattern.compile("Flight: ");
		Matcher mat3;
		Pattern pRes4 = Pattern.compile("No flight");
		Matcher mat4;
		Pattern pRes5 = Pattern.compile("Server Error");
		Matcher mat5;
		BufferedReader reader = null;
		
		try {
			// With route 2 this opens "result2"; a missing file or a missing extras bundle throws
			// and falls through to the catch below.
			reader = new BufferedReader(new InputStreamReader(openFileInput("result" + b.getInt("route"))));
			while((line = reader.readLine())!=null) {
				mat1 = pRes1.matcher(line);
				mat2 = pRes2.matcher(line);
				mat3 = pRes3.matcher(line);
				mat4 = pRes4.matcher(line);
				mat5 = pRes5.matcher(line);
				TextView tv = new TextView(this);
				// The checks run in this order, so a line holding both " to " and "Flight: " gets
				// the dark blue header style and not the plain bold one.
				if(mat1.find() || mat2.find()) {
					tv.setTextSize(18.0f);
					tv.setTextColor(Color.rgb(6,16,163)); // Dark Blue
					tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					tv.setText(line);
				} else if(mat4.find() || mat5.find()) {
					tv.setTextSize(18.0f);
					tv.setText(line);
				} else if(mat3.find()) {
					tv.setTextSize(16.0f);
					tv.setText(line);
					tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				} else {
					tv.setTextSize(16.0f);
					tv.setText(line);
				}
				rl.addView(tv);
			}
			
		} catch (Exception e) {
			// Any failure while opening or reading ends up here, and lines already shown stay
			// above this message.
			TextView tv = new TextView(this);
			TextView tv1 = new TextView(this);
			tv.setTextSize(22.0f);
			tv.setText(" ");
			tv1.setTextSize(22.0f);
			tv1.setText("No fare checking has been done so far. " +
			"Please check back later...");
			rl.addView(tv);
			rl.addView(tv1);
		} finally {
			try {
				// The reader stays null when opening the file failed, so there is nothing to
				// close.
				if (reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		SharedPreferences control = getSharedPreferences("control", 0);
		SharedPreferences.Editor e0 = control.edit();
		e0.putBoolean("serviceLock", true);
		e0.commit();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		SharedPreferences control = getSharedPreferences("control", 0);
		SharedPreferences.Editor e0 = control.edit();
		e0.putBoolean("serviceLock", false);
		e0.putBoolean("ResViewActive", false);
		e0.commit();
		super.onStop();
	}
}
