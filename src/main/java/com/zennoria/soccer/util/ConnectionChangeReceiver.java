package com.zennoria.soccer.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zennoria.soccer.Disconnected;

/**
 * Shows Disconnected while there is no connection and closes it when the connection is back.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	/**
	 * The Disconnected screen while it is open, so onReceive can close it.
	 */
	public static Activity activity = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Registered by checkOnline only; it unregisters itself once the connection is back.
		if (isOnline(context)) {
			context.unregisterReceiver(this);
			if (activity != null)
				activity.finish();
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Whether a connection is usable right now.
	public static boolean isJustConnected(Context context) {
		return isOnline(context);
	}

	/**
	 * Without a connection, starts Disconnected and listens for the connection to come back.
	 */
	public static void checkOnline(Activity current) {
		if (isOnline(current) || activity != null) return;
		current.getApplicationContext().registerReceiver(new ConnectionChangeReceiver(),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		current.startActivity(new Intent(current, Disconnected.class));
	}
}
