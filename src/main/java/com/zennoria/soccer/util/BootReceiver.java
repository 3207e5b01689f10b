/*
 * On any broadcast it receives, subscribes the messaging topics stored in preferences and drops
 * stale ones. Failures are caught and logged only when debugging.
 */
package com.zennoria.soccer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zennoria.Application;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		if (Application.debug) Log.d("debug","debug: BootReceiver.onReceive()");

		try {
			CloudMessagingService.subscribeToTopics(context);
		}  catch (Exception e) {
			if (Application.debug) Log.d("debug","debug: could not initialize topic subscriptions" + e.getMessage());
		}
    }
}
