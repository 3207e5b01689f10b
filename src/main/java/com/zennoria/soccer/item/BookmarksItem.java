/*
 * Wraps one bookmark's JSON as a list entry; a click opens the team, player or season screen that
 * the entry's tipo names.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.content.Context;

import com.zennoria.soccer.util.SoccerFragmentActivity;

import org.json.JSONObject;

public class BookmarksItem extends LauncherActivity.ListItem {
	private JSONObject json;

	public BookmarksItem (JSONObject json) {
		super ();
		this.json = json;
	}
	
	/**
	 * Returns the string for key, or null after printing the stack trace when getString throws,
	 * such as for a missing key.
	 */
	public String get (String key) {
		String ret;
		try {
			ret = json.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	@Override
	public String toString () {
		return json.toString();
	}

	/**
	 * Does nothing for id "0" or for any other tipo. The context must be a SoccerFragmentActivity,
	 * since it is cast to one.
	 */
	public void Click (Context context) {
		if (!get("id").equals("0")) { 
			if (get("tipo").equals("team"))
				((SoccerFragmentActivity)context).launchTeam (get("id"));
			else if (get("tipo").equals("player"))
				((SoccerFragmentActivity)context).launchPlayer (get("id"));
			else if (get("tipo").equals("season"))
				((SoccerFragmentActivity)context).launchSeason (get("id"));
		}
	}
}
