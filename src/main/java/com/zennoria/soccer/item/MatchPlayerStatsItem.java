/*
 * Holds one player-stats row's JSON and a flag telling whether the row is a team header; the row's
 * text is its "nombre" value.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;

import org.json.JSONObject;

public class MatchPlayerStatsItem extends LauncherActivity.ListItem {
	
	public final Boolean teamHeader;
	
	private JSONObject json;

	public MatchPlayerStatsItem (JSONObject json, Boolean teamHeader) {
		super ();
		this.json = json;
		this.teamHeader = teamHeader;
	}
	
	/**
	 * Returns null, with the stack trace printed, when the key cannot be read as a string.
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
		return get ("nombre");
	}
}
