/*
 * Represents one row of a players list. Clicking a non-header row opens the player detail screen
 * with that row's JSON.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;

import com.zennoria.soccer.PlayerInfo;

import org.json.JSONObject;

public class PlayersItem extends LauncherActivity.ListItem {
	
	public final Boolean playerHeader;

	private JSONObject json;

	public PlayersItem (JSONObject json, Boolean playerHeader) {
		super ();
		this.json = json;
		this.playerHeader = playerHeader;
	}
	
	/**
	 * Returns null, after the stack trace prints, when the key cannot be read as a string.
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

	public void Click (Context context) {
		// Header rows do nothing on click; the Boolean is unboxed, so null would throw.
		if (playerHeader) return;
		
		Intent player = new Intent (context, PlayerInfo.class);
		// The whole player JSON goes as a string extra for PlayerInfo.
		player.putExtra ("com.zennoria.pro.soccer.jugador.JSON_PLAYER_DATA", json.toString());
		context.startActivity (player);
	}
}
