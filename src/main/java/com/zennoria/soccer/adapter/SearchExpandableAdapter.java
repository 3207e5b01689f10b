/*
 * Fetches search results for a text and shows them in an ExpandableListView. syncSearch stores the
 * target view, encodes the text into a query and asks SoccerProvider for it, and onJSONRetrieved
 * parses the reply into data and refreshes. The reply is an array of groups, each an array of
 * result objects whose tipo field selects player or team rendering. The overridden
 * notifyDataSetChanged updates a match counter in the hosting Activity and expands every group, so
 * it relies on parent having been set by syncSearch. click opens the player or team behind a
 * tapped child.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchExpandableAdapter extends BaseExpandableListAdapter implements JSONAsyncActivity {

	/**
	 * Request id passed to syncJSON; onJSONRetrieved does not check it.
	 */
	private static int JSON_SEARCH = 1;
	
	/*
	 * Set-up, construccion
	 */
	JSONArray data;
	/**
	 * View handed to syncSearch; notifyDataSetChanged reads its context as an Activity and casts
	 * the view itself to ExpandableListView.
	 */
	ViewGroup parent;

	/*
	 * Sincronizador de datos
	 */
	public void setData(String jsString) {
		try {
			// On a parse error data keeps its earlier value, so the previous results stay on
			// screen.
			data = new JSONArray(jsString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void syncSearch(ViewGroup parent, String search) {
		this.parent = parent;
		SoccerProvider provider = new SoccerProvider(parent.getContext(), new Bundle());
		try {
			// The search text is URL-encoded as UTF-8, and any failure while building or sending
			// the request is only logged.
			String query = "s=srch&t=" + URLEncoder.encode(search, "UTF-8");
			provider.syncJSON(this, JSON_SEARCH, query);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void onJSONRetrieved(int arg0, String JSONString) {
		setData(JSONString);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		try {
			// The counter shows the total number of children across all groups, on a lose box for
			// zero and a win box otherwise; if the view is missing or the context is not an
			// Activity, the error is only logged.
			TextView coincidencias = (TextView)((Activity)parent.getContext()).findViewById(R.id.busquedaCoincidencias);
			int total = getCount();
			coincidencias.setBackgroundResource(total == 0?R.drawable.box_lose:R.drawable.box_win);
			coincidencias.setText(""+total);
			coincidencias.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every group is expanded after each refresh, so results never appear collapsed.
		for(int i = 0; i < getGroupCount(); i++)
			((ExpandableListView)parent).expandGroup(i);
	}

	@Override
	public void onJSONFailed(int arg0, String JSONString) {
	}
	
	private int getCount(){
		int total = 0;		
		// Groups holding 3 players and 2 teams give a total of 5.
		for(int i = 0; i < getGroupCount(); i++) {
			total += getChildrenCount(i);
		}
		return total;
	}
	
	/*
	 * Expandable ListAdapter
	 */
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			// Positions out of range yield null instead of throwing.
			return data.getJSONArray(groupPosition).getJSONObject(childPosition);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The group position goes in the high part of the id: group 2, child 5 gives 2000000005.
		return groupPosition * 1000000000 + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		try {
			JSONObject item = (JSONObject)getChild(groupPosition, childPosition);
			String tipo = item.getString("tipo");
			
			// A row is reused only if its tag matches the item's tipo, because player and team
			// rows use different layouts; a newly inflated row stores its tipo as the tag.
			if(convertView == null || !convertView.getTag().equals(tipo)) {
				LayoutInflater inflator = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflator.inflate(tipo.equals("player")?R.layout.search_player_list_item:R.layout.search_team_list_item,null);
				convertView.setTag(tipo);
			}
			
			((TextView)convertView.findViewById(R.id.resultadoNombre)).setText(item.getString("nombre"));
			
			if(tipo.equals("player")) {
				((ImageView)convertView.findViewById(R.id.resultadoBanderaNombre)).setImageResource(SoccerUtils.flagId(parent.getContext(), item.getString("pais")));
				TextView edadText = ((TextView)convertView.findViewById(R.id.resultadoEdad));
				// Age is hidden when the field reads "null" or "0".
				if(!item.getString("edad").equals("null") && !item.getString("edad").equals("0")) {
					edadText.setVisibility(View.VISIBLE);
					edadText.setText(item.getString("edad"));
				}
				else
					edadText.setVisibility(View.GONE);
				TextView equipoText = (TextView)convertView.findViewById(R.id.resultadoEquipo);
				// The team name and its flag are shown unless nombre_equipo equals the text
				// "null".
				if (item.get("nombre_equipo").equals("null"))
					equipoText.setVisibility(View.GONE);
				else{
					equipoText.setVisibility(View.VISIBLE);
					equipoText.setText(item.getString("nombre_equipo"));
					((ImageView)convertView.findViewById(R.id.resultadoBanderaEquipo)).setImageResource(SoccerUtils.flagId(parent.getContext(), item.getString("pais_equipo")));
				}
				SoccerUtils.setImageViewPlayerPicture(((ImageView)convertView.findViewById(R.id.resultadoFoto)), item.getInt("id"));
			} else {
				ImageView teamImage = ((ImageView)convertView.findViewById(R.id.resultadoEscudo));
				SoccerUtils.setImageViewBigTeamPicture(teamImage, null, item.getInt("id"), 1);
			}
			
			// The separator is hidden under the last child of each group.
			convertView.findViewById(R.id.imSeparador).setVisibility(isLastChild?View.GONE:View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try {
			return data.getJSONArray(groupPosition).length();
		} catch (JSONException e) {
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		try {
			return data.getJSONArray(groupPosition);
		} catch (JSONException e) {
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		return data==null?0:data.length();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		if(convertView == null) {
			LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.common_list_item_header, null);
			convertView.findViewById(R.id.headerExtra).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerSeasonInfo).setVisibility(View.GONE);
		}
		
		try {
			// The header title comes from the first child's tipo. If a group is empty, the error
			// is logged and the header keeps whatever text it had before.
			JSONObject item = (JSONObject)getChild(groupPosition, 0);
			TextView text = (TextView)convertView.findViewById(R.id.headerText);
			text.setPadding(SoccerUtils.pixelsFromDp(context.getResources(), 30), 0, 0, 0);	
			
			if (item.getString("tipo").equals("player"))
				text.setText(R.string.title_players);
			else 
				text.setText(R.string.title_teams);
			text.setText(text.getText().toString().toUpperCase());
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		// The top separator is hidden on the first group, and the bottom one is shown only while
		// the group is expanded.
		convertView.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition==0?View.GONE:View.VISIBLE);
		convertView.findViewById(R.id.headerSeparatorBottom).setVisibility(isExpanded?View.VISIBLE:View.GONE);
	
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void click(SoccerFragmentActivity parent, int groupPosition, int childPosition) {
		try {
			JSONObject item = (JSONObject)getChild(groupPosition, childPosition);
			// Any tipo other than player opens a team; in both cases the id is passed as a string.
			if (item.getString("tipo").equals("player")) {
				parent.launchPlayer(item.getString("id"));
			} else {
				parent.launchTeam(item.getString("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
