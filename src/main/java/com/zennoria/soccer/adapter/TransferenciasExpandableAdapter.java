/*
 * Shows transfers grouped by date in an ExpandableListView, from a JSON array of groups each
 * holding a date "d" and a transfer array "t". setData swaps in new data and reapplies any active
 * filter. filter builds a second array holding only the transfers whose lower-cased team or player
 * names match by word prefix, drops empty groups and expands every group. All accessors read
 * through getData, which returns the filtered array whenever a filter is set. getChildView fills
 * each row with player, team, league, price and flag details and hides the fields that are empty.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferenciasExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Null when no filter is set or nothing matched; in the second case getGroupCount is 0 while
	 * the filter stays active.
	 */
	private JSONArray filtered;
	private JSONArray data;

	private String filter;
	/**
	 * 0 means nothing has been loaded yet, so the first setData is never skipped.
	 */
	private int dataHash = 0;
	
	public void setData(ExpandableListView parent, JSONArray newData){
		int newHash = newData.hashCode();
		// Data hashing the same as last time returns without refreshing.
		if (dataHash != 0 && newHash == dataHash){
			return;
		}
		dataHash = newHash;
		data = newData;
		if (filter == null){
			notifyDataSetChanged();
		} else {
			// The stored filter is cleared before being reapplied because filter returns early
			// when its text equals the current one.
			String copyFilter = filter;
			filter = null;
			filter(parent, copyFilter);
		}
	}
	
	/**
	 * Matches at the start of the text or after a space; e.g. "real madrid" matches "mad" through
	 * " mad", but "ad" does not match.
	 */
	private boolean like(String string, String filter){
		return (string.startsWith(filter) || (string.indexOf(" " + filter) > -1));
	}
	
	public void filter(ExpandableListView parent, String filter){

		// An empty filter drops the filtered array and refreshes only if a filter was active, then
		// expands every group and selects the first; parent must be non-null.
		if (filter == null || filter.equals("")){
			filtered = null;
			if (this.filter != null){
				this.notifyDataSetChanged();
			}
			this.filter = null;
			for (int i = 0; i < getGroupCount(); i++) {
				parent.expandGroup(i);
			}
			parent.setSelectedGroup(0);


			return;
		}
		
		// The same text again recomputes nothing.
		if (filter.equals(this.filter)){ return; }
		
		this.filter = filter;
		try {

			JSONArray fchilds = new JSONArray();
			filtered = null;
			for (int g = 0; g < data.length(); g++){
				JSONArray childs = data.getJSONObject(g).getJSONArray("t");
				for (int c = 0; c < childs.length(); c++){
					JSONObject child = childs.getJSONObject(c);
					// A transfer is kept when the outgoing team, incoming team or player name
					// matches.
					if ( like(child.optString("tn1").toLowerCase(), this.filter)
					||	like(child.optString("tn2").toLowerCase(), this.filter)
					||	like(child.optString("pn").toLowerCase(), this.filter)){
						fchilds.put(child);
					}
				}
				// Only groups with at least one match are kept, carrying over their date, and each
				// kept group gets a fresh child array.
				if (fchilds.length() > 0){
					JSONObject fgroup = new JSONObject();
					fgroup.put("d", data.getJSONObject(g).getString("d"));
					fgroup.put("t", fchilds);
					if (filtered == null){
						filtered = new JSONArray();
					}
					filtered.put(fgroup);
					fchilds = new JSONArray();
				}
			}
			
		} catch (Exception e){
			// On failure the groups built so far stay in filtered.
			e.printStackTrace();
		}
		
		this.notifyDataSetChanged();
		for (int i = 0; i < getGroupCount(); i++) {
			parent.expandGroup(i);
		}
		parent.setSelectedGroup(0);
	}	
	
	private JSONArray getData(){
		// Any non-null filter selects filtered, even when it is null.
		return filter==null ? data : filtered;
	}

	public boolean isChildSelectable(int groupPosition,	int childPosition) {
		JSONObject entry = (JSONObject) getChild(groupPosition, childPosition);
		// Only entries with a positive "xid" can be selected; a missing entry is not selectable.
		return (entry != null) && (entry.optInt("xid") > 0);
	}

	public Object getChild(int groupPosition, int childPosition) {
		try {
			return getData().getJSONObject(groupPosition).getJSONArray("t").getJSONObject(childPosition);
		} catch (Exception e){
			return null;
		}
	}

	private void setFlagImage(Context context, ImageView flag, String ic){
		int flag_id = SoccerUtils.flagId(context, ic);
		flag.setImageResource(flag_id);
		// The flag is hidden when flagId returns 0 or less.
		flag.setVisibility((flag_id > 0) ? View.VISIBLE : View.GONE);
	}
	
	private void setTeamName(View tv, String str){
		
		if (str.equals("")){
			tv.setVisibility(View.GONE);
		} else {
		
			tv.setVisibility(View.VISIBLE);
			
			int value = 0;
			
			// These two names are special tokens shown through localized strings instead of as raw
			// text.
			if (str.equals("noteam")){
				value = R.string.noteam;
			} else if (str.equals("suspended")){
				value = R.string.suspended;
			}
			
			if ( value != 0 ){
				((TextView) tv).setText( value );
			} else {
				((TextView) tv).setText( str );
			}
	
		}
		
	}

	private void setSeasonName(View tv, String str){
		
		if (str.equals("")){
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			((TextView) tv).setText( str );	
		}
		
	}

	private void setPrice(View tv, String str){
		int value = 0;
		if (!str.equals("")){
			// The key keeps only lower-case letters and underscores, e.g. "End of loan" becomes
			// "endofloan", while "free" must match the raw text exactly.
			String key = str.toLowerCase().replaceAll("[^a-z_]","");
			if (str.equals("free")){
				value = R.string.free;
			} else if (key.equals("unknown")){
				value = R.string.unknown;
			} else if (key.equals("loan")){
				value = R.string.loan;
			} else if (key.equals("endofloan")){
				value = R.string.endloan;
			}
		}
		// Empty, "-" and unknown prices are hidden rather than shown.
		if (str.equals("")||str.equals("-")||value == R.string.unknown){
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			if ( value != 0 ){
				((TextView) tv).setText( value );
			} else {
				((TextView) tv).setText( str );
			}
		}
		
	}
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		Context context = parent.getContext();

		// A single layout is used, so any convertView can be reused as it is.
		View result = convertView != null ? convertView : ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.transferencia_list_item, null);

		JSONObject entry = (JSONObject) getChild(groupPosition, childPosition);
				
		((TextView) result.findViewById(R.id.transJugador)).setText(entry.optString("pn"));
		((TextView) result.findViewById(R.id.transJugadorPosicion)).setText(entry.optString("pos"));
		((TextView) result.findViewById(R.id.transJugadorEdad)).setText(entry.optString("age"));
		((TextView) result.findViewById(R.id.transJugadorMV)).setText(entry.optString("mv"));
		
		setTeamName(result.findViewById(R.id.transEquipo1), entry.optString("tn1"));
		setTeamName(result.findViewById(R.id.transEquipo2), entry.optString("tn2"));

		SoccerUtils.setImageViewTrasnferTeamPicture((ImageView) result.findViewById(R.id.transEscudo1), entry.optInt("t1"), false);
		SoccerUtils.setImageViewTrasnferTeamPicture((ImageView) result.findViewById(R.id.transEscudo2), entry.optInt("t2"), false);

		String ic2 = entry.optString("ic2");
		((ImageView) result.findViewById(R.id.transTypeIndicator)).setImageResource(SoccerUtils.getThemeResource(context, ic2.equals("") ? R.attr.transferenciaOff : R.attr.transferenciaOn));		
		TextView priceView = (TextView)result.findViewById(R.id.transPrecio);
		// An empty "ic2" hides the price and shows the off transfer icon.
		if (ic2.equals("")){
			priceView.setVisibility(View.GONE);
		} else {
			
			String price = entry.optString("pr"); 
			
			setPrice(priceView, price);
			
			boolean destacado = false;
			// Example: "1.000.000 EUR" has 13 characters and is highlighted, while "500.000 EUR"
			// has 11 and is not.
			if (price.endsWith(" EUR")){
				if (price.length() >= 13){
					// we assume a million or more
					destacado = true;
				}
			}
			priceView.setTextColor(SoccerUtils.getThemeColor(context, destacado ? R.attr.trans_highlight : R.attr.trans_on));
			priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		
		setSeasonName(result.findViewById(R.id.transNombreLiga1), entry.optString("sn1").trim());
		setSeasonName(result.findViewById(R.id.transNombreLiga2), entry.optString("sn2").trim());
		setFlagImage(context, (ImageView)result.findViewById(R.id.transPaisLiga1), entry.optString("ic1"));
		setFlagImage(context, (ImageView)result.findViewById(R.id.transPaisLiga2), entry.optString("ic2"));
		
		// Codes are split on "|"; the first fills transJugadorPais1 and every later one fills
		// transJugadorPais2, so the last code wins there.
		String[] ics = entry.optString("ics").split("\\|");
		for (int i = 0; i < ics.length; i++){
			setFlagImage(context, (ImageView)result.findViewById(i == 0 ? R.id.transJugadorPais1 : R.id.transJugadorPais2), ics[i]);
		}
		
		// With a single code the second flag view is hidden.
		if (ics.length < 1){
			result.findViewById(R.id.transJugadorPais1).setVisibility(View.GONE);
			result.findViewById(R.id.transJugadorPais2).setVisibility(View.GONE);
		} else if (ics.length < 2){
			result.findViewById(R.id.transJugadorPais2).setVisibility(View.GONE);
		}
		
		result.findViewById(R.id.itemSeparator).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
		
		return result;
		
	}

	public int getChildrenCount(int groupPosition) {
		try {
			
			return getData().getJSONObject(groupPosition).getJSONArray("t").length();
			
		} catch (Exception e){
		
		}
		
		return 0;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public Object getGroup(int groupPosition) {
		try {
			
			return getData().getJSONObject(groupPosition);
			
		} catch (Exception e){
		
		}
		
		return null;
	}

	public int getGroupCount() {
		return getData() == null ? 0 : getData().length();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		View result = convertView != null ? convertView : ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_list_item_header, null);

		JSONObject group = (JSONObject) getGroup(groupPosition);
		
		TextView tv = (TextView) result.findViewById(R.id.headerText);
		
		SoccerDateUtil sdu = new SoccerDateUtil(parent.getContext());
		tv.setText(sdu.dateLong(group.optString("d")).toUpperCase());
		tv.setPadding(SoccerUtils.pixelsFromDp(parent.getContext().getResources(), 30),0,0,0);

		// The first group has no top separator.
		result.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition == 0 ? TextView.GONE : TextView.VISIBLE);

		return result;
	}

	public boolean hasStableIds() {
		return true;
	}
	
}
