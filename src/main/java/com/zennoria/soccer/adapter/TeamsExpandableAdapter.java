/*
 * Feeds an ExpandableListView with season groups, each holding team standings rows, from a JSON
 * object carrying "tipo", "temporadas" and "equipos". addAll stores the seasons and the per-season
 * team arrays into the inherited data field, skipping the work when the JSON text hashes the same
 * as the last load. On the first load it also checks whether each team shield is in the disk
 * cache. Each group's children are team rows, plus one trailing row of colour meanings when the
 * season object has "mb" or "mm". A scroll listener attached by syncTeams or addAll cancels shield
 * downloads when a fling starts and forces one refresh when the fling stops, while
 * notifyDataSetChanged otherwise drops refreshes whose data hash has not changed.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.WDLView;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.ShieldDownload;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamsExpandableAdapter extends SoccerExpandableAdapter {
	
	// seasons types
	private int tipo = 0;

	// information 
	private int teamsHash;
	/**
	 * One JSON object per season group, at the same index as that season's team array in data.
	 */
	private JSONArray temporadas;
	/**
	 * Team ids whose rows get the highlight background; null until addHighlight adds a nonzero id,
	 * and cleared and nulled again by clear.
	 */
	public ArrayList<Integer> highLight;
	
	// classification colors
	private ArrayList<ArrayList<int[]>> colorClasificacion;
	
	// list view
	private ExpandableListView parent = null;

	// view & scrolling
	private int lastHash = 0;
	/**
	 * Created on first use by whichever view builder runs first and reset by clear, so each
	 * builder checks it for null before inflating.
	 */
	private LayoutInflater inflator;
	/**
	 * Last scroll state seen by the listener; getChildView reads it to tell the shield loader
	 * whether the list is flinging.
	 */
	public int scrolling = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * True only while the refresh made at the end of a fling runs, so that refresh bypasses the
	 * unchanged-hash check in notifyDataSetChanged.
	 */
	private boolean afterScroll = false;
	
	/**
	 * True only if every team's shield URL was found in the disk cache during the first load.
	 */
	private boolean allShieldsLoaded = false;
	
	@Override
	public void initialize(Context context){
		super.initialize(context);
		fieldId = "stid";
		highLight = null;
		this.teamsHash = 0;
		this.parent = null; 
	}
	
	@Override
	public void clear() {
		temporadas = null;
		this.teamsHash = 0;
		this.scrolling = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		this.inflator = null;
		if (colorClasificacion != null){
			colorClasificacion.clear();
		}
		if (highLight != null){
			highLight.clear();
		}
		colorClasificacion = null;
		highLight = null;
		super.clear();
	}
	
	private class TeamsScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Do Nothing
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only real transitions are acted on; repeated reports of the same state change
			// nothing.
			if (scrolling != scrollState){
				// Scrolling changed state
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
					// Going to started fling - dont want to see many downloading images
					SoccerUtils.cancelShieldsDownload();
				}
				// Rows bound during the fling asked for shields in fling mode, so they are rebound
				// once the list settles; the finally block resets the flag even if the refresh
				// throws.
				if (scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					try {
						afterScroll = true;
						TeamsExpandableAdapter.this.notifyDataSetChanged();
					} finally {
						afterScroll = false;
					}
				}
				// Stored last because the fling-to-idle test above needs the previous state.
				scrolling = scrollState;
			}
		}
		
	}

	/**
	 * A new listener is attached only when the list changes, so repeated syncs on the same list
	 * keep one listener, and the work is then handed to the inherited provider with this adapter.
	 */
	public void syncTeams(ExpandableListView list, int position){
		if (parent != list){
			parent = list;
			parent.setOnScrollListener(new TeamsScrollListener());
		}
		provider.syncTeams(this, list, position);
	}
	
	/**
	 * Zero ids are ignored; the same id can be added more than once, which only grows the list
	 * because rows just test contains.
	 */
	public void addHighlight(int teamId){
		if (teamId == 0){ return; }
		if (this.highLight == null){
			this.highLight = new ArrayList<Integer>();
		}
		highLight.add(teamId);
	}
	
	public void addAll(ExpandableListView list, JSONObject teams){
		// setting parent
		if (parent != list){
			parent = list;
			parent.setOnScrollListener(new TeamsScrollListener());
		}
 
		
		// exceptional cases
		if (teams == null){ return; }
		
		// The whole JSON text is hashed as a cheap change check; a hash of 0 never counts as a
		// match, so such data is always reloaded.
		int newHash = teams.toString().hashCode();

		if (Application.debug) Log.d("debug","debug: TeamsExAdapter hashes " + newHash + " <> " + teamsHash);
		
		// checking previous data
		if (newHash != 0 && teamsHash == newHash){ // we have the same page loaded already
			// premature exit
			return;
		}
		
		// Stored before parsing, so a later call with the same text returns early even if this
		// parse throws.
		teamsHash = newHash;
		
		// first load
		boolean firstLoad = getGroupCount() == 0;

		// now we can add all teams
		if (Application.debug) Log.d("debug","debug: TeamsExAdapter.addAll() adding all");
		try {
			// Defaults to 0 when "tipo" is absent; getSeasonType returns it.
			tipo = teams.optInt("tipo", 0);
			
			// seasons
			temporadas = teams.getJSONArray("temporadas");

			// teams
			data = teams.getJSONArray("equipos");

			// "equipos" is read as an array of arrays, one per season, whose objects need an "id";
			// a missing id throws and ends the scan.
			if (firstLoad){
				// check whether all shields are already cached on disk
				ShieldDownload dwn = SoccerUtils.getShieldDownload(context);
				allShieldsLoaded = true;
				for (int i = 0; i<data.length();i++){
					JSONArray eq = data.getJSONArray(i);
					for (int e = 0; e < eq.length(); e++){
						JSONObject team = eq.getJSONObject(e);
						int teamId = team.getInt("id");
						String shieldUrl = SoccerUtils.getTeamPictureURL(context, teamId, false);
						// &= does not short-circuit, so the disk cache load is tried for every
						// shield even after one miss.
						allShieldsLoaded &= dwn.loadCacheFromDisk(shieldUrl);
					}
				}

				if (Application.debug) Log.d("debug","debug: TeamsExAdapter.allShieldsLoaded=" + ( allShieldsLoaded ? "yes" : "no" ));
				
			}
			
		} catch (Exception e){
			// Any failure is caught here; fields already assigned before it keep their new values.
			e.printStackTrace();
		}
	}
	
	@Override
	public void notifyDataSetChanged(){
		
		// Null data hashes as 0, which the check below never treats as unchanged.
		int newHash = 0;
		if (this.data == null){
			newHash = 0;
		} else {
			newHash = this.data.toString().hashCode();
		}
		
		// Example: two calls with the same data skip the second, but the call made at the end of a
		// fling passes because afterScroll is set.
		if (newHash != 0 && lastHash == newHash && !afterScroll){ // prevent redundance
			// prevent notification
			if (Application.debug) Log.d("debug","debug: TeamsExAdapter.notifyDataSetChanged() skipped");
			return;
		}
		
		lastHash = newHash;
		
		if (Application.debug) Log.d("debug","debug: TeamsExAdapter.notifyDataSetChanged()");
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Any failure, such as a null season from getGroup, counts as having no colour descriptions.
	 */
	private boolean hasColorDescriptions(int groupPosition){
		try {
			JSONObject group = (JSONObject) this.getGroup(groupPosition);
			return group.has("mb") || group.has("mm");
		} catch (Exception e){
			
		}
		return false;
	}

	/**
	 * Size of the season's team array; null data, a bad index or a non-array entry gives 0.
	 */
	public int getTeamCount(int groupPosition) {

		try {
			
			if (data == null){ return 0; }
			
			return data.getJSONArray(groupPosition).length();
			
		} catch (Exception e){
		
		}
		
		return 0;
	}

	public int getSeasonType() {
		return this.tipo;
	}
	
	/**
	 * Example: a season with 20 teams and an "mb" list has 21 children, and child 20 is the
	 * meanings row.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// add one for the seasons indicator info
		return this.getTeamCount(groupPosition) + (hasColorDescriptions(groupPosition) ? 1 : 0);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	private final static int TYPE_TEAM = 0;
	private final static int TYPE_EXTRA = 1;
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// The extra row sits at the index just past the last team, e.g. child 20 in a 20-team
		// season.
		return childPosition == getTeamCount(groupPosition) ? TYPE_EXTRA : TYPE_TEAM;
	}
	
	@Override
	public int getChildTypeCount() {
		// Two view types, matching TYPE_TEAM and TYPE_EXTRA, so recycled views are offered per
		// type.
		return 2;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			
			// For the meanings row the index is past the array end, so the lookup throws and null
			// is returned.
			return data.getJSONArray(groupPosition).getJSONObject(childPosition);
			
		} catch (Exception e){
		
		}
		
		return null;
	}

	@Override
	public Object getGroup(int groupPosition) {
		try {
			
			return temporadas.getJSONObject(groupPosition);
			
		} catch (Exception e){
		
		}
		
		return null;
	}

	/**
	 * Adds one row per meaning, coloured by its index and by whether it belongs to the best ("mb")
	 * or other ("mm") list; the caller must have created inflator first.
	 */
	private void putMeanings(ViewGroup list, JSONArray meanings, boolean best){
		
		if (meanings == null){ return; }
		
		for (int m = 0; m < meanings.length(); m++){
			View r = inflator.inflate(R.layout.season_color_meaning, null);
			r.findViewById(R.id.colorColor).setBackgroundColor(SoccerUtils.classificationMeaningBox(m, best));
			((TextView) r.findViewById(R.id.colorMeaning)).setText(meanings.optString(m));
			list.addView(r);
		}
		
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		View result = null;
		
		int type = getChildType(groupPosition, childPosition);
		
		switch (type){
		
		case TYPE_EXTRA : // extra type
			if (inflator == null){
				inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// The meanings row is always inflated fresh and never reused, so meaning rows cannot
			// pile up in a recycled view.
			result = inflator.inflate(R.layout.season_teams_meaning, null);
			try {
				JSONObject group = (JSONObject) getGroup(groupPosition);
				
				if (group.has("mb")){
					putMeanings((ViewGroup)result, group.getJSONArray("mb"), true);
				}
				if (group.has("mm")){
					putMeanings((ViewGroup)result, group.getJSONArray("mm"), false);
				}
			} catch (Exception e){
				// none
			}
			break;
		
		default: { //case TYPE_TEAM
			
			ImageView shieldView = null;
			TextView teamGamesView = null;
			String startTag = "";
			
			if (convertView != null){
				// Every view this method returns is tagged with its type at the end, so a recycled
				// view carries the tag; a view of the other type is dropped.
				if (convertView.getTag(R.integer.tagViewType).equals("" + type)){ // same type
					startTag = (String)convertView.getTag(R.integer.tagMatchId);
					result = convertView;
					shieldView = (ImageView) result.findViewById(R.id.equipoEscudo);
					teamGamesView = (TextView) result.findViewById(R.id.equipoPartidos);
				} else {
					result = null;
				}
			}
	

			JSONObject team = (JSONObject) getChild(groupPosition, childPosition);
			int teamId = team.optInt("id");
			String wdl = team.optString("wdl");
			String matches = team.optString("partidos");
			String activos = team.optString("msg","0");
			String live = team.optString("live","0");
			
			Boolean currentHasGames = !(team.optString("partidos").equals("-1"));
			// A recycled row whose tag matches this team's id, form, chat count and live flag
			// already shows this team, so only the shield is reloaded, and only if the image view
			// is not marked as processed for this team id.
			if ((result != null) && startTag.equals(teamId + wdl + activos + live)){
				// same team !!!!!
				
				Object old_id = shieldView.getTag(R.integer.tagImageViewProcessed);
				if ( (old_id == null || !old_id.equals(""+teamId))){
					SoccerUtils.setImageViewTeamPicture(shieldView, null, teamId, 1, scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
				}
				break;
			}
			
			// first time inflater creation
			if (result == null || (teamGamesView != null) != currentHasGames){
				
				if (inflator == null){
					inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				
				result = inflator.inflate((currentHasGames) ? R.layout.teams_list_item : R.layout.teams_void_list_item, null);

				teamGamesView = (TextView) result.findViewById(R.id.equipoPartidos);
				
			}
			
			// highlighted teams get a different background
			if (highLight != null && highLight.contains(teamId)){
				result.setBackgroundResource(SoccerUtils.getThemeResource(result.getContext(), R.attr.listItemHLDrawable));
			} else {
				result.setBackgroundResource(SoccerUtils.getThemeResource(result.getContext(), R.attr.listItemDrawable));
			}

			TextView tv = (TextView) result.findViewById(R.id.equipoNombre);
			tv.setText(team.optString("nombre"));
			
			// only for layouts with games
			if (teamGamesView != null){
				teamGamesView.setText(matches);
				
				((TextView)result.findViewById(R.id.equipoPuntos)).setText(team.optString("puntos"));
								
				((TextView)result.findViewById(R.id.equipoGanados)).setText(team.optString("win"));
				((TextView)result.findViewById(R.id.equipoEmpatados)).setText(team.optString("draw"));
				((TextView)result.findViewById(R.id.equipoPerdidos)).setText(team.optString("lost"));
	
				((TextView)result.findViewById(R.id.equipoGFavor)).setText(team.optString("gfavor"));
				((TextView)result.findViewById(R.id.equipoGContra)).setText(team.optString("gcontra"));
				
				result.findViewById(R.id.equipoJugando).setVisibility(live.equals("0") ? TextView.GONE : TextView.VISIBLE);
				
				if (wdl.equals("")){
					result.findViewById(R.id.equipoWdlContainer).setVisibility(WDLView.GONE);
				} else {
					result.findViewById(R.id.equipoWdlContainer).setVisibility(WDLView.VISIBLE);
					((WDLView) result.findViewById(R.id.equipoWdl)).setWDL(wdl);
				}
				
				TextView pos = (TextView) result.findViewById(R.id.equipoPosicion);
				// A nonnegative "ib" picks the best-side colour indexed by "ib", otherwise "im" is
				// used; optInt yields 0 for a missing "ib", which counts as best with index 0.
				boolean best = team.optInt("ib") >= 0;
				pos.setBackgroundColor(SoccerUtils.classificationBox(best, team.optInt(best?"ib":"im")));
				// The shown position comes from the row's order in the array, e.g. child 0 shows
				// "1".
				pos.setText(""+(childPosition+1));
			} else {
				((WDLView) result.findViewById(R.id.equipoWdl)).setWDL(wdl);
			}
	
			shieldView = (ImageView) result.findViewById(R.id.equipoEscudo);
			
			SoccerUtils.setImageViewTeamPicture(shieldView, null, teamId, 1, scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
	
			// The chat badge is hidden when chat is disabled or the "msg" count is 0, which is its
			// default.
			if (!Application.isChatEnabled(context) || Integer.valueOf(activos) == 0){
				result.findViewById(R.id.equipoChatActivo).setVisibility(View.GONE);
			} else {
				result.findViewById(R.id.equipoChatActivo).setVisibility(View.VISIBLE);
				((TextView)result.findViewById(R.id.equipoChatNumero)).setText(activos);
			}
			// INVISIBLE rather than GONE keeps the separator's space on the last row.
			result.findViewById(R.id.imSeparador).setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
			result.setTag(R.integer.tagMatchId, teamId+wdl+activos);

			}
			break;
			
		}
		// Tagging both row types lets the reuse check above read the type of any recycled view.
		result.setTag(R.integer.tagViewType, ""+type);
		return result;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
		
		TextView tv = null;
		
		// first time inflater creation
		if (convertView == null){

			if (inflator == null){
				inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			// Hiding the extra and season info parts and indenting the text by 30dp is done only
			// at inflation; recycled headers keep that setup.
			convertView = inflator.inflate(R.layout.common_list_item_header, null);

			convertView.findViewById(R.id.headerExtra).setVisibility(TextView.GONE);
			convertView.findViewById(R.id.headerSeasonInfo).setVisibility(TextView.GONE);
			
			tv = (TextView) convertView.findViewById(R.id.headerText);
		
			tv.setPadding(SoccerUtils.pixelsFromDp(context.getResources(), 30),0,0,0);
			
		} else {

			tv = (TextView) convertView.findViewById(R.id.headerText);
			
		}
		
		// With a single season the whole header is hidden so the teams read as one flat list.
		if (getGroupCount() > 1){
			// more than one season
			try {
				JSONObject season = ((JSONObject)getGroup(groupPosition));
				tv.setText(season.getString("nombre").toUpperCase());
			} catch (Exception e){
				e.printStackTrace();
			}
			tv.setVisibility(View.VISIBLE);

			// No top separator on the first group, and a bottom separator only while the group is
			// expanded.
			convertView.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
			convertView.findViewById(R.id.headerSeparatorBottom).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.headerContainer).setVisibility(View.VISIBLE);
		} else {
			// one season
			tv.setVisibility(View.GONE);
			convertView.findViewById(R.id.headerSeparatorBottom).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerSeparatorTop).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerContainer).setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	//Called when a group is collapsed
	@Override
	public void onGroupCollapsed (int groupPosition){
		// With one season, collapse events are not passed on to the superclass.
		if (getGroupCount() > 1){
			//for more than one season
			super.onGroupCollapsed(groupPosition);	
		}		
	}
}
