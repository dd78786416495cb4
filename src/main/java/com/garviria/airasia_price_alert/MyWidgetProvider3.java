/*
 * Runs a home-screen widget whose refresh work is handed to UpdateWidgetService, coordinating
 * through the "control" and "settings" shared preferences. onEnabled records the widget type.
 * onUpdate either shows a tap-to-configure placeholder and stores its id under "widgetId", or,
 * once "widget_exist" matches this type, starts the service and re-arms a repeating alarm for the
 * id in "currWidgetID". onDeleted, when a removed id matches either stored id, cancels that alarm,
 * wipes both preference files, deletes the result0 to result3 files, clears notifications and
 * stops the service. Both static helpers pass the widget id as the request code, so scheduling and
 * cancelling address the same alarm.
 */
package com.garviria.airasia_price_alert;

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

public class MyWidgetProvider3 extends AppWidgetProvider{

	// The widget type (routes 0 to type) and its layout; MyWidgetProvider0 to 2 pass their own.
	final int type;
	final int layout;
	final int layoutId;

	/**
	 * Public no-argument constructor the framework uses to create the receiver; fixes type 3 with
	 * this class's own layout and root view id.
	 */
	public MyWidgetProvider3() {
		this(3, R.layout.widget_layout3, R.id.widget_layout3_id);
	}

	MyWidgetProvider3(int type, int layout, int layoutId) {
		this.type = type;
		this.layout = layout;
		this.layoutId = layoutId;
	}

	@Override
    public void onEnabled(Context context) {
        // onEnabled runs when the first instance of this provider is placed, so "widget_create"
        // holds the type of the provider enabled most recently.
        SharedPreferences control = context.getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences.Editor controlEditor = control.edit();
        controlEditor.putInt("widget_create", type);
        controlEditor.commit();
    }
 
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
       SharedPreferences control = context.getSharedPreferences("control", Context.MODE_PRIVATE);
        for (int id:appWidgetIds) {
            // Cleanup runs only when a deleted id is the configured widget or the placeholder id;
            // an unset key falls back to INVALID_APPWIDGET_ID, which no real id matches, so
            // deleting an unrelated instance leaves everything intact.
            if (id == control.getInt("currWidgetID", AppWidgetManager.INVALID_APPWIDGET_ID) 
            		|| id == control.getInt("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID)) {
				Intent serviceIntent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
				serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor settingsEditor = settings.edit();
				SharedPreferences.Editor controlEditor = control.edit();
				// Same component and request code as in scheduleAlarm, so cancel finds that alarm;
				// extras take no part in PendingIntent matching.
				PendingIntent alarmIntent = PendingIntent.getService(
						context.getApplicationContext(), id, serviceIntent, 0);
				alarmManager.cancel(alarmIntent);
	            // Clearing both files whole resets "widget_exist", so the next onUpdate falls back
	            // to the placeholder branch.
	            controlEditor.clear();
	            settingsEditor.clear();
	            controlEditor.commit();
	            settingsEditor.commit();
	          	// The result files of all four routes are removed, not just the one for this type.
	          	File file = new File(context.getFilesDir(), "result0");
	           	if(file.exists()){
	           		file.delete();
	           	}
	          	file = new File(context.getFilesDir(), "result1");
	           	if(file.exists()){
	           		file.delete();
	           	}
	          	file = new File(context.getFilesDir(), "result2");
	           	if(file.exists()){
	           		file.delete();
	           	}	
	          	file = new File(context.getFilesDir(), "result3");
	           	if(file.exists()){
	           		file.delete();
	           	}
	           	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	        notificationManager.cancelAll();
    			context.stopService(new Intent(context,UpdateWidgetService.class));
            }
        }
        super.onDeleted(context, appWidgetIds);
    }   

    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		SharedPreferences control = context.getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences.Editor controlEditor = control.edit();
		
		// A value equal to this widget's type means the widget is set up and gets refreshed; the
		// unset value -1 shows a placeholder that opens WidgetCfgActivity on tap; any other value
		// does nothing.
		if(control.getInt("widget_exist", -1) == type){
			super.onUpdate(context,appWidgetManager, appWidgetIds);
			// The id comes from "currWidgetID", not from appWidgetIds, and is 0 when nothing is
			// stored.
			startUpdateService(context, control.getInt("currWidgetID", 0));
			// newWidget false with userSet true cancels any existing alarm for this id and sets it
			// again from the current settings.
			scheduleAlarm(context, control.getInt("currWidgetID", 0), false, true);		
		}
		else if (control.getInt("widget_exist", -1) == -1){
			super.onUpdate(context,appWidgetManager, appWidgetIds);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, WidgetCfgActivity.class), 0);
	        RemoteViews remoteView = new RemoteViews(context.getPackageName(), layout);
	        
	        remoteView.setOnClickPendingIntent(layoutId, pendingIntent);
	
	        for (int i = 0; i < N; i++) {
	        	int appWidgetId = appWidgetIds[i];
	        	appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	            // Committed on each pass, so after the loop "widgetId" holds the last id in the
	            // array, the one onDeleted later compares against.
	            controlEditor.putInt("widgetId", appWidgetId);
	            controlEditor.commit();
	        }
		}
	}
	
	
	static void startUpdateService(Context context, int widgetId)
    { 
    	// Enables persistent HTTP connections for the whole process before the service starts.
    	System.setProperty("http.keepAlive", "true");
		int[] appWidgetIds = {widgetId};
    	Intent serviceIntent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(serviceIntent);
    }
	
    /**
     * With newWidget true the alarm is set without cancelling first; with newWidget false and
     * userSet true it is cancelled and set again; with both false nothing happens.
     */
    static void scheduleAlarm(Context context, int widgetId, Boolean newWidget, Boolean userSet) {
    	SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		Intent serviceIntent = new Intent(context.getApplicationContext(),UpdateWidgetService.class);
		int defHour = 4;
		int defMin = 0;
		int defDay = 0;
		// Interval parts are converted to seconds: with the defaults of 0 days, 4 hours and 0
		// minutes the period is 14400 s.
		int repeatDay = settings.getInt("repeat_day", defDay) * 24 * 3600;
		int repeatHour =  settings.getInt("repeat_hour", defHour) * 3600;
		int repeatMin = settings.getInt("repeat_min", defMin) * 60;
		//get the set time
		Calendar calendar = Calendar.getInstance();
		// First trigger is today at the stored hour and minute with seconds zeroed; AlarmManager
		// fires a repeating alarm at once when that time has already passed.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, settings.getInt("minute",0));
		calendar.set(Calendar.HOUR_OF_DAY, settings.getInt("hour",0));

		System.setProperty("http.keepAlive", "true");
		int[] appWidgetIds = {widgetId};

		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

		PendingIntent alarmIntent = PendingIntent.getService(
				context.getApplicationContext(),widgetId,serviceIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		
		if(!newWidget && userSet){
			alarmManager.cancel(alarmIntent);
			// Seconds become milliseconds through the long literal: repeat_hour 2 and repeat_min
			// 30 give (1800 + 7200 + 0) * 1000 = 9,000,000 ms.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					(repeatMin+repeatHour+repeatDay)*1000L, alarmIntent);
		}
		else if(newWidget)alarmManager.setRepeating(
				AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				(repeatMin+repeatHour+repeatDay)*1000L, alarmIntent);
			
	}
    
}
