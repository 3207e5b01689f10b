/*
 * Routes notification action broadcasts by action prefix. A mute-match action goes to a new
 * SoccerNotifications with the app preferences, and a cleared goal goes to the messaging service's
 * shared notifications.
 */
package com.zennoria.soccer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zennoria.Application;

public class NotificationActionReceiver extends BroadcastReceiver {

    public static final String ACTION_MUTE_MATCH = "com.zennoria.pro.soccer.util.MUTE_MATCH";
    public static final String ACTION_DELETE_GOAL = "com.zennoria.pro.soccer.util.DELETE_GOAL";
	
	@Override
    public void onReceive(Context context, Intent intent) {
		if (Application.debug) Log.d("debug","debug: NotificationActionReceiver.onReceive()");

		// Returning on a null action keeps the startsWith checks from throwing.
		if (intent.getAction() == null) return;
		
		if (intent.getAction().startsWith(ACTION_MUTE_MATCH)) {
			SoccerNotifications notifications = new SoccerNotifications(context);
			SharedPreferences prefs = SoccerUtils.getPreferences(context);
			if (prefs != null) {
				notifications.muteMatch(prefs, intent.getExtras());
			}
		}
		
		if (intent.getAction().startsWith(ACTION_DELETE_GOAL)) {
			// Nothing happens if the messaging service has not created its notifications yet.
			CloudMessagingService.goalNotificationCleared(intent.getExtras());
		}
	}
}
