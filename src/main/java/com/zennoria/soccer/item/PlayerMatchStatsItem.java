/*
 * Represents one match row in a player's match statistics list. A click on a non-header row opens
 * the match detail screen with the row's JSON.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;

import com.zennoria.soccer.MatchInfo;

import org.json.JSONObject;

public class PlayerMatchStatsItem extends LauncherActivity.ListItem {
	
	private JSONObject json;
	public final Boolean pmsHeader;

	
	public PlayerMatchStatsItem (JSONObject json, Boolean pmsHeader) {
		super ();
		this.json = json;
		this.pmsHeader = pmsHeader;
	}
	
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
		// The row's text is its "resultado" value.
		return get ("resultado");
	}

	public void Click (Context context) {
		// Header rows ignore clicks; the flag is unboxed, so it must not be null.
		if (pmsHeader) return;
		
		Intent match = new Intent (context, MatchInfo.class);
		// The full row JSON goes as a string extra for MatchInfo to read.
		match.putExtra ("com.zennoria.pro.soccer.match.info.JSON_DATA", json.toString());
		context.startActivity (match);
	}
}
