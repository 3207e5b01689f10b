/*
 * Represents one season in a list with favorite and visible flags, and opens the season screen
 * with the season's JSON on click.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;

import com.zennoria.soccer.SeasonInfo;

import org.json.JSONObject;

public class SeasonsItem extends LauncherActivity.ListItem {
	private JSONObject json;
	/**
	 * Set in the constructor and left public, so callers can read or change them later.
	 */
	public Boolean favorite;
	public Boolean visible;

	
	public SeasonsItem (JSONObject json, Boolean favorite, Boolean visible) {
		super ();
		this.json = json;
		this.favorite = favorite;
		this.visible = visible;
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
		// Returns the whole JSON text rather than a single field.
		return json.toString();
	}

	/**
	 * Opens SeasonInfo for every row; no header check applies.
	 */
	public void Click (Context context) {
		Intent season = new Intent (context, SeasonInfo.class);
		season.putExtra ("com.zennoria.pro.soccer.season.JSON_SEASON_DATA", json.toString());
		context.startActivity (season);
	}
}
