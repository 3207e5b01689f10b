/*
 * Turns a JSON array of ranking criterion codes into spinner labels through
 * SoccerUtils.rankingTitle, and keeps the raw array so getDato can map a selected position back to
 * its code. A hash of the array's text lets setData skip rebuilding when the same data arrives
 * again.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RankingsSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter{

	private JSONArray items;
	private int lastHash;
	
	public static RankingsSpinnerAdapter getInstance(Context context, int resourceId, JSONArray values){
		List<String> objects = getObjects(context.getResources(), values);
		RankingsSpinnerAdapter adapter = new RankingsSpinnerAdapter(context, resourceId, objects);
		adapter.lastHash = values.toString().hashCode();
		adapter.items = values;
		return adapter;
	}
	
	public RankingsSpinnerAdapter(Context context, int resource,
			List<String> objects) {
		super(context, resource, objects);
	}

	private static List<String> getObjects(Resources r, JSONArray originalValues) {
		List<String> values = new ArrayList<String>();
		try {
			// A bad entry stops the loop, so the label list keeps only the entries that came
			// before it.
			for (int i=0; i < originalValues.length(); i++) {
				values.add(SoccerUtils.rankingTitle(r, originalValues.getString(i)));
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}
	
	public void setData(Resources r, JSONArray jsonarray){
		// The adapter is rebuilt only when the text hash differs from the stored one, or when no
		// hash is stored yet (lastHash 0).
		if(lastHash == 0 || lastHash != jsonarray.toString().hashCode()) {
			clear();
			List<String> values = getObjects(r, jsonarray);
			for (String item:values)
				add(item);
			items = jsonarray;
			lastHash = jsonarray.toString().hashCode();
			notifyDataSetChanged();
		}
	}
	
	public String getDato(int position){
		try {
			return items.getString(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
