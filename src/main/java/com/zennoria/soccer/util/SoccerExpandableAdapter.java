/*
 * Backs an expandable list with a JSONArray whose entries are themselves JSON arrays: each outer
 * entry is a group and each object inside it is a child. initialize must run before the adapter is
 * used, because it creates the inflater, an empty data array, the item map and a SoccerProvider.
 * Child lookups go through calcId, which turns a group and child position into a string key. That
 * key then indexes listItems or is parsed as the child id. Counts read the data array and fall
 * back to zero when it is null or a lookup throws.
 */
package com.zennoria.soccer.util;

import android.app.LauncherActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoccerExpandableAdapter extends BaseExpandableListAdapter {
	protected Context context;
    protected LayoutInflater inflator;
	/**
	 * Keyed by the string that calcId derives for each child.
	 */
	protected HashMap<String, LauncherActivity.ListItem> listItems;
	protected JSONArray data;
    protected SoccerProvider provider;
    /**
     * Field of each child object whose value becomes its key in listItems and its id.
     */
    protected String fieldId="id";
    
    public Boolean firstLoad=true;
    
    public void initialize(Context context) {
        this.context= context;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = new JSONArray();
		listItems = new HashMap<String, LauncherActivity.ListItem>();
        provider = new SoccerProvider(context, new Bundle());
	}

    @Override
    protected void finalize() throws Throwable {
        inflator=null;
        context=null;
        if(provider!=null)
            provider.finalize();
        data=null;
        listItems=null;
        
        super.finalize();
    }

	/**
	 * Dropping data makes both count methods report zero, so the notify that follows redraws the
	 * list empty.
	 */
	public void clear() {
		if (listItems!=null)
			listItems.clear();
		data=null;
		notifyDataSetChanged();
        System.gc();
	}

	/**
	 * Replaces the reference without notifying observers, so the list only redraws after a
	 * separate notifyDataSetChanged call.
	 */
	public void addAll(JSONArray data) {
		this.data=data;
	}

	public void addAll(JSONObject data) {
	}

	public void addAll(String data) {
	}

    public void updAll(JSONObject data) {
	}

	/**
	 * With data [[{"id":"42"}]], position (0,0) yields "42"; a missing field or an out-of-range
	 * position makes it return the child position as text, e.g. "3" for child 3.
	 */
	private String calcId(int groupPosition, int childPosition) {
		try {
            return data.getJSONArray(groupPosition).getJSONObject(childPosition).getString(fieldId);
		} catch (Exception e) {
            e.printStackTrace();
            return childPosition+"";
		}
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listItems.get(calcId(groupPosition, childPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Parses the calcId key as a long, so the position fallback still gives a numeric id.
		return Long.valueOf(calcId(groupPosition, childPosition));
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try {
			return data!=null ? data.getJSONArray(groupPosition).length() : 0 ;
		} catch (Exception e) {
            e.printStackTrace();
            return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		try {
			return data!=null ? data.getJSONArray(groupPosition) : null;
		} catch (Exception e) {
            e.printStackTrace();
            return null;
		}
	}

	@Override
	public int getGroupCount() {
		try {
			return data!=null ? data.length() : 0;
		} catch (Exception e) {
			return 0;
		}
	}


	@Override
	public long getGroupId(int groupPosition) {
		// The group id is simply its position.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Takes the context from the parent and recreates the inflater and provider whenever they
        // are null, e.g. when initialize was never called.
        this.context= parent.getContext();

		if (inflator==null)
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (provider==null)
            provider = new SoccerProvider(context, new Bundle());

		return convertView;
	}
	
	@Override
	public boolean hasStableIds() {
		// Tells the list that the ids from getGroupId and getChildId keep naming the same items
		// across data changes.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
