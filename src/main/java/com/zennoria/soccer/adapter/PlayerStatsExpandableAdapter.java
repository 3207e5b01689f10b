/*
 * Shows a player's statistics grouped by competition in an expandable list. Each group is one JSON
 * object from data; its child 0 is a team row built from the object's own fields, and child i from
 * 1 on pairs values[i-1] with the i-th name in the pipe-separated "keys" string. Stat rows show a
 * total and, when at least two games were played, a per-game average coloured by the "h" and "hl"
 * index lists. setData stores the list view and the array, and notifyDataSetChanged then expands
 * every group unless the array's hash is unchanged.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.SCTextView;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerStatsExpandableAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflator;
	private JSONArray data;
	/**
	 * Theme attribute ids, not colours; getChildView resolves them through
	 * SoccerUtils.getThemeColor.
	 */
	private final int COLOR_HIGHLIGHT = R.attr.stat_highlight_more;
	private int COLOR_VISIBLE = R.attr.stat_highlight;
	/**
	 * List view whose groups are expanded after each refresh; set by setData.
	 */
	private ExpandableListView parent;
	/**
	 * hashCode of the data last refreshed; -1 means no refresh has happened yet.
	 */
	private int lastHash = -1;

	public void setData(ExpandableListView parent, JSONArray data) {
		this.parent = parent;
		this.data = data;
		this.notifyDataSetChanged();
	}

	/**
	 * Drops the data without notifying, so the list only changes on the next refresh.
	 */
	public void clear() {
		data = null;
	}

	public Object getChild(int groupPosition, int childPosition) {
		try {
			// Child 0 is the team row, so child i reads values[i-1]; child 0 or any failed lookup
			// gives null.
			JSONArray grupo = data.getJSONObject(groupPosition).getJSONArray("values");
			return grupo.getDouble(childPosition-1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The index lists are wrapped in pipes before matching, so index 4 matches "0|4" because
	 * "|0|4|" contains "|4|", but does not match "14". An index found in "h" wins over "hl"; one
	 * in neither gives 0.
	 */
	private int highlightColor(JSONObject statItem, Integer index) {
		String indexes = "|"+statItem.optString("h")+"|";
		if (indexes.contains("|"+index+"|"))
			return COLOR_VISIBLE;

		indexes = "|"+statItem.optString("hl")+"|";
		if (indexes.contains("|"+index+"|"))
			return COLOR_HIGHLIGHT;
		
		return 0;
	}
	
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Only the team row is selectable.
		return childPosition == 0;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (inflator == null)
			inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Integer type = getChildType(groupPosition, childPosition);
		View v = convertView;

		// Reinflate when there is no view or its stored type tag differs from this child's type.
		if (v == null || (!("" + (v==null?"":v.getTag(R.integer.tagViewType))).equals(""+type))) {
			v = inflator.inflate(type==0?R.layout.player_stats_team_list_item:R.layout.player_stats_list_item,
					null);
		}
		
		try {
			JSONObject row = (JSONObject) getGroup(groupPosition);
			if (type==1) {
				Double valor = (Double) getChild(groupPosition, childPosition);
				Integer juegos = row.getInt("gp");
			
				String[] statKeys = ((JSONObject)getGroup(groupPosition)).getString("keys").split("\\|");
				String statKey = statKeys[childPosition-1];
				String statKeyText = SoccerUtils.rankingTitle(parent.getContext().getResources(), statKey);
				
				((TextView)v.findViewById(R.id.psKey)).setText(statKeyText);
				((TextView)v.findViewById(R.id.psValue)).setText(""+valor.intValue());
			
				View psMedia = v.findViewById(R.id.psAverage);

				String promedio = "";
				if (statKey.equals("Games") || statKey.equals("SubOn") || statKey.equals("SubOff")) {
					psMedia.setVisibility(View.GONE);
				} else {
					// Averages get one decimal except Minutes and TotalPasses, which are whole
					// numbers.
					int decimals = !(statKey.equals("Minutes") || statKey.equals("TotalPasses")) ? 1 : 0;

					Integer high = highlightColor(row, childPosition-1);
					// With fewer than two games the total itself is shown; e.g. value 7 over 4
					// games gives 1.75, passed to SoccerUtils.format with one decimal.
					if (juegos<2) {
						promedio = ""+valor.intValue();
					} else {
						promedio = SoccerUtils.format(valor/juegos, decimals);
					}
			
					psMedia.setVisibility(View.VISIBLE);

					((TextView)v.findViewById(R.id.psAverage)).setText(promedio);
					// No highlight uses the default tertiary colour; only the stronger highlight
					// is bold.
					Context ctx = parent.getContext();

					((TextView)psMedia).setTextColor(SoccerUtils.getThemeColor(ctx, high==0?R.attr.default_tertiary:high));
					((SCTextView)psMedia).setTypefaceStyle(high==COLOR_HIGHLIGHT?Typeface.BOLD:Typeface.NORMAL);
				}
				
				v.findViewById(R.id.psSeparator).setVisibility(isLastChild?View.GONE:View.VISIBLE);
			} else {
				ImageView pstEscudo = (ImageView) v.findViewById(R.id.pstEscudo);
				SoccerUtils.setImageViewTeamPicture(pstEscudo, null, row.optInt("ti"), 1, false);
				
				TextView pstNombre = (TextView) v.findViewById(R.id.pstNombre);
				pstNombre.setText((row.optString("tn")));
				
				TextView pstRating = (TextView) v.findViewById(R.id.pstRating);
				String rating = row.optString("rt");
				
				// The rating is hidden when empty or "0", though a "0" rating is still written
				// into the hidden view.
				pstRating.setVisibility((rating.equals("") || rating.equals("0")?View.GONE:View.VISIBLE));
				if (!rating.equals(""))
					SoccerUtils.ratingSetCommonTextView(pstRating, rating, true);
				
				v.findViewById(R.id.pstSeparador).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		v.setTag(R.integer.tagViewType, ""+type);
		return v;
	}

	public int getChildrenCount(int groupPosition) {
		try {
			JSONArray grupo = data.getJSONObject(groupPosition).getJSONArray("values");
			// One extra child for the team row on top of the values; missing data or values gives
			// 0 children.
			return grupo.length() + 1;
		} catch (Exception e) {
			return 0;
		}
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public Object getGroup(int groupPosition) {
		try {
			return data.getJSONObject(groupPosition);
		} catch (Exception e) {
			return null;
		}
	}

	public int getGroupCount() {
		try {
			return data.length();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		if (inflator == null)
			inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// All groups share one layout, so any recycled view is reused as it is.
		if (view == null) {
			view = inflator.inflate(R.layout.common_list_item_header, null);
		}

		JSONObject team = (JSONObject) getGroup(groupPosition);
		try {
			view.findViewById(R.id.headerExtra).setVisibility(View.GONE);
		
			ImageView flag = (ImageView) view.findViewById(R.id.headerIcon);
			flag.setImageResource(SoccerUtils.flagId(parent.getContext(), team.getString("cf")));

			view.findViewById(R.id.headerIcon).setVisibility(View.VISIBLE);
			
			
			TextView headerText = (TextView) view.findViewById(R.id.headerText);
			headerText.setText(team.getString("cn").toUpperCase());
		
			View seasonInfo = view.findViewById(R.id.headerSeasonInfo);
			seasonInfo.setVisibility(View.VISIBLE);
			// The competition id is kept as the tag of the season info view.
			seasonInfo.setTag(team.getInt("ci"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (view != null) {
			// No top separator on the first group; the bottom separator shows only while the group
			// is expanded.
			view.findViewById(R.id.headerSeparatorTop).setVisibility(
					groupPosition == 0 ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.headerSeparatorBottom).setVisibility(
					isExpanded ? View.VISIBLE : View.GONE);
		}

		return view;
	}

	/**
	 * Ids are the positions, declared stable.
	 */
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return (childPosition==0?0:1);
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public void notifyDataSetChanged() {
		// A null data set hashes to 0.
		int dataHash = (data==null?0:data.hashCode());

		if (lastHash!=-1) {
			if (lastHash==dataHash)
				return;
		}
		
		lastHash = dataHash;
		super.notifyDataSetChanged();
		if (parent!=null) {
			// A real refresh expands every group, so groups open again whenever the data changes.
			for (int i = 0; i < getGroupCount(); i++)
				parent.expandGroup(i);
		}
	}

}
