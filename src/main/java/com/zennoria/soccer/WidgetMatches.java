/*
 * Drives a home-screen widget that lists matches. Each update builds a widget layout and, on API
 * 14 and above, binds the list to WidgetMatchesService, then runs a WidgetMatchesSync. The sync
 * downloads match JSON only when no app activity is visible, the screen is on and the connection
 * check passes; the result is put into WidgetMatchesAdapter's static data and saved to shared
 * preferences. When the sync is skipped or fails, an alarm sends a GETLIST broadcast back to
 * onReceive, which starts another sync for that widget id. Deleting a widget cancels its alarm.
 */
package com.zennoria.soccer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zennoria.Application;
import com.zennoria.soccer.adapter.WidgetMatchesAdapter;
import com.zennoria.soccer.util.ConnectionChangeReceiver;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.WidgetMatchesService;

public class WidgetMatches extends AppWidgetProvider {
	
	public static final String WIDGET_ACTION_GETLIST = "com.zennoria.widget.matches.list.GETLIST";
	public static final String WIDGET_ACTION_CALL_DATACHANGED = "com.zennoria.widget.matches.list.CALL_DATACHANGED";
	public static final String PREF_WIDGET_MATCHES_DATA = "com.zennoria.widget.matches.list.DATA";
	
	/**
	 * Default delay of 60 s, used whenever setAlarmGetList gets 0.
	 */
	private static final int UPDATE_INTERVAL = 60000;
	private static final int UPDATE_INTERVAL_ACTIVITY_VISIBLE = 15000; // 15 sg

	/**
	 * One sync run for one widget: it shows a progress state, starts the download with itself as
	 * the JSON callback, and writes the outcome into the same RemoteViews.
	 */
	private class WidgetMatchesSync implements JSONAsyncActivity {
		
		private Context context;
		private int widgetId;
		private RemoteViews views;
		
		public WidgetMatchesSync(Context context, int widgetId, RemoteViews views) {
			this.context = context;
			this.widgetId = widgetId;
			this.views = views;
		}
		
		public void sync() {
			log("sync() widgetId=" + widgetId);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			// All three conditions must hold; for example, with the screen on and connected but an
			// activity in front, no download happens and only a retry is scheduled.
			boolean sync = (!Application.isActivityVisible() && 
					SoccerUtils.isScreenOn(context) && ConnectionChangeReceiver.isJustConnected(context));
			if (sync) {
				views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
				views.setViewVisibility(R.id.widget_sync, View.GONE);
				views.setTextViewText(R.id.appwidget_text, context.getString(R.string.message_updating));
			} else {
				log("screen is off, device not connected or some activity is active");
			}
			
			// now setup update button on appWidget
			views.setOnClickPendingIntent(R.id.widget_sync, getGetListPendingIntent(context, widgetId));			
			// A partial update merges just these view changes into the widget instead of replacing
			// its whole layout.
			appWidgetManager.partiallyUpdateAppWidget(widgetId, views);			

			if (sync) {
				new SoccerProvider(context, null).downloadWidgetMatches(this);
			} else {
				// With an activity visible the retry is 15000 ms and exact on KitKat and above;
				// otherwise 0 is passed, which means an inexact 60 s.
				setAlarmGetList(context, widgetId, Application.isActivityVisible() ? UPDATE_INTERVAL_ACTIVITY_VISIBLE : 0);
			}
		}

		@Override
		public void onJSONRetrieved(int method_id, String json) {
			// Logs at most the first 20 characters of the response, or "no" for null.
			log("onJSONRetrieved() widgetId=" + widgetId + " json=" + (json==null?"no":json.substring(0, Math.min(20, json.length()))));

			boolean no_data = true;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			// Below API 14 no_data stays true, so the no-matches view is shown and the list
			// hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				WidgetMatchesAdapter.setData(json);
				no_data = WidgetMatchesAdapter.countData()==0;

				// SAVE lastest sync
				SharedPreferences sp = SoccerUtils.getPreferences(context);
				if (sp!=null)
					sp.edit().putString(PREF_WIDGET_MATCHES_DATA, json).commit();
			}
			
			// now update xml
			views.setTextViewText(R.id.appwidget_text, SoccerDateUtil.hourString(0));
			views.setViewVisibility(R.id.widget_progress, View.GONE);
			views.setViewVisibility(R.id.widget_sync, View.VISIBLE);
			views.setViewVisibility(R.id.widget_no_matches, no_data?View.VISIBLE:View.GONE);
			views.setViewVisibility(R.id.widget_matches_list, no_data?View.GONE:View.VISIBLE);

			appWidgetManager.partiallyUpdateAppWidget(widgetId, views);			
			
