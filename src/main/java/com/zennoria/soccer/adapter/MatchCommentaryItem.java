/*
 * Holds one commentary entry as a parsed JSON object and reads its fields by name for
 * MatchCommentaryAdapter's rows.
 */
package com.zennoria.soccer.adapter;

import android.app.LauncherActivity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class MatchCommentaryItem extends LauncherActivity.ListItem{
	private JSONObject json;
	public MatchCommentaryItem(String jsonString){
		try {
			this.json = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for a missing field, because getString throws and the exception is caught.
	 */
	public String get(String key) {
		try {
			return this.json.getString(key);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString(){
		return this.get("tipo");
	}
	
	public void Click(Context context){
	}
}
