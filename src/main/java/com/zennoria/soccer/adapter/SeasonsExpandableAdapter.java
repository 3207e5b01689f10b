/*
 * Builds the seasons list from the provider's flat JSON array, grouping consecutive entries that
 * share groupvalue and wrapping each entry in a SeasonsItem whose favorite and visible flags are
 * read from the database. initialize must run first, since it sets the iso code that syncSeasons
 * passes to the provider, and the result later arrives in addAll. Each child row shows two check
 * images whose tags record their state and position. switchCheck(ImageView) reads those tags,
 * saves the flipped state through SoccerDBUtil and refreshes the list.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.MenuFragment;
import com.zennoria.soccer.R;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.item.SeasonsItem;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeasonsExpandableAdapter extends SoccerExpandableAdapter {

	/*
	 * Set-up, construccion
	 */
	private String isocod;
	
	@Override
	public void initialize(Context context) {
		super.initialize(context);
		this.isocod = SoccerUtils.getIsoCod(context);
	}

	public void syncSeasons(ExpandableListView view) {
		provider.syncSeasons(this, view, isocod);
	}

	/*
	 * Provider
	 */
	
	@Override
	public void addAll(JSONArray jsonarray) {
		if(jsonarray != null) {
			try {
				// data is rebuilt on every call, while each season is put into listItems under its
				// id.
				data = new JSONArray();
				JSONArray current = null;
				SoccerDBUtil dbu = SoccerUtils.getDBU(context);
				String favoritos = dbu.getFavouriteSeasons();
				String ocultos = dbu.getHiddenSeasons();
				String lastGroupValue = "";
				
				for (int i=0; i < jsonarray.length(); i++) {
					JSONObject json = jsonarray.getJSONObject(i);
					// A new group starts whenever groupvalue differs from the previous entry's, so
					// only adjacent entries merge: A, A, B, A gives three groups.
					if(!json.getString("groupvalue").equals(lastGroupValue)){
						lastGroupValue = json.getString("groupvalue");
						if(current != null)
							data.put(current);
						current = new JSONArray();
					}
					current.put(json);
					// The id is searched as ",idc,", so 12 does not match 112 or 120, provided the
					// stored list is delimited by commas.
					Boolean favorite = favoritos.indexOf(","+json.getString("idc")+",") >= 0;
					Boolean visible = true;
					// When no hidden list is stored, defvisible decides visibility, and each
					// season whose value is not S is recorded as hidden with index i.
					if(ocultos.equals("")){
						visible = json.getString("defvisible").equals("S");
						if (!visible) {
							dbu.setHiddenSeason(json.getInt("idc"), i, false);
						}
					} else {
						visible = ocultos.indexOf(","+json.getString("idc")+",") < 0;			
					}
					listItems.put(json.getString("id"), new SeasonsItem(json, favorite, visible));
				}
				// The last group is flushed here, because the loop only adds a group when the next
				// one begins.
				if(current != null)
					data.put(current);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/*
	 * Expandable ListAdapter
	 */

	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		SeasonsItem item = (SeasonsItem)getChild(groupPosition, childPosition);
		if(convertView == null)
			convertView = inflator.inflate(R.layout.seasons_list_item, null);
		TextView nombreText = (TextView)convertView.findViewById(R.id.temporadaNombre);
		nombreText.setText(item.get("nombre"));
		nombreText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		nombreText.setTag(item.get("id"));
		((TextView)convertView.findViewById(R.id.temporadaPeriodo)).setText(item.get("periodo"));
		ImageView cbFavorito = (ImageView)convertView.findViewById(R.id.cbFavorito);
		cbFavorito.setImageResource(item.favorite?R.drawable.ic_check_on:R.drawable.ic_check_off);
		// The tags carry the current state and the row's position, so switchCheck(ImageView) can
		// act on the tapped image alone.
		cbFavorito.setTag(R.integer.tagChecked,item.favorite);
		cbFavorito.setTag(R.integer.tagGroupPosition, groupPosition);
		cbFavorito.setTag(R.integer.tagChildPosition, childPosition);
		ImageView cbVisible = (ImageView)convertView.findViewById(R.id.cbVisible);
		// The visible check appears only for seasons whose vivo is s; INVISIBLE keeps the space so
		// the rows stay aligned.
		cbVisible.setVisibility(item.get("vivo").equals("s")?View.VISIBLE:View.INVISIBLE);
		if (item.get("vivo").equals("s")) {
			cbVisible.setImageResource(item.visible?R.drawable.ic_check_on:R.drawable.ic_check_off);
			cbVisible.setTag(R.integer.tagChecked,item.visible);
			cbVisible.setTag(R.integer.tagGroupPosition, groupPosition);
			cbVisible.setTag(R.integer.tagChildPosition, childPosition);
		}
		convertView.findViewById(R.id.imSeparador).setVisibility(isLastChild?View.GONE:View.VISIBLE);
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = inflator.inflate(R.layout.common_list_item_header, null);
			convertView.findViewById(R.id.headerExtra).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerSeasonInfo).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerIcon).setVisibility(View.VISIBLE);
		}
		// The header's flag and title come from the first child of the group.
		SeasonsItem item = (SeasonsItem)getChild(groupPosition, 0);
		((ImageView)convertView.findViewById(R.id.headerIcon)).setImageResource(SoccerUtils.flagId(context, item.get("pais")));
		((TextView)convertView.findViewById(R.id.headerText)).setText(item.get("groupvalue").toUpperCase());
		convertView.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition==0?View.GONE:View.VISIBLE);
		convertView.findViewById(R.id.headerSeparatorBottom).setVisibility(isExpanded?View.VISIBLE:View.GONE);
	
		return convertView;
	}

	public void switchCheck(int checkId, int groupPosition, int childPosition, Boolean bChecked){
		SoccerDBUtil dbu = new SoccerDBUtil(context);
		
		SeasonsItem item = (SeasonsItem)getChild(groupPosition, childPosition);
		
		switch (checkId) {

		case R.id.cbFavorito:
			// The group and child are combined into one position value, e.g. group 2, child 3
			// gives 20003. The menu is then refreshed, which requires context to be an Activity.
			dbu.setFavoriteSeason(Integer.valueOf(item.get("idc")), groupPosition*10000+childPosition, bChecked, item.toString());
			item.favorite = bChecked;
			MenuFragment.findAndRefresh((Activity)context);
			break;

		case R.id.cbVisible:
			dbu.setHiddenSeason(Integer.valueOf(item.get("idc")), groupPosition*10000+childPosition, bChecked);
			item.visible = bChecked;
			break;

		}
	}

	public void switchCheck(ImageView cbView) {
		int groupPosition = (Integer)cbView.getTag(R.integer.tagGroupPosition);
		int childPosition = (Integer)cbView.getTag(R.integer.tagChildPosition);
		// The new state is the negation of the tagged one, and notifyDataSetChanged rebinds the
		// rows so the images and tags show it.
		switchCheck(cbView.getId(), groupPosition, childPosition, !((Boolean)cbView.getTag(R.integer.tagChecked)));
		notifyDataSetChanged();
	}
		
}
