/*
 * Shows a team's players in an expandable list where each group holds the rows sharing one
 * "groupvalue", and within it a sub-header row precedes each run sharing one trimmed
 * "groupvalue2". addAll builds the grouped JSON arrays into data and registers every row,
 * sub-header copies included, in listItems under its generated id. getChildView draws a player or
 * sub-header row depending on the item's header flag, while getGroupView shows a group header with
 * all of its parts hidden.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.item.PlayersItem;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayersExpandableAdapter extends SoccerExpandableAdapter {

	
	@Override
	public void addAll(JSONArray jsonArray) {
		if (jsonArray!=null) {
			try {
				String headerValue2 = "";
				String headerValue1 = "";
				JSONArray headerItems2 = null;
				// Each call replaces the groups; rows are expected sorted by groupvalue, since a
				// value that comes back later starts a new group.
				data = new JSONArray();
				
				for (int i = 0; i < jsonArray.length() ; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
		
					//id_temporada para quitar diferencias entre temporadas
					String id = item.getString("id_temporada")+(item.getInt("id")+1000000);

					if (!item.getString("groupvalue").equals(headerValue1)) {
						headerValue1 = item.getString("groupvalue");
						// The previous group is closed before a new one starts, and the sub-header
						// value is reset so the new group gets its own first sub-header.
						if (headerItems2!=null)
							data.put(headerItems2);
						
						headerItems2 = new JSONArray();
						headerValue2 = "";
					}
					
					if (!item.optString("groupvalue2").trim().equals(headerValue2)) {
						headerValue2 = item.optString("groupvalue2").trim();
						
						// The sub-header is a copy taken before the row gets its id, with "0"
						// appended, e.g. "1210003450", so it does not clash with the player row.
						JSONObject item2 = new JSONObject(item.toString());
						item2.put(fieldId, id+"0");
						headerItems2.put(item2);
	
						listItems.put(item2.getString(fieldId), new PlayersItem(item2,true));
					}
					

					item.put(fieldId, id);
					headerItems2.put(item);
					listItems.put(item.getString(fieldId),new PlayersItem(item,false));
				}
				// The last group is closed here because no later row triggers it.
				if (headerItems2!=null)
					data.put(headerItems2);
				
				} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void syncTeamPlayers(ExpandableListView parent,int cup, int team) {
		provider.syncTeamPlayers(this, parent,cup, team);
	}

	@Override
	public void initialize(Context ctx) {
		super.initialize(ctx);
		// Assigned after the superclass setup so this key name is the one in effect.
		fieldId = "stid";
	}


	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		
		PlayersItem jugador = (PlayersItem) getChild(groupPosition, childPosition);

		Boolean curType = null;
		if (view!=null) {
			// The tag holds the header flag of the item last drawn into the view; null means a
			// fresh view.
			curType = (Boolean) view.getTag(R.integer.tagViewType);
		}

		if (!jugador.playerHeader) {
			// Reinflate when there is no view or it last showed a sub-header.
			if (curType==null || curType) {
				view = inflator.inflate(R.layout.players_list_item, null);
			}
			
			TextView jugadorNombre = (TextView) view
					.findViewById(R.id.jugadorNombre);
			jugadorNombre.setText(jugador.get("nombre"));

			// Current players use the theme text colour; others are greyed out.
			if (jugador.get("iscurrentplayer").equals("1") || jugador.get("iscurrentplayer").equals("true") ) {
				jugadorNombre.setTextColor(SoccerUtils.getThemeColor(view.getContext(),R.attr.default_textcolor));
			} else {
				jugadorNombre.setTextColor(Color.LTGRAY);
			}
			
			ImageView flag = (ImageView) view
					.findViewById(R.id.jugadorFlag);
			flag.setImageResource(SoccerUtils.flagId(context, jugador.get("regioncode")));

			TextView jugadorTotalMatches = (TextView) view
					.findViewById(R.id.jugadorTotalMatches);
			jugadorTotalMatches.setText(jugador.get("totalmatches"));
			TextView jugadorGoals  = (TextView) view
					.findViewById(R.id.jugadorGoals);
			jugadorGoals.setText(jugador.get("goals"));
			TextView jugadorAssists = (TextView) view
					.findViewById(R.id.jugadorAssists);
			// From assists on, zero counts show as "-", while matches and goals show their value
			// as is.
			jugadorAssists.setText((jugador.get("assists").equals("0")?"-":jugador.get("assists")));
			
			
			TextView jugadorTackles = (TextView) view
					.findViewById(R.id.jugadorTackles);
			jugadorTackles.setText((jugador.get("tackles").equals("0")?"-":jugador.get("tackles")));
			

			TextView jugadorInterceptions = (TextView) view
					.findViewById(R.id.jugadorInterceptions);
			jugadorInterceptions.setText((jugador.get("interceptions").equals("0")?"-":jugador.get("interceptions")));
			
			TextView jugadorDribbles = (TextView) view
					.findViewById(R.id.jugadorDribbles);
			jugadorDribbles.setText((jugador.get("dribbles").equals("0")?"-":jugador.get("dribbles")));
			
			TextView jugadorMan = (TextView) view
					.findViewById(R.id.jugadorManOfTheMatch);
			jugadorMan.setText((jugador.get("manofthematch").equals("0")?"-":jugador.get("manofthematch")));

			TextView jugadorRating = (TextView) view
					.findViewById(R.id.jugadorRating);
			SoccerUtils.ratingSetCommonTextView(jugadorRating, jugador.get("rating"),true);
			
	
		} else {
			String value = jugador.get("groupvalue2").toLowerCase();
			try {
				Resources res = context.getResources();
				// The lowercased groupvalue2 is looked up as a string resource name; if none
				// exists the exception is ignored and the raw value is shown upper-cased.
				value = res.getString(res.getIdentifier(value, "string", "com.zennoria.pro.soccer"));
			} catch (Exception e) {
			}
			if (curType==null || !curType) {
				view = inflator.inflate(R.layout.players_list_item_header, null);
			}
			TextView jugadorTitular = (TextView) view.findViewById(R.id.headerText);
			jugadorTitular.setText(value.toUpperCase());
			
			// No top separator above the first child.
			view.findViewById(R.id.headerSeparatorTop).setVisibility(
					childPosition == 0 ? View.GONE : View.VISIBLE);
		}
		view.setTag(R.integer.tagViewType, jugador.playerHeader);

		return view;
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View view, ViewGroup parent) {
		// A new view is inflated each time with every visible part hidden, so groups show no
		// header content.
		View v = inflator.inflate(R.layout.common_list_item_header, null);
		v.findViewById(R.id.headerExtra).setVisibility(View.GONE);
		v.findViewById(R.id.headerText).setVisibility(View.GONE);
		v.findViewById(R.id.headerSeparatorBottom).setVisibility(View.GONE);
		v.findViewById(R.id.headerSeparatorTop).setVisibility(View.GONE);
		v.findViewById(R.id.headerContainer).setVisibility(View.GONE);
		
		return v;
	}


}
