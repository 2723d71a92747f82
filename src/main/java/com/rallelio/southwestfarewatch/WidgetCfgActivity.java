/*
 * Lets the user configure a home-screen fare-monitoring widget with one, two, four or six routes.
 * Each route has an origin and destination airport, a date, a price target, an enable flag and a
 * points flag, plus a shared daily check time and repeat interval. onCreate picks a layout from
 * the widget type in the "control" preferences and runs several ad-blocking checks. If none fail,
 * it holds a service lock and restores every shown route from the "settings" preferences into the
 * views and the static fields. The spinner listeners and picker dialogs then update those fields,
 * and save_done validates them, commits them, schedules widget updates and returns the result to
 * the launcher. onBackPressed, onStop and onDestroy release the lock and cancel an unsaved widget.
 */
package com.rallelio.southwestfarewatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class WidgetCfgActivity extends Activity {

    /**
     * Spinners for each route's origin (from) and destination (to); the digit is the route slot 0
     * to 5. Slots above 0 are looked up only when widgetType is high enough, so they stay null for
     * smaller layouts.
     */
    private Spinner fromSpinner0,toSpinner0,fromSpinner1,toSpinner1,fromSpinner2,toSpinner2,fromSpinner3,toSpinner3,fromSpinner4,
			toSpinner4,fromSpinner5,toSpinner5;
    /**
     * Per-route buttons that open the fare detail screen; their text, size, colour and style are
     * restored from settings keys ButTextN, ButTextSizeN, ButTextColorN and ButTextStyleN.
     */
    private Button resultButton0,resultButton1,resultButton2,resultButton3,resultButton4,resultButton5;
    private Button dateButton0,dateButton1,dateButton2,dateButton3,dateButton4,dateButton5;
    private Button checkTimeButton;
    private Button repeatTimeButton;
    /**
     * Spinner positions of each route's airports, written by the bindRouteN listeners; save_done
     * compares fromIndexN with toIndexN to reject identical airports. Static, so the values
     * outlive a single activity instance.
     */
    static int fromIndex0,toIndex0,fromIndex1,toIndex1,fromIndex2,toIndex2,fromIndex3,toIndex3,fromIndex4,toIndex4,fromIndex5,toIndex5;
    /**
     * Flight date of route 0, with the month 1-based (January is 1), unlike the 0-based months of
     * Calendar and DatePicker.
     */
    static int month0,day0,year0;
    /**
     * checkHour is 0 to 23 and checkMinute 0 to 59, as returned by the time picker; the remaining
     * fields are the 1-based dates of routes 1 to 5.
     */
    static int checkHour,checkMinute,month1,day1,year1,month2,day2,year2,month3,day3,year3,month4,day4,year4,month5,day5,year5;
    /**
     * Repeat interval as hours and minutes from a 24-hour picker; save_done requires at least 4
     * hours when the repeat day count is 0.
     */
    static int repeatHour,repeatMinute;
    EditText priceTarget0,priceTarget1,priceTarget2,priceTarget3,priceTarget4,priceTarget5;
    CheckBox enableBox0,enableBox1,enableBox2,enableBox3,enableBox4,enableBox5,pointFareBox0,pointFareBox1,pointFareBox2,pointFareBox3,pointFareBox4,pointFareBox5;
    /**
     * widgetType selects which layout and how many routes are handled (0 to 3, or -1 if neither
     * preference is set); existingWidgetType is -1 when no widget has been saved yet.
     */
    int currentYear,currentMonth,currentDay,widgetType,existingWidgetType;
    RemoteViews widgetViews;
    SharedPreferences.Editor settingsEditor,controlEditor;
    /**
     * Three preference files: "control" holds widget bookkeeping and the service lock, "settings"
     * holds the route configuration, and "services" is read here for the stored location and a
     * tester flag.
     */
    SharedPreferences settingsPrefs,controlPrefs,servicePrefs;
    /**
     * Maps keys "from0".."to5" to the spinner position matching each saved airport name; filled by
     * loadAirportIndexes.
     */
    HashMap<String, Integer> airportIndexes;
    /**
     * widgetSaved stops onDestroy from deleting the widget id once a save succeeded; timeChanged
     * records whether the check time was changed and is passed on when updates are scheduled.
     */
    Boolean widgetSaved = false,timeChanged=false;
    /**
     * Airport names shown by each spinner, stored under fromN_name and toN_name; they are set only
     * by the spinner listeners.
     */
    static String fromName0,toName0,fromName1,toName1,fromName2,toName2,fromName3,toName3,fromName4,toName4,fromName5,toName5;
    /**
     * Display parts of the check time, for example "7", "05" and "PM", saved as is so the button
     * text can be rebuilt on the next visit.
     */
    static String checkHourText,checkMinuteText,checkAmPmText;
    /**
     * Uses the default locale, so grouping separators in typed numbers are accepted by
     * parseNumber.
     */
    DecimalFormat numberFormat = new DecimalFormat();
    /**
     * 0 means no widget id came from the launcher intent or the control preferences, which
     * save_done treats as reconfiguring an existing widget.
     */
    int widgetId=0;
    InterstitialAd interstitialAd;
    /**
     * Holds the most recently created dialog so onDestroy can cancel it if it is still showing.
     */
    AlertDialog dialog;
    Toast toast;

	/**
	 * Parses a typed number into an int, returning 0 for empty, null or unparseable text, since
	 * any exception is swallowed. DecimalFormat parses a leading number and drops the fraction
	 * through intValue, so "120" gives 120, "99.9" gives 99, "45abc" gives 45 and "abc" gives 0.
	 */
	int parseNumber(String x){
		int y = 0;
		try {
			if (!x.isEmpty())
					y = numberFormat.parse(x).intValue();
		} catch (Exception e) {
		}
		return y;
	}
     
    /**
     * Pads 0 to 9 with a leading zero, so 7 becomes "07" and 12 stays "12"; used for saved dd
     * strings and the minute text.
     */
    String formatTwoDigits(int x){
		String result;
		if(x < 10){
			result = "0"+Integer.toString(x);
		} else result = Integer.toString(x);
		return result;
	}

    /**
     * Installs the selection listener for route 0's origin; each bindRouteN method follows this
     * same pattern for its own spinner and fields. The callback stores both the position and the
     * display text, so the name saved by save_done and the index it validates come from the same
     * selection.
     */
    void bindRoute0Origin(){
      	fromSpinner0.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	// The first child is the view showing the current selection; its text is
		        	// resized to 16 on every selection.
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		tv.setTextSize( 16 );
		            fromIndex0=position;
	            	fromName0=fromSpinner0.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    /**
     * Maps a 1-based month to its three-letter abbreviation; any value outside 1 to 12 falls back
     * to "Jan". Used both for the date buttons and for the saved monthN_str values.
     */
    String monthAbbreviation(int monthNumber){
		String month_name;
        switch (monthNumber) {
	        case 1:  month_name = "Jan";	 break;
	        case 2:  month_name = "Feb";     break;
	        case 3:  month_name = "Mar";     break;
	        case 4:  month_name = "Apr";     break;
	        case 5:  month_name = "May";     break;
	        case 6:  month_name = "Jun";     break;
	        case 7:  month_name = "Jul";     break;
	        case 8:  month_name = "Aug";     break;
	        case 9:  month_name = "Sep";   	 break;
	        case 10: month_name = "Oct";     break;
	        case 11: month_name = "Nov";     break;
	        case 12: month_name = "Dec";     break;
	        default: month_name = "Jan";
        }
        return month_name;
	}
    
    /**
     * Same as the origin binder, but writes toIndex0 and toName0.
     */
    void bindRoute0Destination(){
      	toSpinner0.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            toIndex0=position;
	            	toName0=toSpinner0.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    /**
     * Route 1 origin listener; it is bound only when widgetType is above 0.
     */
    void bindRoute1Origin(){
      	fromSpinner1.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            fromIndex1=position;
	            	fromName1=fromSpinner1.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    void bindRoute1Destination(){
      	toSpinner1.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            toIndex1=position;
	            	toName1=toSpinner1.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    /**
     * Route 2 and 3 listeners are bound only when widgetType is above 1.
     */
    void bindRoute2Origin(){
      	fromSpinner2.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            fromIndex2=position;
	            	fromName2=fromSpinner2.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    void bindRoute2Destination(){
      	toSpinner2.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            toIndex2=position;
	            	toName2=toSpinner2.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    void bindRoute3Origin(){
      	fromSpinner3.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            fromIndex3=position;
	            	fromName3=fromSpinner3.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    void bindRoute3Destination(){
      	toSpinner3.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            toIndex3=position;
	            	toName3=toSpinner3.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }

    /**
     * Route 4 and 5 listeners are bound only when widgetType is above 2.
     */
    void bindRoute4Origin(){
      	fromSpinner4.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            fromIndex4=position;
	            	fromName4=fromSpinner4.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    void bindRoute4Destination(){
      	toSpinner4.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            toIndex4=position;
	            	toName4=toSpinner4.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    void bindRoute5Origin(){
      	fromSpinner5.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            fromIndex5=position;
	            	fromName5=fromSpinner5.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }
    
    void bindRoute5Destination(){
      	toSpinner5.setOnItemSelectedListener( 
				new AdapterView.OnItemSelectedListener() {  
		        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {  
		        	TextView tv = (TextView) adapterView.getChildAt(0);
		    		   tv.setTextSize( 16 );
		            toIndex5=position;
	            	toName5=toSpinner5.getSelectedItem().toString();
		        }  
		        public void onNothingSelected( AdapterView<?> adapterView ) {               	        
		        }  
		    } 
				);                                   
    }


	 /**
	  * Turns each saved airport name back into a spinner position by scanning the same string
	  * array the spinners show.
	  */
	 void loadAirportIndexes(){
         int j;
         String[] airportList = getResources().getStringArray(R.array.country_arrays);
        
         // Every key is reset to 0 first, so a slot whose saved name is missing from the array
         // selects the first entry, and onCreate's airportIndexes.get calls never return null.
         airportIndexes.put("from0", 0);
         airportIndexes.put("to0", 0);
         airportIndexes.put("from1", 0);
         airportIndexes.put("to1", 0);
         airportIndexes.put("from2", 0);
         airportIndexes.put("to2", 0);
         airportIndexes.put("from3", 0);
         airportIndexes.put("to3", 0);
         airportIndexes.put("from4", 0);
         airportIndexes.put("to4", 0);
         airportIndexes.put("from5", 0);
         airportIndexes.put("to5", 0);
         
         // For each array entry all twelve saved names are compared; if an entry appears more than
         // once, the last matching position wins.
         for(j = 0; j < airportList.length; j++){
           	if(airportList[j].contentEquals(settingsPrefs.getString("from0_name", ""))){ //from0
           		airportIndexes.put("from0", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("to0_name", ""))){ //to0
           		airportIndexes.put("to0", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("from1_name", ""))){ //from1
           		airportIndexes.put("from1", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("to1_name", ""))){ //to1
           		airportIndexes.put("to1", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("from2_name", ""))){ //from2
           		airportIndexes.put("from2", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("to2_name", ""))){ //to2
           		airportIndexes.put("to2", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("from3_name", ""))){ //from3
           		airportIndexes.put("from3", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("to3_name", ""))){ //to3
           		airportIndexes.put("to3", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("from4_name", ""))){ //from4
           		airportIndexes.put("from4", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("to4_name", ""))){ //to4
           		airportIndexes.put("to4", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("from5_name", ""))){ //from5
           		airportIndexes.put("from5", j);
        	}
           	if(airportList[j].contentEquals(settingsPrefs.getString("to5_name", ""))){ //to5
           		airportIndexes.put("to5", j);
        	}
         }
    }

    /**
     * Opens the detail screen for route 1 and returns its button to the default look, both on
     * screen and in settings. This matters because onCreate restores the button style from those
     * keys.
     */
    public void nd_showdetail(View view){
        Intent i = new Intent(WidgetCfgActivity.this, ResultActivity.class);  
        resultButton1.setText("View Fare Check Details");
        resultButton1.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
        resultButton1.setTextSize(16);
        resultButton1.setTextColor(Color.BLACK);
        settingsEditor.putString("ButText1","View Fare Check Details");
        settingsEditor.putInt("ButTextSize1",16);
        settingsEditor.putInt("ButTextColor1",Color.BLACK);
        settingsEditor.putInt("ButTextStyle1",Typeface.ITALIC);
        // This commit also writes any puts still pending in the shared settingsEditor, for example
        // from a save_done that failed validation.
        settingsEditor.commit();
  	    Bundle extras = new Bundle();
  	    // The route number passed to ResultActivity; the st, nd, rd, th, th5 and th6 handlers pass
  	    // 0 to 5 in that order.
  	    extras.putInt("route", 1);
  	    i.putExtras(extras);  
  	    startActivity(i);
	}
    
    /**
     * Leaving without saving releases the service lock taken in onCreate.
     */
    public void onBackPressed(){
    	controlEditor.putBoolean("serviceLock", false);
    	controlEditor.commit(); 
	  	// With a widget already configured, the monitor simply resumes; otherwise the newly
	  	// placed, unconfigured widget is overwritten with a disabled notice.
	  	if(existingWidgetType != -1){
	  		toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
	  		toast.setGravity(Gravity.CENTER, 0, 0);
	  		toast.show();
	  	} else {
	  		// The default layout0 covers widgetType values outside 0 to 3, which the switch leaves
	  		// unchanged.
	  		widgetViews = new RemoteViews(getPackageName(),R.layout.widget_layout0);
	  		switch(widgetType){
	     		case 0: widgetViews = new RemoteViews(getPackageName(),R.layout.widget_layout0);
	     		break;
	     		case 1: widgetViews = new RemoteViews(getPackageName(),R.layout.widget_layout1);
	     		break;
	     		case 2: widgetViews = new RemoteViews(getPackageName(),R.layout.widget_layout2); 
	     		break;
	     		case 3: widgetViews = new RemoteViews(getPackageName(),R.layout.widget_layout3);
	     		break;
	     	}  
	  	    widgetViews.setTextViewText(R.id.dateview, "DISABLED");
	  	    
	        widgetViews.setTextViewText(R.id.alertview_0,"Remove this now");
	     	widgetViews.setTextViewText(R.id.priceview_0,"to avoid error!");
	     	// Pushes the notice to the widget id from the launcher intent or the control
	     	// preferences.
	     	AppWidgetManager.getInstance(this).updateAppWidget(widgetId,widgetViews);
	  	}
		// Which branch runs depends on the state of the interstitial object; otherwise the normal
		// back handling finishes the activity.
		if (interstitialAd.a()) {
			interstitialAd.b();
        } else {
            super.onBackPressed();
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Must run before any setContentView call, because window features cannot be requested
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        controlPrefs = getSharedPreferences("control", 0); 
        settingsPrefs = getSharedPreferences("settings", 0);
        servicePrefs = getSharedPreferences("services", 0);
        // widget_create takes precedence; if it is absent, the type of an existing widget is used,
        // and -1 if neither exists.
        widgetType = controlPrefs.getInt("widget_create", controlPrefs.getInt("widget_exist", -1)); 
		// A default layout is set first so a widgetType of -1 still shows the one-route form; the
		// switch replaces it for 0 to 3.
		setContentView(R.layout.widgetcfg0);
        switch(widgetType){
         	case 0: setContentView(R.layout.widgetcfg0);  
         	break;
         	case 1: setContentView(R.layout.widgetcfg1);  
         	break;
         	case 2: setContentView(R.layout.widgetcfg2);  
         	break;
         	case 3: setContentView(R.layout.widgetcfg3);  
         	break;
         }
        
        // Several independent checks below can set checkFailed; each overwrites dialogTitle and
        // dialogMessage, so the message of the last failing check is the one shown.
        Boolean checkFailed = false;
        dialog = new AlertDialog.Builder(this).create();
        String dialogMessage="";
        String dialogTitle="";
        settingsEditor = settingsPrefs.edit();
        controlEditor = controlPrefs.edit();
        airportIndexes = new HashMap<String, Integer>();
        
        // Each pattern matches a line containing the loopback address followed later by the named
        // ad host fragment; the dots are escaped so they match literally.
        String checkAdmob = "127\\.0\\.0\\.1.+admob";
    	String checkGoogleAd = "127\\.0\\.0\\.1.+googlead";
        String checkGstatic = "127\\.0\\.0\\.1.+gstatic";
        String checkClick = "127\\.0\\.0\\.1.+doubleclick";
        
        final Pattern admob = Pattern.compile(checkAdmob);
        final Pattern googlead = Pattern.compile(checkGoogleAd);
    	final Pattern gstatic = Pattern.compile(checkGstatic);
    	final Pattern dclick = Pattern.compile(checkClick);
        
        Matcher mAdmob,mGoogleAd,mstatic,mClick;
        String line;
        double lat,lng;
        
        Location manualLocation = new Location("flp");
        // When no location has been stored, the default "400" is parsed, and the later lat == 400
        // check uses that value to choose a request without a location.
        lat = PriceParser.parsePrice(servicePrefs.getString("LAT","400"));
        lng = PriceParser.parsePrice(servicePrefs.getString("LNG","400"));
        manualLocation.setLatitude(lat);
		manualLocation.setLongitude(lng);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest;
		if( lat == 400)  adRequest = new AdRequest.Builder().a();
		else adRequest = new AdRequest.Builder().setLocation(manualLocation).a();
		// The listener callback finishes the activity.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void a() {
				finish();
			}
		});
        
        // -1 means no widget has been saved; a saved widget stores its layout type here.
        existingWidgetType = controlPrefs.getInt("widget_exist", -1);
        // The launcher intent supplies the widget id; without extras, an id left in the control
        // preferences is used instead.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
         } else if (controlPrefs.getInt("widgetId", 0) != 0){
     		widgetId = controlPrefs.getInt("widgetId", 0);
        }
        
        // A new widget id arriving while one widget is already recorded blocks configuration,
        // allowing only one widget at a time.
        if(widgetId != 0){
    		if(existingWidgetType != -1){
    			dialogTitle="Only One Widget Allowed!";
    	        dialogMessage="Only one widget is allowed at a time. Please remove the current one.";
    			checkFailed = true;
    		}
        }
        
        // The installed-package scan runs only when the services preference "tester" is exactly
        // "true".
        if (servicePrefs.getString("tester", "false").contentEquals("true")){
        	List<PackageInfo> pacs;
        	PackageManager pm = getPackageManager();
        	pacs = pm.getInstalledPackages(0);
    		for (int i=0; i<pacs.size();i++) {
    			PackageInfo p = pacs.get(i);
    			// Packages without a version name are skipped; otherwise three fixed package names
    			// are matched, two by exact name and one by substring.
    			if (p.versionName ==null){
    			} else if (p.packageName.contentEquals("de.resolution.blockit") ||
    					p.packageName.contains("org.adaway") ||
    					p.packageName.contentEquals("org.adblockplus.android")) {
    				checkFailed = true;
    				dialogTitle="Ads blocking suspected!";
    		        dialogMessage="Please uninstall Ad blocking Apps to continue using this App.";
    			}
    		}
        }
        // look for ad hosts redirected to localhost in the hosts file
		BufferedReader br = null;        
		// Scans the system hosts file line by line for redirections of ad hosts; any read error is
		// swallowed and leaves checkFailed as it was.
		try {
			br = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(
									"/etc/hosts"
							)
					)
			);
			while ((line = br.readLine()) != null) {
				mAdmob = admob.matcher(line);
				mGoogleAd = googlead.matcher(line);
				mstatic = gstatic.matcher(line);
				mClick = dclick.matcher(line);
				if (mAdmob.find() || mGoogleAd.find() || mstatic.find() || mClick.find() ){
					checkFailed = true;
					dialogTitle="Ads blocking suspected!";
			        dialogMessage="Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App.";
				}
			}
			br.close();
        }catch(Exception e){
        }
		// A failed check shows a non-cancelable dialog whose OK button closes the activity, so
		// none of the configuration views below are initialised.
		if(checkFailed){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(dialogTitle)
	    	       .setMessage(dialogMessage)
	    	       .setCancelable(false)
	    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
						    finish();
	    	           }
	    	       });
	    	dialog = builder.create();dialog.show();
        } 
        if (!checkFailed){
        	// Sets the service lock while the configuration is open; it is cleared again by a
        	// successful save, back navigation, or onStop.
        	controlEditor.putBoolean("serviceLock", true);
      	    controlEditor.commit();  
      	    interstitialAd.loadAd(adRequest);
      	    if(existingWidgetType != -1){
        		toast = Toast.makeText(getApplicationContext(), "fare monitor suspended...", Toast.LENGTH_SHORT);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
        	}
      	    
      	    // Must run before the spinner set-up below, which reads the indexes it fills.
      	    loadAirportIndexes();
      	    
      	    Calendar calendar = Calendar.getInstance();
	        currentYear = calendar.get(Calendar.YEAR);
	        // Calendar months are 0-based, so 1 is added to match the 1-based months stored in
	        // settings.
	        currentMonth = calendar.get(Calendar.MONTH) + 1;
	        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
          
           // capture the update time View elements
	        checkTimeButton = findViewById(R.id.pr_check_time);
	        repeatTimeButton = findViewById(R.id.repeat_time); 
	        EditText repeatDay = findViewById(R.id.repeat_day);
	        
      	    // The integer hour and minute feed the time picker; the three strings are only for the
      	    // button label, with defaults shown as "12:00 am".
      	    checkHour = settingsPrefs.getInt("hour",0);
  	    	checkMinute = settingsPrefs.getInt("minute",0); 
  	    	checkHourText = settingsPrefs.getString("checkhour_str_ui","12");
  	    	checkMinuteText = settingsPrefs.getString("checkmin_str_ui","00");
  	    	checkAmPmText = settingsPrefs.getString("checkampm_ui","am");
  	    	checkTimeButton.setText(checkHourText + ":" + checkMinuteText + " " +checkAmPmText);
  	    	    	
  	    	// Defaults to a 4 hour, 0 minute repeat interval, the smallest save_done allows when
  	    	// the day count is 0.
  	    	repeatHour = settingsPrefs.getInt("repeat_hour",4);
  	    	repeatMinute = settingsPrefs.getInt("repeat_min",0); 
  	    	repeatDay.setText(Integer.toString(settingsPrefs.getInt("repeat_day",0)));
  	    	repeatTimeButton.setText(repeatHour +" hours "+ repeatMinute +" minutes");
  	    	
           // capture our View elements for the first route
	        priceTarget0 = findViewById(R.id.st_price_target);
	        enableBox0 = findViewById(R.id.st_checkbox);
	        pointFareBox0 = findViewById(R.id.pointFareBox_0);
	
	     	fromSpinner0 = findViewById(R.id.st_from);
	     	toSpinner0 = findViewById(R.id.st_to);
	     	// The index fields are set directly because the listeners are installed only after
	     	// setSelection.
	     	fromIndex0 = airportIndexes.get("from0");
	         fromSpinner0.setSelection(airportIndexes.get("from0"));   
	         toIndex0 = airportIndexes.get("to0");
	         toSpinner0.setSelection(airportIndexes.get("to0"));
	         
			resultButton0 = findViewById(R.id.st_result);
			
	        // A route missing from settings shows as disabled, not in points, with a price target
	        // of 0.
	        enableBox0.setChecked(settingsPrefs.getBoolean("Enable_0",false));
	        pointFareBox0.setChecked(settingsPrefs.getBoolean("inPoints_0",false));
	        priceTarget0.setText(Integer.toString(settingsPrefs.getInt("PriceTr_0",0)));
	    	resultButton0.setText(settingsPrefs.getString("ButText0","View Fare Check Details"));
	    	resultButton0.setTextSize(settingsPrefs.getInt("ButTextSize0",16));
	    	resultButton0.setTextColor(settingsPrefs.getInt("ButTextColor0",Color.BLACK));
	    	// The stored style value is passed as the Typeface style, with italic as the default.
	    	resultButton0.setTypeface(Typeface.DEFAULT,settingsPrefs.getInt("ButTextStyle0",Typeface.ITALIC));
		    
			dateButton0 = findViewById(R.id.st_date);
		    // Dates missing from settings default to today.
		    day0 = settingsPrefs.getInt("day0",currentDay);
		    month0 = settingsPrefs.getInt("month0",currentMonth);
	     	year0 = settingsPrefs.getInt("year0",currentYear);
			dateButton0.setText(monthAbbreviation(month0) + " " + day0 + ", " + year0);
	    	
	        bindRoute0Origin();
	        bindRoute0Destination();
	        
	        // widgetType 1 and above shows a second route; 2 adds the third and fourth, and 3 the
	        // fifth and sixth.
	        if(widgetType > 0){
		         // capture our View elements for the second route
			        priceTarget1 = findViewById(R.id.nd_price_target);
			        enableBox1 = findViewById(R.id.nd_checkbox);
			        pointFareBox1 = findViewById(R.id.pointFareBox_1);
			
			     	fromSpinner1 = findViewById(R.id.nd_from);
			     	toSpinner1 = findViewById(R.id.nd_to);
			     	fromIndex1 = airportIndexes.get("from1");
			         fromSpinner1.setSelection(airportIndexes.get("from1"));   
			         toIndex1 = airportIndexes.get("to1");
			         toSpinner1.setSelection(airportIndexes.get("to1"));
			         
			         
					resultButton1 = findViewById(R.id.nd_result);
			
			        enableBox1.setChecked(settingsPrefs.getBoolean("Enable_1",false));
			        pointFareBox1.setChecked(settingsPrefs.getBoolean("inPoints_1",false));
			        priceTarget1.setText(Integer.toString(settingsPrefs.getInt("PriceTr_1",0)));
			    	resultButton1.setText(settingsPrefs.getString("ButText1","View Fare Check Details"));
			    	resultButton1.setTextSize(settingsPrefs.getInt("ButTextSize1",16));
			    	resultButton1.setTextColor(settingsPrefs.getInt("ButTextColor1",Color.BLACK));
			    	resultButton1.setTypeface(Typeface.DEFAULT,settingsPrefs.getInt("ButTextStyle1",Typeface.ITALIC));
				    
					dateButton1 = findViewById(R.id.nd_date);
				    day1 = settingsPrefs.getInt("day1",currentDay);
				    month1 = settingsPrefs.getInt("month1",currentMonth);
			     	year1 = settingsPrefs.getInt("year1",currentYear);
					dateButton1.setText(monthAbbreviation(month1) + " " + day1 + ", " + year1);
					
		            bindRoute1Origin();
		            bindRoute1Destination();
		  	    	    
		        } 
	        
		     // Routes 2 and 3 are always set up together, as are routes 4 and 5 below, matching
		     // the fixed route count of each layout.
		     if(widgetType > 1){
		         // capture our View elements for the third and fourth routes
			        priceTarget2 = findViewById(R.id.rd_price_target);
			        enableBox2 = findViewById(R.id.rd_checkbox);
			        pointFareBox2 = findViewById(R.id.pointFareBox_2);
			        priceTarget3 = findViewById(R.id.th_price_target);
			        enableBox3 = findViewById(R.id.th_checkbox);
			        pointFareBox3 = findViewById(R.id.pointFareBox_3);
			
			     	fromSpinner2 = findViewById(R.id.rd_from);
			     	toSpinner2 = findViewById(R.id.rd_to);
			     	fromSpinner3 = findViewById(R.id.th_from);
			     	toSpinner3 = findViewById(R.id.th_to);
			     	fromIndex2 = airportIndexes.get("from2");
			         fromSpinner2.setSelection(airportIndexes.get("from2"));   
			         toIndex2 = airportIndexes.get("to2");
			         toSpinner2.setSelection(airportIndexes.get("to2"));
			         fromIndex3 = airportIndexes.get("from3");
			         fromSpinner3.setSelection(airportIndexes.get("from3"));   	         
			         toIndex3 = airportIndexes.get("to3");
			         toSpinner3.setSelection(airportIndexes.get("to3"));
			 	         
					resultButton2 = findViewById(R.id.rd_result);
					resultButton3 = findViewById(R.id.th_result);
					
			        enableBox2.setChecked(settingsPrefs.getBoolean("Enable_2",false));
			        pointFareBox2.setChecked(settingsPrefs.getBoolean("inPoints_2",false));
			        priceTarget2.setText(Integer.toString(settingsPrefs.getInt("PriceTr_2",0)));
			    	resultButton2.setText(settingsPrefs.getString("ButText2","View Fare Check Details"));
			    	resultButton2.setTextSize(settingsPrefs.getInt("ButTextSize2",16));
			    	resultButton2.setTextColor(settingsPrefs.getInt("ButTextColor2",Color.BLACK));
					resultButton2.setTypeface(Typeface.DEFAULT,settingsPrefs.getInt("ButTextStyle2",Typeface.ITALIC));
				    
			        enableBox3.setChecked(settingsPrefs.getBoolean("Enable_3",false));
			        pointFareBox3.setChecked(settingsPrefs.getBoolean("inPoints_3",false));
			        priceTarget3.setText(Integer.toString(settingsPrefs.getInt("PriceTr_3",0)));
			    	resultButton3.setText(settingsPrefs.getString("ButText3","View Fare Check Details"));
			    	resultButton3.setTextSize(settingsPrefs.getInt("ButTextSize3",16));
			    	resultButton3.setTextColor(settingsPrefs.getInt("ButTextColor3",Color.BLACK));
					resultButton3.setTypeface(Typeface.DEFAULT,settingsPrefs.getInt("ButTextStyle3",Typeface.ITALIC));
				    
					dateButton2 = findViewById(R.id.rd_date);
					dateButton3 = findViewById(R.id.th_date);
					
				    day2 = settingsPrefs.getInt("day2",currentDay);
				    month2 = settingsPrefs.getInt("month2",currentMonth);
			     	year2 = settingsPrefs.getInt("year2",currentYear);
					dateButton2.setText(monthAbbreviation(month2) + " " + day2 + ", " + year2);
			
				    day3 = settingsPrefs.getInt("day3",currentDay);
				    month3 = settingsPrefs.getInt("month3",currentMonth);
			     	year3 = settingsPrefs.getInt("year3",currentYear);
					dateButton3.setText(monthAbbreviation(month3) + " " + day3 + ", " + year3);
			        
		            bindRoute2Origin();
		            bindRoute2Destination();
		            bindRoute3Origin();
		            bindRoute3Destination();
		     }
		     
		     if(widgetType > 2){
		         // capture our View elements for the fifth and sixth routes
			        priceTarget4 = findViewById(R.id.th5_price_target);
			        enableBox4 = findViewById(R.id.th5_checkbox);
			        pointFareBox4 = findViewById(R.id.pointFareBox_4);
			        priceTarget5 = findViewById(R.id.th6_price_target);
			        enableBox5 = findViewById(R.id.th6_checkbox);
			        pointFareBox5 = findViewById(R.id.pointFareBox_5);
			
			     	fromSpinner4 = findViewById(R.id.th5_from);
			     	toSpinner4 = findViewById(R.id.th5_to);
			     	fromSpinner5 = findViewById(R.id.th6_from);
			     	toSpinner5 = findViewById(R.id.th6_to);
			     	fromIndex4 = airportIndexes.get("from4");
			         fromSpinner4.setSelection(airportIndexes.get("from4"));   
			         toIndex4 = airportIndexes.get("to4");
			         toSpinner4.setSelection(airportIndexes.get("to4"));
			         fromIndex5 = airportIndexes.get("from5");
			         fromSpinner5.setSelection(airportIndexes.get("from5"));   	         
			         toIndex5 = airportIndexes.get("to5");
			         toSpinner5.setSelection(airportIndexes.get("to5"));
			 	         
					resultButton4 = findViewById(R.id.th5_result);
					resultButton5 = findViewById(R.id.th6_result);

			        enableBox4.setChecked(settingsPrefs.getBoolean("Enable_4",false));
			        pointFareBox4.setChecked(settingsPrefs.getBoolean("inPoints_4",false));
			        priceTarget4.setText(Integer.toString(settingsPrefs.getInt("PriceTr_4",0)));
			    	resultButton4.setText(settingsPrefs.getString("ButText4","View Fare Check Details"));
			    	resultButton4.setTextSize(settingsPrefs.getInt("ButTextSize4",16));
			    	resultButton4.setTextColor(settingsPrefs.getInt("ButTextColor4",Color.BLACK));
					resultButton4.setTypeface(Typeface.DEFAULT,settingsPrefs.getInt("ButTextStyle4",Typeface.ITALIC));
				    
			        enableBox5.setChecked(settingsPrefs.getBoolean("Enable_5",false));	          
			        pointFareBox5.setChecked(settingsPrefs.getBoolean("inPoints_5",false));
			        priceTarget5.setText(Integer.toString(settingsPrefs.getInt("PriceTr_5",0)));
			    	resultButton5.setText(settingsPrefs.getString("ButText5","View Fare Check Details"));
			    	resultButton5.setTextSize(settingsPrefs.getInt("ButTextSize5",16));
			    	resultButton5.setTextColor(settingsPrefs.getInt("ButTextColor5",Color.BLACK));
					resultButton5.setTypeface(Typeface.DEFAULT,settingsPrefs.getInt("ButTextStyle5",Typeface.ITALIC));
				    
					dateButton4 = findViewById(R.id.th5_date);
					dateButton5 = findViewById(R.id.th6_date);
					
				    day4 = settingsPrefs.getInt("day4",currentDay);
				    month4 = settingsPrefs.getInt("month4",currentMonth);
			     	year4 = settingsPrefs.getInt("year4",currentYear);
					dateButton4.setText(monthAbbreviation(month4) + " " + day4 + ", " + year4);
			
				    day5 = settingsPrefs.getInt("day5",currentDay);
				    month5 = settingsPrefs.getInt("month5",currentMonth);
			     	year5 = settingsPrefs.getInt("year5",currentYear);
					dateButton5.setText(monthAbbreviation(month5) + " " + day5 + ", " + year5);
			        
		            bindRoute4Origin();
		            bindRoute4Destination();
		            bindRoute5Origin();
		            bindRoute5Destination();
		     }
        }
        }
	
    @Override
	protected void onDestroy() {	
	    // When no save succeeded, the widget id is released through a host with id 1 and the
	    // result is set to cancelled.
	    if (!widgetSaved) {
	        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1); 
	       	appWidgetHost.deleteAppWidgetId(widgetId);
            setResult(RESULT_CANCELED);
        }

		// The dialog field always holds a dialog, since onCreate creates one before any check.
		if (dialog.isShowing()) {
			dialog.cancel();
		}

	    super.onDestroy();
	}

    @Override
    protected void onStop() {
        // The lock stays set while the control flag ResViewActive is true; otherwise stopping the
        // activity releases it.
        if (!controlPrefs.getBoolean("ResViewActive", false)) {
            controlEditor.putBoolean("serviceLock", false);
            controlEditor.commit();
        }
        super.onStop();
    }
	
	/**
	 * Opens a 12-hour time picker seeded with the current check time; OK stores the new time and
	 * rebuilds the label, Cancel changes nothing.
	 */
	public void pr_check_time_picker(View view) {
		TimePicker picker = new TimePicker(this);
		picker.setIs24HourView(false);
		picker.setCurrentHour(checkHour);
		picker.setCurrentMinute(checkMinute);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set update time")
				.setNegativeButton(android.R.string.cancel, null)
				.setView(picker)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
						Calendar calendar = Calendar.getInstance();
						// The picker returns a 0 to 23 hour, so a Calendar set to it reports AM or
						// PM.
						calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
						calendar.set(Calendar.MINUTE, picker.getCurrentMinute());

						// Only a real change flags timeChanged, which save_done passes on when
						// updates are scheduled.
						if (checkHour != picker.getCurrentHour() || checkMinute != picker.getCurrentMinute()) {
							timeChanged = true;
						}

						checkHour = picker.getCurrentHour();
						checkMinute = picker.getCurrentMinute();
						checkMinuteText = formatTwoDigits(checkMinute);

						// Converts the 24-hour value to 12-hour text: hour 0 gives "12 AM", 9
						// gives "9 AM", 12 gives "12 PM" and 13 gives "1 PM"; minutes are padded,
						// so 5 gives "05".
						if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
							checkAmPmText = "AM";
							checkHourText = (checkHour == 0) ? "12" : Integer.toString(checkHour);
						} else if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
							checkAmPmText = "PM";
							checkHourText = (checkHour == 12) ? "12" : Integer.toString(checkHour - 12);
						}
						checkTimeButton.setText(checkHourText + ":" + checkMinuteText + " " + checkAmPmText);
		            }
		        });
		dialog = builder.create();
		dialog.show();
    }
    
    /**
     * Opens the detail screen for route 2 and resets its button style, as nd_showdetail does for
     * route 1.
     */
    public void rd_showdetail(View view){
        Intent i = new Intent(WidgetCfgActivity.this, ResultActivity.class);  
        resultButton2.setText("View Fare Check Details");
        resultButton2.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
        resultButton2.setTextSize(16);
        resultButton2.setTextColor(Color.BLACK);
        settingsEditor.putString("ButText2","View Fare Check Details");
        settingsEditor.putInt("ButTextSize2",16);
        settingsEditor.putInt("ButTextColor2",Color.BLACK);
        settingsEditor.putInt("ButTextStyle2",Typeface.ITALIC);
        settingsEditor.commit();
  	    Bundle extras = new Bundle();
  	    extras.putInt("route", 2);
  	    i.putExtras(extras);  
  	    startActivity(i);
	}

    /**
     * Opens a 24-hour picker used as a duration of hours and minutes; the 4-hour minimum in the
     * title is enforced only by save_done.
     */
    public void repeat_time_picker(View view) { 
    	TimePicker picker = new TimePicker(this);
		
		picker.setIs24HourView(true);
		picker.setCurrentHour(repeatHour);
		picker.setCurrentMinute(repeatMinute);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Minimium 4 hours")
				.setNegativeButton(android.R.string.cancel, null)
				.setView(picker)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {		
		            	repeatHour = picker.getCurrentHour();
		                repeatMinute = picker.getCurrentMinute();
		                repeatTimeButton.setText(repeatHour +" hours "+ repeatMinute +" minutes");
		            }
		        });
		dialog = builder.create();
		dialog.show();
    }
 
    /**
     * Copies every shown route and the timing settings into the settings editor, validates them
     * and, if valid, commits, refreshes and schedules the widget, then returns the result.
     */
    public void save_done(View view){
    	Intent resultValue;
    	EditText ec,priceTarget,secondPriceTarget;
    	CheckBox cb;
    	int repeatDay;
    	Boolean enable0=false,enable1=false,enable2=false,enable3=false,enable4=false,enable5=false;
    	
    	ec = findViewById(R.id.repeat_day);
    	// An empty or non-numeric day count becomes 0, which makes the 4-hour minimum apply.
    	repeatDay = parseNumber(ec.getText().toString());    	

    	priceTarget = findViewById(R.id.st_price_target);
		cb = findViewById(R.id.st_checkbox);
		enable0 = cb.isChecked();	
		
			// Route names come from the static fields set by the spinner listeners, not from the
			// spinners themselves.
			settingsEditor.putString("from0_name",fromName0);
			settingsEditor.putString("to0_name",toName0);
			settingsEditor.putInt("day0", day0);
			settingsEditor.putInt("month0", month0);
			// Besides the ints, the date is stored as two-digit day and month strings and a month
			// abbreviation, so 3 March is stored as "03", "03" and "Mar".
			settingsEditor.putString("day0_dd", formatTwoDigits(day0));
			settingsEditor.putString("month0_dd", formatTwoDigits(month0));
			settingsEditor.putString("month0_str", monthAbbreviation(month0));
			settingsEditor.putInt("year0", year0);
			settingsEditor.putBoolean("Enable_0",enable0);
			settingsEditor.putBoolean("inPoints_0",pointFareBox0.isChecked());
			// A blank or non-numeric price target is stored as 0.
			settingsEditor.putInt("PriceTr_0", parseNumber(priceTarget.getText().toString()));
		
		// Routes beyond the layout's count are not written, so their stored values stay as they
		// were.
		if(widgetType > 0){
			priceTarget = findViewById(R.id.nd_price_target);
			cb = findViewById(R.id.nd_checkbox);
			enable1 = cb.isChecked();	
			
				settingsEditor.putString("from1_name",fromName1);
				settingsEditor.putString("to1_name",toName1);
				settingsEditor.putInt("day1", day1);
				settingsEditor.putInt("month1", month1);
				settingsEditor.putString("day1_dd", formatTwoDigits(day1));
				settingsEditor.putString("month1_dd", formatTwoDigits(month1));
				settingsEditor.putString("month1_str", monthAbbreviation(month1));
				settingsEditor.putInt("year1", year1);
				settingsEditor.putBoolean("Enable_1",enable1);
				settingsEditor.putBoolean("inPoints_1",pointFareBox1.isChecked());
				settingsEditor.putInt("PriceTr_1", parseNumber(priceTarget.getText().toString()));	
		} 
			
		if(widgetType > 1){
			priceTarget = findViewById(R.id.rd_price_target);
			cb = findViewById(R.id.rd_checkbox);
			enable2 = cb.isChecked();	
			secondPriceTarget = findViewById(R.id.th_price_target);
			cb = findViewById(R.id.th_checkbox);
			enable3 = cb.isChecked();	
			
				settingsEditor.putString("from2_name",fromName2);
				settingsEditor.putString("to2_name",toName2);
				settingsEditor.putString("from3_name",fromName3);
				settingsEditor.putString("to3_name",toName3);
				settingsEditor.putInt("day2", day2);
				settingsEditor.putInt("month2", month2);
				settingsEditor.putString("day2_dd", formatTwoDigits(day2));
				settingsEditor.putString("month2_dd", formatTwoDigits(month2));
				settingsEditor.putString("month2_str", monthAbbreviation(month2));
				settingsEditor.putInt("year2", year2);
				settingsEditor.putInt("day3", day3);
				settingsEditor.putInt("month3", month3);
				settingsEditor.putString("day3_dd", formatTwoDigits(day3));
				settingsEditor.putString("month3_dd", formatTwoDigits(month3));
				settingsEditor.putString("month3_str", monthAbbreviation(month3));
				settingsEditor.putInt("year3", year3);
				settingsEditor.putBoolean("Enable_2",enable2);
				settingsEditor.putBoolean("inPoints_2",pointFareBox2.isChecked());
				settingsEditor.putInt("PriceTr_2", parseNumber(priceTarget.getText().toString()));	
			
				settingsEditor.putBoolean("Enable_3",enable3);
				settingsEditor.putBoolean("inPoints_3",pointFareBox3.isChecked());
				settingsEditor.putInt("PriceTr_3", parseNumber(secondPriceTarget.getText().toString()));	
		}
		
		if(widgetType > 2){
			priceTarget = findViewById(R.id.th5_price_target);
			cb = findViewById(R.id.th5_checkbox);
			enable4 = cb.isChecked();	
			secondPriceTarget = findViewById(R.id.th6_price_target);
			cb = findViewById(R.id.th6_checkbox);
			enable5 = cb.isChecked();	
			
				settingsEditor.putString("from4_name",fromName4);
				settingsEditor.putString("to4_name",toName4);
				settingsEditor.putString("from5_name",fromName5);
				settingsEditor.putString("to5_name",toName5);
				settingsEditor.putInt("day4", day4);
				settingsEditor.putInt("month4", month4);
				settingsEditor.putString("day4_dd", formatTwoDigits(day4));
				settingsEditor.putString("month4_dd", formatTwoDigits(month4));
				settingsEditor.putString("month4_str", monthAbbreviation(month4));
				settingsEditor.putInt("year4", year4);
				settingsEditor.putInt("day5", day5);
				settingsEditor.putInt("month5", month5);
				settingsEditor.putString("day5_dd", formatTwoDigits(day5));
				settingsEditor.putString("month5_dd", formatTwoDigits(month5));
				settingsEditor.putString("month5_str", monthAbbreviation(month5));
				settingsEditor.putInt("year5", year5);
				settingsEditor.putBoolean("Enable_4",enable4);
				settingsEditor.putBoolean("inPoints_4",pointFareBox4.isChecked());
				settingsEditor.putInt("PriceTr_4", parseNumber(priceTarget.getText().toString()));	
			
				settingsEditor.putBoolean("Enable_5",enable5);
				settingsEditor.putBoolean("inPoints_5",pointFareBox5.isChecked());
				settingsEditor.putInt("PriceTr_5", parseNumber(secondPriceTarget.getText().toString()));	
		}
		 
        // The check time is stored both as display strings and as the 24-hour hour and minute.
        settingsEditor.putString("checkhour_str_ui", checkHourText);
        settingsEditor.putString("checkmin_str_ui", checkMinuteText);
        settingsEditor.putString("checkampm_ui", checkAmPmText);
        settingsEditor.putInt("hour", checkHour);
        settingsEditor.putInt("minute", checkMinute);
        
        settingsEditor.putInt("repeat_hour", repeatHour);
        settingsEditor.putInt("repeat_min", repeatMinute);
        settingsEditor.putInt("repeat_day", repeatDay);
    	
        // Validation order: at least one route enabled, then no enabled route with the same origin
        // and destination position, then the repeat interval. Rejected saves leave these puts
        // pending in the shared settingsEditor without committing them.
        if(enable0 || enable1 || enable2 || enable3 || enable4 || enable5) {
        	// Disabled routes are exempt, so a disabled route may keep identical airports.
        	if ( (((enable0) && (fromIndex0 == toIndex0)) || ((enable1) && (fromIndex1 == toIndex1)) || 
        			((enable2) && (fromIndex2 == toIndex2)) 
        			|| ((enable3) && (fromIndex3 == toIndex3)) || ((enable4) && (fromIndex4 == toIndex4)) || 
        			((enable5) && (fromIndex5 == toIndex5)) ))	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
          	    builder.setTitle("Error!")
          	    	    .setMessage("Origin and Destination airport cannot be the same!")
	                    .setCancelable(false)
	                    .setPositiveButton("OK", new DialogInterface.OnClickListener(){
	                          public void onClick(DialogInterface dialog, int id){
	                        	  dialog.cancel();
	                          }
	                   });
	            	dialog = builder.create();
	            	dialog.show();
                 }else if((repeatDay == 0) && (repeatHour < 4)){
     	           	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            	builder.setTitle("Error!")
			               .setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
	                       .setCancelable(false)
	                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                           }
	                       });
	            	dialog = builder.create();
	            	dialog.show();
                } else {                
        			// Only this branch commits the settings and releases the service lock.
        			settingsEditor.commit(); 
        			controlEditor.putBoolean("serviceLock", false);
        	    	controlEditor.commit();
        	    	toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
        	  		toast.setGravity(Gravity.CENTER, 0, 0);
        	  		toast.show();
        	  		resultValue = new Intent();	
        	  		// Refreshes through MyWidgetProvider0 with the stored current widget id, or
        	  		// the launcher id if none is stored; the switch then refreshes again through
        	  		// the provider for this widgetType.
        	  		MyWidgetProvider0.refreshWidget(getApplicationContext(), controlPrefs.getInt("currWidgetID",widgetId) );
        			switch(widgetType){
                		case 0: MyWidgetProvider0.refreshWidget(getApplicationContext(), controlPrefs.getInt("currWidgetID",widgetId) );
                		break;
                		case 1: MyWidgetProvider1.refreshWidget(getApplicationContext(), controlPrefs.getInt("currWidgetID",widgetId) );
                		break;
                		case 2: MyWidgetProvider2.refreshWidget(getApplicationContext(), controlPrefs.getInt("currWidgetID",widgetId) );
                		break;
                		case 3: MyWidgetProvider3.refreshWidget(getApplicationContext(), controlPrefs.getInt("currWidgetID",widgetId) );
                		break;
                	}
        			// A non-zero widgetId means a newly placed widget is being configured;
        			// otherwise the stored current widget is reconfigured.
        			if (widgetId != 0) {
                        // Schedules through MyWidgetProvider0 first and then through the provider
                        // for widgetType, in both cases with the flag true.
                        MyWidgetProvider0.scheduleWidgetUpdates(getApplicationContext(), widgetId,true,timeChanged);
                        
                        // widget_exist is first set to 0 and then overwritten with the layout type
                        // in the switch; onCreate reads it to block a second widget.
                        controlEditor.putInt("widget_exist", 0);
                          switch(widgetType){
                         	case 0: MyWidgetProvider0.scheduleWidgetUpdates(getApplicationContext(), widgetId,true,timeChanged); controlEditor.putInt("widget_exist", 0); 
                         	break;
                         	case 1: MyWidgetProvider1.scheduleWidgetUpdates(getApplicationContext(), widgetId,true,timeChanged); controlEditor.putInt("widget_exist", 1); 
                         	break;
                         	case 2: MyWidgetProvider2.scheduleWidgetUpdates(getApplicationContext(), widgetId,true,timeChanged); controlEditor.putInt("widget_exist", 2); 
                         	break;
                         	case 3: MyWidgetProvider3.scheduleWidgetUpdates(getApplicationContext(), widgetId,true,timeChanged); controlEditor.putInt("widget_exist", 3); 
                         	break;
                         }   
        				  	// Records the configured widget as current and clears the pending id,
        				  	// so a later launch without extras does not reuse it.
        				  	controlEditor.putInt("currWidgetID",widgetId); 
        				  	controlEditor.putInt("widgetId",0);
        					controlEditor.commit();    					
        					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);

        					// RESULT_OK with the widget id confirms the new widget to the
        					// launcher, and widgetSaved stops onDestroy from deleting it.
        					setResult(RESULT_OK, resultValue);
        					widgetSaved = true;
        					finish();
        			} else {
        					 // Reconfiguring schedules with the stored current widget id (0 if
        					 // none is stored) and the flag false.
        					 MyWidgetProvider0.scheduleWidgetUpdates(getApplicationContext(),controlPrefs.getInt("currWidgetID",0),false,timeChanged);
        					 switch(widgetType){
        	                	case 0: MyWidgetProvider0.scheduleWidgetUpdates(getApplicationContext(), controlPrefs.getInt("currWidgetID",0),false,timeChanged); 
        	                	break;
        	                	case 1: MyWidgetProvider1.scheduleWidgetUpdates(getApplicationContext(), controlPrefs.getInt("currWidgetID",0),false,timeChanged); 
        	                	break;
        	                	case 2: MyWidgetProvider2.scheduleWidgetUpdates(getApplicationContext(), controlPrefs.getInt("currWidgetID",0),false,timeChanged);  
        	                	break;
        	                	case 3: MyWidgetProvider3.scheduleWidgetUpdates(getApplicationContext(), controlPrefs.getInt("currWidgetID",0),false,timeChanged); 
        	                	break;
        	                }   
        					
        					// resultValue carries no widget id on this path.
        					setResult(RESULT_OK, resultValue);
         					widgetSaved = true;
                         	
                         	// As in onBackPressed, the state of the interstitial object decides
                         	// whether it is used or the activity finishes directly.
                         	if (interstitialAd.a()) {
                                interstitialAd.b();
                            } else {
                                finish();
                            }
        		    }
                } 
        } else {
        	// Reached when no shown route is enabled; nothing is committed.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle("Error!")
    	    	   .setMessage("Please enable at least one route.")
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int id) {
                		    dialog.cancel();
                	   }
               });
        	dialog = builder.create();
        	dialog.show();        	
	  	}
    }

	/**
	 * Opens a date picker for route 1 seeded with its stored date; the showDatePickerDialog
	 * handlers for st, rd, th, th5 and th6 do the same for routes 0, 2, 3, 4 and 5.
	 */
	public void showDatePickerDialog_nd(View v) {
		DatePicker picker = new DatePicker(this);
		// DatePicker months are 0-based, so a stored month of 3 (March) is passed as 2.
		picker.init(year1, month1 - 1, day1, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Flight Date")
				.setNegativeButton(android.R.string.cancel, null)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						year1 = picker.getYear();
						// Adds 1 back so the field stays 1-based for saving and for
						// monthAbbreviation.
						month1 = picker.getMonth() + 1;
						day1 = picker.getDayOfMonth();
						dateButton1.setText(monthAbbreviation(month1) + " " + day1 + ", " + year1);
					}
				});
		dialog = builder.create();
		dialog.show();
    }

	public void showDatePickerDialog_rd(View v) {
		DatePicker picker = new DatePicker(this);
		picker.init(year2, month2 - 1, day2, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Flight Date")
				.setNegativeButton(android.R.string.cancel, null)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						year2 = picker.getYear();
						month2 = picker.getMonth() + 1;
						day2 = picker.getDayOfMonth();
						dateButton2.setText(monthAbbreviation(month2) + " " + day2 + ", " + year2);
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Route 0's date picker; only OK updates the fields and button, while Cancel leaves both
	 * unchanged.
	 */
	public void showDatePickerDialog_st(View v) {
		DatePicker picker = new DatePicker(this);
		picker.init(year0, month0 - 1, day0, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Flight Date")
				.setNegativeButton(android.R.string.cancel, null)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						year0 = picker.getYear();
						month0 = picker.getMonth() + 1;
						day0 = picker.getDayOfMonth();
						dateButton0.setText(monthAbbreviation(month0) + " " + day0 + ", " + year0);
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	public void showDatePickerDialog_th(View v) {
		DatePicker picker = new DatePicker(this);
		picker.init(year3, month3 - 1, day3, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Flight Date")
				.setNegativeButton(android.R.string.cancel, null)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						year3 = picker.getYear();
						month3 = picker.getMonth() + 1;
						day3 = picker.getDayOfMonth();
						dateButton3.setText(monthAbbreviation(month3) + " " + day3 + ", " + year3);
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	public void showDatePickerDialog_th5(View v) {
		DatePicker picker = new DatePicker(this);
		picker.init(year4, month4 - 1, day4, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Flight Date")
				.setNegativeButton(android.R.string.cancel, null)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						year4 = picker.getYear();
						month4 = picker.getMonth() + 1;
						day4 = picker.getDayOfMonth();
						dateButton4.setText(monthAbbreviation(month4) + " " + day4 + ", " + year4);
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	public void showDatePickerDialog_th6(View v) {
		DatePicker picker = new DatePicker(this);
		picker.init(year5, month5 - 1, day5, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Flight Date")
				.setNegativeButton(android.R.string.cancel, null)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						year5 = picker.getYear();
						month5 = picker.getMonth() + 1;
						day5 = picker.getDayOfMonth();
						dateButton5.setText(monthAbbreviation(month5) + " " + day5 + ", " + year5);
					}
				});
		dialog = builder.create();
		dialog.show();
	}
    
    /**
     * Opens the detail screen for route 0 with route extra 0, after returning its button to the
     * default text and style.
     */
    public void st_showdetail(View view){
        Intent i = new Intent(WidgetCfgActivity.this, ResultActivity.class);  
        resultButton0.setText("View Fare Check Details");
        resultButton0.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
        resultButton0.setTextSize(16);
        resultButton0.setTextColor(Color.BLACK);
        settingsEditor.putString("ButText0","View Fare Check Details");
        settingsEditor.putInt("ButTextSize0",16);
        settingsEditor.putInt("ButTextColor0",Color.BLACK);
        settingsEditor.putInt("ButTextStyle0",Typeface.ITALIC);
        settingsEditor.commit();
  	    Bundle extras = new Bundle();
  	    extras.putInt("route", 0);
  	    i.putExtras(extras);  
  	    startActivity(i);
	}
    
    /**
     * Opens the detail screen for route 4; this button exists only when widgetType is 3.
     */
    public void th5_showdetail(View view){
        Intent i = new Intent(WidgetCfgActivity.this, ResultActivity.class);  
        resultButton4.setText("View Fare Check Details");
        resultButton4.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
        resultButton4.setTextSize(16);
        resultButton4.setTextColor(Color.BLACK);
        settingsEditor.putString("ButText4","View Fare Check Details");
        settingsEditor.putInt("ButTextSize4",16);
        settingsEditor.putInt("ButTextColor4",Color.BLACK);
        settingsEditor.putInt("ButTextStyle4",Typeface.ITALIC);
        settingsEditor.commit();
  	    Bundle extras = new Bundle();
  	    extras.putInt("route", 4);
  	    i.putExtras(extras);  
  	    startActivity(i);
	}
    
    /**
     * Opens the detail screen for route 5; this button exists only when widgetType is 3.
     */
    public void th6_showdetail(View view){
        Intent i = new Intent(WidgetCfgActivity.this, ResultActivity.class);  
        resultButton5.setText("View Fare Check Details");
        resultButton5.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
        resultButton5.setTextSize(16);
        resultButton5.setTextColor(Color.BLACK);
        settingsEditor.putString("ButText5","View Fare Check Details");
        settingsEditor.putInt("ButTextSize5",16);
        settingsEditor.putInt("ButTextColor5",Color.BLACK);
        settingsEditor.putInt("ButTextStyle5",Typeface.ITALIC);
        settingsEditor.commit();
  	    Bundle extras = new Bundle();
  	    extras.putInt("route", 5);
  	    i.putExtras(extras);  
  	    startActivity(i);
	}
    
    /**
     * Opens the detail screen for route 3; this button exists only when widgetType is 2 or more.
     */
    public void th_showdetail(View view){
        Intent i = new Intent(WidgetCfgActivity.this, ResultActivity.class);  
        resultButton3.setText("View Fare Check Details");
        resultButton3.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
        resultButton3.setTextSize(16);
        resultButton3.setTextColor(Color.BLACK);
        settingsEditor.putString("ButText3","View Fare Check Details");
        settingsEditor.putInt("ButTextSize3",16);
        settingsEditor.putInt("ButTextColor3",Color.BLACK);
        settingsEditor.putInt("ButTextStyle3",Typeface.ITALIC);
        settingsEditor.commit();
  	    Bundle extras = new Bundle();
  	    extras.putInt("route", 3);
  	    i.putExtras(extras);  
  	    startActivity(i);
	}
}