			// The list is told to reload only when it has rows, since it is hidden otherwise.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !no_data) {
				appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_matches_list);
			}
		}

		@Override
		public void onJSONFailed(int method_id, String url) {
			log("onJSONFailed() widgetId=" + widgetId + " url=" + url);

			// Data kept from an earlier sync counts as stored, so the no-matches view stays hidden
			// and the list is refreshed with that data.
			boolean stored = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && WidgetMatchesAdapter.countData()>0;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			// update UI
			views.setTextViewText(R.id.appwidget_text, context.getString(R.string.connection_problems));
			views.setViewVisibility(R.id.widget_progress, View.GONE);
			views.setViewVisibility(R.id.widget_sync, View.VISIBLE);
			views.setViewVisibility(R.id.widget_no_matches, stored?View.GONE:View.VISIBLE);
			
			appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && stored) {
				appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_matches_list);
			}

			// A failed download always schedules a retry after the default 60 s.
			setAlarmGetList(context, widgetId, 0);
		}
	};
	
	@SuppressLint("NewApi")
	void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

	    // Construct the RemoteViews object
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_matches);

		// check for API >= 14
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Set up the collection
			setRemoteAdapter(context, views, appWidgetId);
			
			// One intent that opens Loader is used as the template for list rows and as the click
			// for the logo and the no-matches view.
			PendingIntent appIntent = PendingIntent.getActivity(context, 0, new Intent(context, Loader.class), PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.widget_matches_list, appIntent);
			views.setOnClickPendingIntent(R.id.widget_logo, appIntent);
			views.setOnClickPendingIntent(R.id.widget_no_matches, appIntent);

		    // Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
			
			// now sync
			new WidgetMatchesSync(context, appWidgetId, views).sync();
		}
		else {
			// Before API 14 there is no collection support, so only a not-available message is
			// shown and no sync runs.
			views.setViewVisibility(R.id.appwidget_text, View.GONE);
			views.setTextViewText(R.id.widget_no_matches, context.getString(R.string.not_available));
			views.setViewVisibility(R.id.widget_no_matches, View.VISIBLE);

			appWidgetManager.updateAppWidget(appWidgetId, views);			
		}
	}

	public static void log(String message) {
		if (Application.debug)
			Log.d("debug", "debug: xwidget " + message);
	}
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update and sync each widget
        final int N = appWidgetIds.length;
        // Each widget id gets its own layout and its own sync.
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            log("onUpdate widget_id=" + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Clears the shared static data so a first widget does not show rows left from before.
			WidgetMatchesAdapter.setData(null);			
		}
    }

    @Override
    public void onDisabled(Context context) {
        // When the last widget is disabled, remove the data
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			WidgetMatchesAdapter.setData(null);			
		}
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		for (int appWidgetId : appWidgetIds) {
			log("onDeleted widget_id=" + appWidgetId);
            // The alarm is matched by an equal PendingIntent, which getGetListPendingIntent
            // rebuilds with the same action, id and data URI.
            am.cancel(getGetListPendingIntent(context, appWidgetId));
		}    
	}

	@SuppressLint("NewApi")
	@Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Alarm broadcasts start a fresh sync; CALL_DATACHANGED broadcasts only make the list
        // reload its current data.
        if (intent.getAction().startsWith(WIDGET_ACTION_GETLIST)) {
    		// A missing extra yields widget id 0.
    		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			log("onReceive widget_id=" + appWidgetId);
            // A new, empty RemoteViews is enough here because sync only applies partial updates.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_matches);
			new WidgetMatchesSync(context, appWidgetId, views).sync();
			
        } else 
        if (intent.getAction().startsWith(WIDGET_ACTION_CALL_DATACHANGED)) {
    		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    		AppWidgetManager awm = AppWidgetManager.getInstance(context);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    			awm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_matches_list);
    		}
    	}
    }

	private static PendingIntent getGetListPendingIntent(Context context, int appWidgetId) {
		Intent getlist_intent = new Intent(context, WidgetMatches.class);
		getlist_intent.setAction(WidgetMatches.WIDGET_ACTION_GETLIST);
		getlist_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    	// Intent matching ignores extras, so the data URI built from the intent itself keeps each
    	// widget's PendingIntent distinct despite the shared request code 0.
    	getlist_intent.setData(Uri.parse(getlist_intent.toUri(Intent.URI_INTENT_SCHEME)));
    	return PendingIntent.getBroadcast(context, 0, getlist_intent, PendingIntent.FLAG_ONE_SHOT);	
	}

	public static void setAlarmGetList(Context context, int appWidgetId, int millis) {
		log("setAlarmGetList() widgetId=" + appWidgetId + " millis=" + (millis==0?UPDATE_INTERVAL:millis));
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent getlist_pi = getGetListPendingIntent(context, appWidgetId);
		// A delay of 0 or a pre-KitKat device uses set, which is inexact from KitKat on; for
		// example 0 becomes now + 60000 ms, while 15000 on KitKat and above uses setExact at now +
		// 15000 ms.
		if (millis==0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			am.set(AlarmManager.RTC, System.currentTimeMillis() + (millis==0?UPDATE_INTERVAL:millis), getlist_pi);
		else
			am.setExact(AlarmManager.RTC, System.currentTimeMillis() + millis, getlist_pi);
	}

	/**
	 * Lets code outside the provider ask it, by broadcast, to reload the list for one widget.
	 */
	public static void setWidgetActionCallDatachanged(Context context, int appWidgetId) {
		log("setWidgetActionCallDatachanged() widgetId=" + appWidgetId);
		Intent i = new Intent(context, WidgetMatches.class);
		i.setAction(WIDGET_ACTION_CALL_DATACHANGED);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    	// Same data URI scheme as the alarm intent, so each widget's broadcast stays distinct.
    	i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
		context.sendBroadcast(i);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static void setRemoteAdapter(Context context, RemoteViews views, int appWidgetId) {
		// The widget id travels as an extra to the service that supplies the list rows.
		Intent intent = new Intent(context, WidgetMatchesService.class);
    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setRemoteAdapter(R.id.widget_matches_list, intent);
    }

}
