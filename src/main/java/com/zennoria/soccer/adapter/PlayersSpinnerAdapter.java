/*
 * Spinner adapter over a JSON array of players, showing each one's flag from "ic" and a name built
 * from "n" and "p". getInstance checks that every entry has both name fields before building an
 * adapter; the constructor alone accepts any array, including null, which getCount treats as
 * empty.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayersSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	public JSONArray items;
	  
	/**
	 * Returns null if any item lacks "n" or "p". players must not be null.
	 */
	public static PlayersSpinnerAdapter getInstance(JSONArray players) {
		try {
			List<String> lables = new ArrayList<String>();
			// getString throws for a missing key, which sends control to the catch and makes the
			// method return null.
			for (int i = 0; i < players.length(); i++) {
				JSONObject item = players.getJSONObject(i);
				lables.add(item.getString("n")+ " " + item.getString("p"));
			}

			PlayersSpinnerAdapter ret = new PlayersSpinnerAdapter(players);
			ret.items = players;
			return ret;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public PlayersSpinnerAdapter(JSONArray items) {
		this.items = items;
	}

	public JSONObject getJSONObject(int position) {
		try {
			return this.items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getCount() {
		return (this.items==null?0:this.items.length());
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position or a non-object entry gives null.
		try {
			return this.items.getJSONObject(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * BaseAdapter also builds drop-down rows through this method.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// One layout serves every row, so any recycled view is reused.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.team_players_spinner, null);
		}
		JSONObject item = (JSONObject) getItem(position);

		ImageView icon = (ImageView) v.findViewById(R.id.itemIcono);
		icon.setImageResource(SoccerUtils.flagId(parent.getContext(),item.optString("ic")));

		TextView texto = (TextView) v.findViewById(R.id.itemTexto);
		// optString gives empty text for a missing field, so the row still renders.
		texto.setText((item.optString("n")+" "+item.optString("p")));

		return v;
	}
}
