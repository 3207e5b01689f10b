/*
 * Feeds an ExpandableListView with football matches held as a JSON array of groups, each group a
 * JSON array of match objects, and switches between a full set ("all") and a live-only set
 * ("live") taken from server sync payloads. addAll replaces everything, while updAll refreshes
 * only the live part plus the comma-delimited id strings (live, chat, play and lineup ids).
 * getChild uses those strings to swap a row for its live copy, and getChildView uses them to show
 * markers. notifyDataSetChanged picks the active array, saves and restores collapsed groups keyed
 * by each group's "gv" value, and decides on first load which groups to expand. The sync* methods
 * attach a scroll listener and hand off to the provider; idContext chooses what refreshMatches
 * re-runs and how rows and headers are drawn, and a long press toggles an animated bookmark-switch
 * mode on every row.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.SCBarView;
import com.zennoria.SCTextView;
import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.SeasonInfo;
import com.zennoria.soccer.TeamInfo;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.item.MatchesItem;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerNotifications;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesExpandableAdapter extends SoccerExpandableAdapter {
	// Constantes para tipo adaptador de partidos
	public static final int CONTEXT_LIVE     = 1; // Todas las competiciones
	public static final int CONTEXT_TEAM     = 2; // Todas las competiciones de un equipo
	public static final int CONTEXT_SEASON   = 3; // Partidos de una competicion
	public static final int CONTEXT_MATCHES  = 4; // Partidos de un día
	
	private ExpandableListView parent;
	/**
	 * Entries have the form ",id|outer|inner". getChild finds an entry only when a comma precedes
	 * the id, then uses the two numbers as indexes into live. Example: in ",77|0|3,81|1|0", id 81
	 * resolves to live[1][0].
	 */
	private String      lives = "";
	/**
	 * Built from lives by cutting each "|...," run back to a comma and splitting on commas;
	 * matchHasFinished compares these ids against the previous lives string.
	 */
	private String[]    live_ids = new String[0];
	/**
	 * msg_ids with a comma appended; getChildView checks membership with ",id," and reads the
	 * token after the id as the chat count.
	 */
	private String      msg = "";
	/**
	 * Comma appended so the last id still matches the ",id," membership test used in getChildView.
	 */
	private String      play = "";
	/**
	 * Filled only by updAll; an id listed here makes setTiempoColor use the lineup box for
	 * upcoming matches.
	 */
	private String      lu_ids = "";
	/**
	 * Kept so refreshMatches can re-request the same day in CONTEXT_MATCHES.
	 */
	private String      day;
	/**
	 * Compared with id_equipo_1 in getChildView to colour a result from this team's side, and used
	 * by the team sync paths.
	 */
	private int         teamId = 0;
	/**
	 * Selects live instead of all in notifyDataSetChanged; while true, getChild skips the lives
	 * lookup because the rows already come from live.
	 */
	private Boolean     liveOnly = false;
	/**
	 * The default -1 matches no branch in refreshMatches, so a refresh does nothing until
	 * setIdContext is called.
	 */
	private int         idContext = -1; //Tipo de datos en adapter (LIVE / TEAM / SEASON / MATCHES)
	/**
	 * Holds the "gv" keys of groups that were collapsed before a data swap; null means every group
	 * is expanded on restore.
	 */
	private ArrayList<String> collapsedGroups;
	/**
	 * Team ids whose rows get the highlight drawable; null until addHighlight receives a non-zero
	 * id.
	 */
	private ArrayList<Integer> highLight;
	private SoccerDateUtil sdu;
	
	/**
	 * Last scroll state seen by MatchesScrollListener; a fling suppresses group restoring and is
	 * passed to crest loading.
	 */
	public int scrolling = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * When true, every row shows the bookmark bell switch in place of the score, and a tap leaves
	 * this mode instead of opening the match.
	 */
	private boolean mBookmarking = false;
	private JSONArray all;
	private JSONArray live;
	private JSONObject info;
	
	/**
	 * Resets highlights and scroll state on top of the base setup; SoccerDateUtil is needed by
	 * every date label drawn later.
	 */
	@Override
	public void initialize(Context context) {
		super.initialize(context);
		
		highLight = null;
		sdu = new SoccerDateUtil(context);
		scrolling = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	}
	  
	/**
	 * Releases the JSON data, the date helper and the list reference when the adapter is
	 * collected.
	 */
	protected void finalize() throws Throwable {
		clean();
		sdu = null;
		parent = null;
		
		super.finalize();
	}
	
	/**
	 * After this, all, live, info and data are null, so getGroupCount returns 0 until addAll
	 * supplies data and notifyDataSetChanged binds it again.
	 */
	public void clean() {
		all = null;
		live = null;
		info = null;
		data = null;
		
		if (collapsedGroups != null) {
			collapsedGroups.clear(); 
		}
		collapsedGroups = null;
		if (highLight != null) {
			highLight.clear(); 
		}
		highLight = null;
		
		scrolling = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}

	/**
	 * Id 0 is ignored; repeated ids are stored again, which has no visible effect because only
	 * contains() is checked.
	 */
	public void addHighlight(int id) {
		if (id == 0) {
			return;
		}
		if (highLight == null) {
			highLight = new ArrayList<Integer>();
		}
		highLight.add(id);
	}
	
	// Obtener partidos de un equipo
	public void syncTeamMatches(ExpandableListView parent, int season, int id, Boolean forced) {
		// Only records the team and turns off live-only mode; the listener check below is the same
		// one used by the other sync paths.
		liveOnly = false;
		teamId = id;
		
		// A new MatchesScrollListener is attached only when a different list is passed, so
		// repeated syncs on the same list keep the existing one.
		if (this.parent == null || this.parent != parent) {
			this.parent = parent;
			parent.setOnScrollListener(new MatchesScrollListener());
		}
	}
	
	// Obtener todos los partidos de una competición
	public void syncMatches(ExpandableListView parent, int idSeason) {
		if (this.parent == null || this.parent != parent) {
			this.parent = parent;
			parent.setOnScrollListener(new MatchesScrollListener());
		}
		provider.syncMatches(this, parent, idSeason, false);
	}

	public void syncDayMatches(ExpandableListView parent, String day, Boolean cached) {
		this.day = day;
		
		if (this.parent == null || this.parent != parent) {
			this.parent = parent;
			parent.setOnScrollListener(new MatchesScrollListener());
		}
		provider.syncDayMatches(this, parent, day, cached);
	}
	
	// Obtener todos los partidos que hay lives para todas las competiciones
	public void syncCurrentMatches(ExpandableListView parent) {
		if (this.parent == null || this.parent != parent) {
			this.parent = parent;
			parent.setOnScrollListener(new MatchesScrollListener());
		}
		provider.syncCurrentMatches(this, parent, false);
	}
	
	public void syncLiveMatches(ExpandableListView parent, int idSeason, int teamId) {
		this.teamId = teamId;
		
		if (this.parent == null || this.parent != parent) {
			this.parent = parent;
			parent.setOnScrollListener(new MatchesScrollListener());
		}
		provider.syncLiveMatches(this, parent, idSeason, teamId);
	}
	
	/**
	 * Re-runs the load that fits the current context. TEAM and SEASON cast the list's context to
	 * TeamInfo or SeasonInfo, so those contexts need the list hosted in that activity.
	 */
	public void refreshMatches(ExpandableListView parent) {
		switch (idContext) {
		case CONTEXT_MATCHES:
			syncDayMatches(parent, day, false);
			break;
		case CONTEXT_LIVE:
			syncCurrentMatches(parent);
			break;
		case CONTEXT_TEAM:
			((TeamInfo) parent.getContext()).updateTeamInfo(null, 1, true);
			break;
		case CONTEXT_SEASON:
			((SeasonInfo) parent.getContext()).updateSeasonData();
			break;
		}
	}
	
	/**
	 * Besides storing the list, installs a long-press handler that vibrates and toggles bookmark
	 * mode. Returning true consumes the long press.
	 */
	public void setParent(ExpandableListView value) { 
		parent = value;
		
		parent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				SoccerUtils.shortVibration(parent.getContext());
				switchBookmarking();
				return true;
			}
		});
		
		parent.setOnScrollListener(new MatchesScrollListener());
	}

	public void   setIdContext(int idContext) { this.idContext = idContext; }
	public void   setLiveOnly(Boolean liveOnly) { this.liveOnly = liveOnly; }
	/**
	 * Setting firstLoad makes notifyDataSetChanged re-run its expansion pass on the newly selected
	 * array instead of restoring collapsed keys taken from the other one.
	 */
	public void   switchLiveOnly() { liveOnly = !liveOnly; firstLoad = true; notifyDataSetChanged(); }
	public void   switchBookmarking() { mBookmarking = !mBookmarking; notifyDataSetChanged(); }
	
	/**
	 * Outside bookmark mode, opens MatchInfo and passes the match (live copy if one exists) as a
	 * JSON string extra; any failure is only printed.
	 */
	public void itemClick(int groupPosition, int childPosition) {
		if (mBookmarking) {
			switchBookmarking();
		} else {
			try {
				JSONObject partido = (JSONObject) getChild(groupPosition, childPosition);
				Intent intent = new Intent(context, MatchInfo.class);
				intent.putExtra("com.zennoria.pro.soccer.match.info.JSON_DATA", partido.toString());
				context.startActivity(intent);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the row from data. When not in live-only mode and lives lists the row's id, it
	 * returns the live copy at the indexes stored in lives. The gv and gv2 of the original row are
	 * written into that live object, so it keeps the grouping of the list being shown.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		JSONObject child = null;
		
		try {
			if (data != null) {
				child = data.getJSONArray(groupPosition).getJSONObject(childPosition);
			}
			
			if (!liveOnly) {
				int index = -1;
				
				if (lives != null) {
					// The leading comma in the search keeps id 7 from matching inside an entry
					// such as ",17|...".
					index = lives.indexOf(","+child.getString("id")+"|");
				}
				
				if (index >= 0) {
					int end = lives.indexOf(",", index+1);
					
					// Example: lives ",77|0|3,81|1|0" with id 81 finds no later comma, so the
					// entry runs to the end and becomes "81|1|0".
					if (end < 0) {
						// With no later comma, the entry runs to the end of the string, so end
						// equals lives.length().
						end = lives.length();
					}
					String entry = lives.substring(index+1, end);
					String[] fields = entry.split("\\|");
					
					// Grouping values must be read from the original row before child is replaced
					// by the live object.
					String ear = child.optString("gv");
					String ear2 = child.optString("gv2");
					// fields[0] is the id; fields[1] indexes the outer live array and fields[2]
					// the match inside it.
					int idt = Integer.valueOf(fields[1]);
					int idx = Integer.valueOf(fields[2]);

					child = live.getJSONArray(idt).getJSONObject(idx);
					// Sobrescribir el valor ear para evitar que salgan movidas raras de juntar partidos de liga con copa y traerse live, u otro hueco vacío
					child.put("gv", ear);
					// These put calls change the object held inside live, so later reads of that
					// live row also carry these values.
					child.put("gv2", ear2);
				}
			}
		} catch (JSONException e) {
			if (Application.debug) {
				e.printStackTrace();
			}
		}
		return child;
	}
 
	/**
	 * Out-of-range positions or missing data return null because the exception is swallowed.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		JSONArray group = null;
		try {
			if (data != null) {
				group = data.getJSONArray(groupPosition);
			}
		} catch (Exception e) {}
		return group;
	}
	
	/**
	 * Missing data or a bad position gives 0 children.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int childrenCount = 0;
		try {
			if (data != null) {
				childrenCount = data.getJSONArray(groupPosition).length();
			}
		} catch (Exception e) {}
		return childrenCount;
	}
	@Override
	public long getGroupId(int groupPosition) { return groupPosition; }
	@Override
	public int getGroupCount() { return ((data == null) ? 0 : data.length()); }
	@Override
	public long getChildId(int groupPosition, int childPosition) { return childPosition; }

	/**
	 * Returns true when any id in the current live_ids is missing from the previous lives string,
	 * when there is no previous string, or when the check throws. It returns false when live_ids
	 * is null.
	 */
	private Boolean matchHasFinished(String oldLives) {
		if (live_ids != null) {
			try {
				for (int i=0; i < live_ids.length; i++) {
					// Uses the same ",id|" pattern as getChild, so oldLives must keep the lives
					// format.
					if ((oldLives == null) || (oldLives.indexOf("," + live_ids[i] + "|") < 0)) {
						return true;
					}
				}
			} catch (Exception ex) {
				if (Application.debug) {
					ex.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Replaces the whole data set. info, msg_ids, live_ids and the "all" array are required, and a
	 * missing one aborts the rest of the parse. A missing "live" array falls back to an empty one.
	 */
	public void addAll(JSONObject sync) {
		if (sync != null) {
			try {
				info  = sync.getJSONObject("info");
				msg   = info.getString("msg_ids") + ",";
				play  = info.optString("play_ids") + ",";
				all   = sync.getJSONArray("all");
				lives = info.getString("live_ids");
			
				try {
					// Example: ",77|0|3,81|1|0," becomes ",77,81," and splits into "", "77" and
					// "81".
					String slives = lives.replaceAll("\\|[^,]*,", ",");
					live_ids = slives.split(",");
				} catch (Exception exid) {
					live_ids = new String[0];
				}
				try {
					live  = sync.getJSONArray("live");
				} catch (Exception ex) {
					if (Application.debug) {
						Log.d("debug","debug: live es nulo "+ex);
					}
					live = new JSONArray();
				}
				
				// For seasons that are already shown, -1 stops notifyDataSetChanged from jumping
				// back to the server's preferred group.
				if (idContext == CONTEXT_SEASON) {
					if ((getGroupCount() > 0) && (!firstLoad)) {
						info.put("select_group", -1);
					}
				}

				// Binds the new arrays before the payload is cached or visibility is toggled, so
				// the group count used below reflects this payload.
				notifyDataSetChanged();

				// Caching de partidos
				if ((parent != null) && (idContext == CONTEXT_MATCHES && info.optString("day").equals(SoccerDateUtil.dateString(0)))) {
					// Only a day-context payload whose day equals SoccerDateUtil.dateString(0) is
					// stored. commit() writes synchronously, so the cache is on disk before this
					// returns.
					SharedPreferences.Editor ed = SoccerUtils.getPreferences(parent.getContext()).edit();
					ed.putString("today_matches", sync.toString());
					ed.putString("today", info.optString("day"));
					ed.commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Runs even when sync is null or parsing failed. It hides the list and shows the
		// tvNoPartidos view from the list's parent when there are no groups.
		if ( (idContext == CONTEXT_MATCHES) && (context != null) && (parent != null)) {
			int count = getGroupCount();
			parent.setVisibility((count == 0) ? View.GONE : View.VISIBLE);
			if (parent.getParent() != null) {
				((ViewGroup)parent.getParent()).findViewById(R.id.tvNoPartidos).setVisibility((count == 0) ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Incremental refresh: keeps "all" and replaces only live, info and the id strings. It either
	 * triggers a full reload through refreshMatches, or redraws.
	 */
	public void updAll(JSONObject sync) {
		if (sync != null) {
			try {
				// The old lives value must be captured before it is overwritten so the reload test
				// below can compare the two.
				String olives = (lives == null ? "" : lives);
				lives = sync.getJSONObject("info").getString("live_ids");
				
				info = sync.getJSONObject("info");
				msg  = info.getString("msg_ids") + ",";
				play = info.optString("play_ids") + ",";
				lu_ids = info.optString("lu_ids") + ",";
				
				try {
					String slives = lives.replaceAll("\\|[^,]*,", ",");
					live_ids = slives.split(",");
				} catch (Exception exid) {
					live_ids = new String[0];
				}

				// When "ol" is 1, the payload's "all" array is stored into live, so live-only mode
				// shows the full refreshed set.
				try {
					// Verificar si sync "ol" está a 1 en cuyo caso traer todos los datos ya que estamos viendo live only
					live  = sync.getJSONArray(info.optInt("ol", 0) == 1 ? "all" : "live");
				} catch (Exception exl) {
					if (Application.debug) {
						Log.d("debug","debug: live es nulo "+exl);
					}
					live = new JSONArray();
				}

				// Contexto Team: comprobar si está en directo y actualizar
				if ( (idContext == CONTEXT_TEAM) && (context != null) ) {
					// In team context, the activity's live match id is looked up in lives; when it
					// is present, the view is updated from the first row of the first live group.
					String idm = ((TeamInfo) context).getLiveMatchId();
					if (lives.indexOf(","+idm+"|") >= 0) {
						((TeamInfo) context).updateLiveMatchView(live.getJSONArray(0).getJSONObject(0));
					} else {
						((TeamInfo) context).updateLiveMatchView(null);
					}
				}

				if (Application.debug) {
					Log.d("debug","debug: MatchesEx "+lives+" != "+olives);
				}
				
				// Reload when not viewing LIVE in live-only mode, the live string changed, and
				// some live id is new. The return skips notifyDataSetChanged because the reload
				// supplies fresh data.
				if (!((idContext == CONTEXT_LIVE) && (liveOnly)) && (!lives.equals(olives)) && (matchHasFinished(olives))) {
					refreshMatches(parent);
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		notifyDataSetChanged();
	}

	
	/**
	 * Chooses the minute box and text colour from the match state: 2 live, 1 finished, 4 upcoming.
	 * Example: state 2 with raw "67'" gets the live box, while shown "90+" without an apostrophe
	 * gets the extra-time box.
	 */
	public static void setTiempoColor(Context context, TextView tiempo, int estado, String shownTime, String rawTime, boolean lu) {
		int boxResId = 0;
		int textResID = R.attr.match_liveminute_ft_text;
		
		switch(estado) {
		case 2: // En directo
			// The apostrophe is checked on the raw value because the shown text has it stripped
			// ("67'" is displayed as "67").
			if (rawTime.contains("'") || shownTime.equals("45+") || shownTime.equals("105+")) {
				boxResId = R.attr.boxLiveMinute;
				textResID = R.attr.match_liveminute_text;
			} else
				if (shownTime.equals("90+") || shownTime.equals("120+") || shownTime.equals("PEN")) {
					boxResId = R.attr.boxLiveMinuteET;
					textResID = R.attr.match_liveminute_et_text;
				} else
					if (shownTime.equals("HT") || shownTime.equals("ET") || rawTime.equals("HT")) {
						boxResId = R.attr.boxLiveMinuteBR;
						textResID = R.attr.match_liveminute_br_text;
					} else {
						boxResId = R.attr.boxLiveMinuteFT;
						textResID = R.attr.match_liveminute_ft_text;
					}
			break;
		case 1: // Finalizado
			boxResId = R.attr.boxLiveMinuteFTDefinitive;
			break;
		case 4: // Próximo
			// An upcoming match with a known lineup uses the lineup box and a text colour value of
			// 0.
			boxResId = (lu ? R.attr.boxLiveMinuteLineUp : R.attr.boxLiveMinuteUP);
			textResID = (lu ? 0 : R.attr.match_upcoming_text);
			break;
		}
		
		// Finished matches keep the default full-time text colour set before the switch.
		tiempo.setTextColor((textResID != 0 ? SoccerUtils.getThemeColor(context, textResID) : 0));
		tiempo.setBackgroundResource(SoccerUtils.getThemeResource(context, boxResId));
	}
	
	private void setTarjetasRojas(TextView view, char value) {
		// Takes one character per team, so each team's count is a single digit; '0' hides the
		// badge.
		if (value == '0') {
			view.setVisibility(View.GONE);
		} else {
			view.setText(""+value);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shared by all rows. It reads the match id and the checked flag from the tags set in
	 * setSwitchBookmark, so it only works on views prepared there.
	 */
	private View.OnClickListener mClickSwitcher = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoccerFragmentActivity ctx = (SoccerFragmentActivity) v.getContext();
			int matchId = ((Integer) v.getTag(R.integer.tagMatchId)).intValue();
			boolean on = (((Integer) v.getTag(R.integer.tagChecked)).intValue() == 1);
			SoccerDBUtil dbu = SoccerUtils.getDBU(v.getContext());
			
			// A checked switch removes the bookmark; an unchecked one adds it and also unmutes
			// that match's notifications.
			if (on) {
				dbu.delBookmark("match", matchId); 
			} else {
				dbu.addBookmark("match", matchId, "name"); 
				SoccerNotifications.unMuteMatch(SoccerUtils.getPreferences(v.getContext()), matchId);
			}
			
			// The host must be a SoccerFragmentActivity. Redrawing rebuilds every switch's tags
			// and colours from the database.
			ctx.syncBookmarks();
			notifyDataSetChanged();
		}
		
	};
	/**
	 * Sets the row background and switch state for the current mode, then animates the switch in
	 * or out only when its visibility differs from the requested mode.
	 */
	private void setSwitchBookmark(View v, final boolean on, int matchId, SoccerDBUtil dbu) {
		v.setBackgroundResource(SoccerUtils.getThemeResource(v.getContext(), (on ? R.attr.list_item_new : R.attr.listItemDrawable)));

		//Configurar el switcher
		final View switcher = v.findViewById(R.id.partidoSwitchBookmarkContainer);
		
		if (on) {
			// 0 means not bookmarked, so a tap will add it and the bell shows off; any other value
			// means a tap will remove it.
			int state = dbu.bookmarkStatus(0, matchId); // Si retorna 0 no está bookmarked y se añadirá, si está bookmarked se borrará -> poner bell off
			switcher.setTag(R.integer.tagMatchId, matchId);
			switcher.setTag(R.integer.tagChecked, (state == 0 ? 0 : 1));
			switcher.setOnClickListener(mClickSwitcher);
		
			((ImageView) switcher.findViewById(R.id.partidoSwitchBookmark)).setImageResource(state == 0 ? R.drawable.ic_ab_viewbell_off : R.drawable.ic_ab_viewbell_on);
			// Green when the match itself is bookmarked. Otherwise it is blue when the row already
			// shows the bookmarked marker (set earlier in getChildView from team or tournament
			// status), else grey.
			switcher.setBackgroundColor(state == 0 ? (v.findViewById(R.id.partidoBookmarked).getVisibility() == View.VISIBLE ? 0xff003388 : 0xff444444) : 0xff338800);
		}

		// El switcher ya está en el estado pedido
		if (on == (switcher.getVisibility() == View.VISIBLE)) {
			// Recycled rows are redrawn often; returning here keeps them from replaying the
			// animation when nothing changed.
			return;
		}
		
		final View resultado = v.findViewById(R.id.partidoResultadoContainer);
		switcher.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = switcher.getMeasuredWidth() + SoccerUtils.pixelsFromDp(v.getContext().getResources(), 6);
		Random rnd = new Random();
		
		// Scales from 0 to 1 to show or from 1 to 0 to hide, about the view's centre; the start
		// offset is 50 to 149 ms.
		Animation anim = new ScaleAnimation(on ? 0 : 1, on ? 1 : 0, (on ? 0 : 1), (on ? 1 : 0), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setStartOffset(rnd.nextInt(100)+50);
		anim.setDuration(200);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// When hiding, the result becomes visible again only after the switch has shrunk
				// away.
				if (!on) {
					switcher.setVisibility(View.INVISIBLE);
					resultado.setVisibility(View.VISIBLE);
				} else {
					resultado.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {
				// When showing, the switch is made visible before it grows and the result is
				// hidden at the end, so the two do not overlap after the animation.
				if (on) {
					switcher.setVisibility(View.VISIBLE);
					resultado.setVisibility(View.VISIBLE);
				} else {
					resultado.setVisibility(View.INVISIBLE);
				}
			}
				 
		 });
		 
		 switcher.startAnimation(anim);
	}

	private void setFastStats(View v, String sa) {
		ViewGroup stats = (ViewGroup) v.findViewById(R.id.partidoAttempts);
		
		// An empty string hides the stats block.
		if (sa.equals("")) {
			stats.setVisibility(View.GONE);
		} else {
			try {
				String[] values = sa.split(","); // El primer caracter indica el equipo (1|2); 't' asigna value1, cualquier otra letra value2
				SCBarView[] bars = { (SCBarView) stats.findViewById(R.id.partidoAttempts1), (SCBarView) stats.findViewById(R.id.partidoAttempts2) }; 
				// Example: "1t12,2x5" sets value1 = 12 on team 1's bar and value2 = 5 on team 2's
				// bar; a malformed token hides the whole block.
				for (int i=0; i<values.length; i++) {
					// Only '1' selects the first bar; any other first character selects the
					// second.
					int t = (values[i].charAt(0) == '1' ? 0 : 1);
					if (values[i].charAt(1) == 't') {
						bars[t].setValue1(Integer.valueOf(values[i].substring(2)));
					} else {
						bars[t].setValue2(Integer.valueOf(values[i].substring(2)));
					}
				}
				
				stats.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				stats.setVisibility(View.GONE);
				if (Application.debug) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fills one match row. Almost every field comes from the row JSON (or its live copy), and
	 * lives, msg, play and lu_ids decide the extra markers. A JSONException leaves the row partly
	 * filled.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
 		View rowView = convertView;
 		JSONObject child;
 		MatchesItem item;
 		String resultado;
 		String descripcion;
 		String tiempo;
 		int    estado;
 		
		// reuse views
		if (rowView == null) {
			// Inflates only when there is no recycled row; a recycled row keeps old state, so
			// every branch below sets visibility both ways.
			rowView = inflator.inflate(R.layout.matches_list_item, null);
		}

		try {
			Context ctx = parent.getContext();
			Resources res = ctx.getResources();
			
			child = (JSONObject) getChild(groupPosition, childPosition);
			// A missing row returns the view unchanged.
			if (child == null) return rowView;

			int team1 = Integer.valueOf(child.getString("id_equipo_1"));
			int team2 = Integer.valueOf(child.getString("id_equipo_2"));
			
			// Dibujar imagen de equipo
			item = new MatchesItem(rowView);
			// Passes whether the list is flinging; the scroll listener redraws when the state
			// drops back, so crests are requested again then.
			SoccerUtils.setImageViewTeamPicture(item.escudo1, (ImageView) item.layout.findViewById(R.id.partidoDefEscudo1), team1, 1, scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			SoccerUtils.setImageViewTeamPicture(item.escudo2, (ImageView) item.layout.findViewById(R.id.partidoDefEscudo2), team2, 1, scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			rowView = item.layout;

			//Barra separadora entre partidos
			View sep = item.separador;
			
			// Mostrar la cabecera de match2 cuando cambia el GroupValue en el mismo Grupo ( LIVE / Upcomming / Played / HT... )
			String ear2 = child.getString("gv2");
			
			// Example: gv2 values "A", "A", "B" in one group give a sub-header above rows 0 and 2
			// only.
			if ((liveOnly) || (ear2.equals(""))) {
				item.header2.setVisibility(View.GONE);
			} else {
				int visibility = (childPosition == 0 ? View.VISIBLE : View.GONE);
				
				if (visibility == View.GONE) {
					// Reading the previous child goes through getChild, so a live copy carries the
					// original gv2 and the comparison stays within this list's grouping.
					JSONObject objPrev = (JSONObject) getChild(groupPosition, childPosition-1);
					String ear2prv = objPrev.getString("gv2");
					visibility = (ear2prv.equals(ear2) ? View.GONE : View.VISIBLE);
				}
				item.header2.setVisibility(visibility);
				if (visibility == View.VISIBLE) {
					String txt = ear2;
					
					// In LIVE context the sub-header shows the match's long local date instead of
					// gv2.
					if (idContext == CONTEXT_LIVE) {
						txt = sdu.dateLong(sdu.dateLocalDate(child.getString("fecha"), child.getString("hora")));

					} 
					((TextView) item.header2.findViewById(R.id.headerText)).setText(txt);

					// En contexto TEAM se muestra la bandera de la competición
					if (idContext == CONTEXT_TEAM) {
						item.header2.findViewById(R.id.headerIcon).setVisibility(View.VISIBLE);
						((ImageView) item.header2.findViewById(R.id.headerIcon)).setImageResource(SoccerUtils.flagId(ctx, child.getString("ssc")));
					} else {
						item.header2.findViewById(R.id.headerIcon).setVisibility(View.GONE);
					}
					// The first child sits right under the group header, so its top separator is
					// hidden.
					item.header2.findViewById(R.id.headerSeparatorTop).setVisibility((childPosition == 0 ? View.GONE : View.VISIBLE));
				}
			}
			
			// Highlight
			if ( (highLight != null) && (highLight.contains(team1) || highLight.contains(team2)) ) {
				// Rows are highlighted when either team id was added through addHighlight.
				rowView.setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.listItemHLDrawable));
			} else {
				rowView.setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.listItemDrawable));
			}
			
			// Visualización de los goles
			estado = child.getInt("estado");
			
			// El asterisco en el resultado indica el equipo vencedor
			String resultadoOriginal = child.getString("resultado");
			// Example: "*2:1" puts the mark at 0 (team 1 bold) and "2:1*" puts it later (team 2
			// bold); with no mark, index is -1 and neither is bold.
			int index = resultadoOriginal.indexOf("*");
			resultado = resultadoOriginal.replace("*", "");

			item.equipo1.setText(child.getString("equipo_1"));
			item.equipo2.setText(child.getString("equipo_2"));

			item.equipo1.setTypefaceStyle((index == 0 ? Typeface.BOLD : Typeface.NORMAL));
			item.equipo2.setTypefaceStyle((index > 0 ? Typeface.BOLD : Typeface.NORMAL));

			try {
				
				// "rc" holds one digit per team; a missing or short value hides both badges.
				String rc = child.getString("rc");
				setTarjetasRojas(item.rojas1, rc.charAt(0));
				setTarjetasRojas(item.rojas2, rc.charAt(1));
			} catch (Exception ex) {
				item.rojas1.setVisibility(View.GONE);
				item.rojas2.setVisibility(View.GONE);
			}
			
			// Resaltar en fondo y texto el ultimo goal
			String gs = child.optString("gs");
			// A value such as "x|y" marks a recent goal: the box background changes and only the
			// part after the bar is passed to resultadoRecentGoal.
			if (gs.contains("|")) {
				item.partidoContainer.setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxMatchRecentGoal));
				gs = gs.split("\\|")[1];
			} else {
				item.partidoContainer.setBackgroundResource(0);
			}
			
			// setNoConvertText ignora la traducción cirílica, innecesaria para resultados numéricos
			if (estado != 2 && resultado.indexOf(":") < 0) {
				item.resultado.setText("vs");
			} else
				if (idContext == CONTEXT_TEAM && estado != 4) {
					// Team context writes the plain score so the win/loss background set below can
					// apply.
					item.resultado.setText(resultado);
				} else {
					SCTextView sct = (SCTextView) item.resultado;
					sct.setNoConvertText(gs.equals("") ? SoccerUtils.resultadoBoldWinner(ctx, resultado) : SoccerUtils.resultadoRecentGoal(ctx, resultado, gs));
				}
			
			// Si es context == TEAM (equipo de... )entonces se da color de ganado o perdido al resultado
			int linkResId = (idContext == CONTEXT_TEAM && estado != 4 ? SoccerUtils.resultadoBackground(resultado, (teamId == Integer.valueOf(child.getString("id_equipo_1")))) : 0);
			item.resultado.setBackgroundResource(linkResId);

			// Asignar tamaño y color a número de goles
			if (estado == 4) {
				item.resultado.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				item.resultado.setTextColor(SoccerUtils.getThemeColor(ctx, R.attr.match_item_hora));
				item.resultado.setText( sdu.dateLocalHour(child.getString("fecha"), child.getString("hora")) );
			} else {
				item.resultado.setTextSize(TypedValue.COMPLEX_UNIT_SP, (idContext == CONTEXT_TEAM ? 15 : 17));
				item.resultado.setTextColor((linkResId == 0 ? SoccerUtils.getThemeColor(ctx, R.attr.match_item_resultado) : Color.WHITE));
			}
			
			// Poner info de penalties o la descripción del resultado
			if (child.getString("tiempo").equals("PEN")) {
				// Penalty shoot-outs show the text built from "pns".
				descripcion = SoccerUtils.penaltyText(child.optString("pns"));
			} else 
				if ((estado != 2) && (idContext != CONTEXT_MATCHES) && (idContext != CONTEXT_LIVE) && !resultado.equals("vs") && resultado.indexOf(":") < 0) {
					// Outside day and live lists, a finished match whose result is a non-score
					// word shows that result's description resource.
					descripcion = res.getString(MatchInfo.getResultDescription(resultado));
				} else
					if ((estado != 2) && (idContext == CONTEXT_TEAM)) {
						// In team context, matches that are not live show their local date.
						descripcion = sdu.dateLocalDate(child.getString("fecha"), child.getString("hora"));
					} else {
						descripcion = "";
					}
			item.hora.setText(descripcion.trim());
			item.hora.setVisibility((descripcion.trim().equals("") ? View.GONE : View.VISIBLE));
			// Mostrar el tiempo del partido en LIVE, MATCHES o si el partido está en directo
			if ( (idContext == CONTEXT_LIVE) || (idContext == CONTEXT_MATCHES) || (estado == 2)) {
				// Shows the minute box in LIVE or MATCHES lists, and for any live match in other
				// contexts.
				item.tiempoContainer.setVisibility(View.VISIBLE);
				tiempo = child.optString("tiempo");

				// Para los live es el tiempo en minutos, y para el resto es la descripción FT,HT...
				try {
					// Example: "67'" parses to 67. Non-numeric values such as "HT" or "45+" fall
					// into the catch below.
					item.tiempo.setText(Integer.valueOf(tiempo.replaceFirst("'", "")) + "");
				} catch (Exception ex) {
					// Partido finalizado en 90+, ET2 o PEN se muestra como FT
					if (estado == 1 && (tiempo.equals("90+") || tiempo.equals("ET2") || tiempo.equals("PEN"))) {
						// A finished match that ended in 90+, ET2 or PEN is shown as FT.
						item.tiempo.setText(R.string.FT);
					} else 
						if ((estado != 2) && !resultado.equals("vs") && resultado.indexOf(":") < 0) {
							try {
								item.tiempo.setText(resultado.substring(0, 2).toUpperCase());
							} catch (Exception exr) {
								item.tiempo.setText(resultado.toUpperCase());
							}
					} else 
						if ("NS,FT,HT".contains(tiempo)) {
								// The status code is looked up by name as a string resource in the
								// "com.zennoria.pro.soccer" package.
								item.tiempo.setText(res.getIdentifier(tiempo, "string", "com.zennoria.pro.soccer"));
						} else {
								item.tiempo.setText(tiempo);
						}
				}
				// A lineup is known when updAll's lu_ids lists the id or the row has lu "s".
				boolean lineup = ((lu_ids != null) && (lu_ids.contains(","+child.getInt("id")+",")) ||
						(child.optString("lu", "n").equals("s")));
				// The raw value is passed so setTiempoColor can still see the apostrophe that was
				// stripped from the shown text.
				setTiempoColor(ctx, item.tiempo, estado, item.tiempo.getText().toString(), tiempo, lineup);
			} else {
				item.tiempoContainer.setVisibility(View.GONE);
			}

			// Estadísticas rápidas
			setFastStats(rowView, child.optString("sa", ""));
			
			// Ranquing o partido a destacar //
			View rk = rowView.findViewById(R.id.partidoDestacado);
			// The bookmark database decides the bell, star and marker icons below and is also
			// passed to setSwitchBookmark.
			SoccerDBUtil dbu = SoccerUtils.getDBU(ctx);
			boolean highlighted = (child.optInt("d") == 1);
			// Only states above 1 (not finished) can show the bell, and only when the app's
			// notifications are enabled.
			boolean pushEnabled = (estado > 1) && Application.areNotificationsEnabled(ctx);

			// bookmarkType indica si el partido, sus equipos o su torneo están en bookmarks
			// bell indica si se muestra la campana de notificaciones
			int bookmarkType;
			boolean bell;
			
			// A negative status means a bookmark with notifications, which turns the bell on.
			if (idContext != CONTEXT_TEAM) {
				bookmarkType = dbu.bookmarksStatus(
						0, 
						child.getInt("id"), 			 // matchId
						child.getInt("id_equipo_1"),     // 1st Team
						child.getInt("id_equipo_2"),     // 2nd Team
						0                                // Liga
				);
				bell = (pushEnabled && (bookmarkType < 0));
				
				// Outside season lists, a match with no bookmark on itself or its teams takes the
				// tournament's status, so the marker shows for bookmarked tournaments.
				int tournamentType = dbu.bookmarkStatus(3, child.getInt("id_torneo"));
				if ((bookmarkType == 0) && (idContext != CONTEXT_SEASON)) {
					bookmarkType = tournamentType;
				}
			} else {
				// In team context, the match and its tournament are checked, not the teams.
				bookmarkType = dbu.bookmarksStatus(0, child.getInt("id"), 0, 0, child.getInt("id_torneo"));
				bell = (pushEnabled && (bookmarkType < 0));
			}

			// The slot stays hidden only when there is neither a bell nor a featured flag ("d" =
			// 1).
			if (!bell && !highlighted) {
				rk.setVisibility(View.GONE);
			} else {
				// The bell wins over the star; a featured finished match gets the off-star
				// resource.
				rk.setVisibility(View.VISIBLE);
				
				((ImageView) rk).setImageResource(bell ? SoccerUtils.getThemeResource(ctx, (highlighted ? R.attr.bellHighlight2 : R.attr.bellHighlight1)) : 
					estado == 1 ? SoccerUtils.getThemeResource(ctx, R.attr.starHighlightOff) : 
					R.drawable.ic_star_highlight);
			}

			// Visto
			rowView.findViewById(R.id.partidoBookmarked).setVisibility((bookmarkType != 0 ? View.VISIBLE : View.GONE));
			// The TV icon needs tv "s" and a match that is not finished.
			rowView.findViewById(R.id.partidoTv).setVisibility(((estado != 1) && child.optString("tv").equals("s")) ? View.VISIBLE : View.GONE);
			
			// Mostrar el logo play cuando existe el partido en Play
			boolean inPlay = play.contains(","+child.getString("id")+",");
			// The ",id," test depends on the comma appended to play in addAll and updAll.
			rowView.findViewById(R.id.partidoPlay).setVisibility(inPlay ? View.VISIBLE : View.GONE);
			
			// Mostrar logo msg cuando existe el partido en Msg
			if (!Application.isChatEnabled(ctx)) {
				rowView.findViewById(R.id.partidoChatActivo).setVisibility(View.GONE);
			} else {
				// Example: msg ",12,3,40,7," for id 40 gives the tail "40,7,,"; split with a limit
				// of 3 yields "7" as the count.
				boolean inMsg = msg.contains(","+child.getString("id")+",");
				
				rowView.findViewById(R.id.partidoChatActivo).setVisibility(((child.optInt("msg") > 0) || inMsg ? View.VISIBLE : View.GONE));
				if (inMsg) {
					String msgTail = msg.substring(msg.indexOf(","+child.getString("id")+",") + 1);
					msgTail += ",";
					String sid[] = msgTail.split(",", 3);
					((TextView) rowView.findViewById(R.id.partidoChatNumero)).setText(sid[1]);
				}
			}
			
			// Ocultar el separador en el último partido o cuando cambia la cabecera
			if (isLastChild) {
				// The last child has no separator; other rows show one only when the next row
				// stays under the same sub-header, or always in live-only mode.
				sep.setVisibility(View.INVISIBLE);
			} else {
				if (ear2.equals(((JSONObject)getChild(groupPosition, childPosition+1)).getString("gv2")) || liveOnly) {
					sep.setVisibility(View.VISIBLE);
				} else {
					sep.setVisibility(View.INVISIBLE);
				}
			}
		
			// Must follow the partidoBookmarked visibility above, because setSwitchBookmark reads
			// it to colour the switch.
			setSwitchBookmark(rowView, mBookmarking, child.getInt("id"), dbu);
			
			// Debug aid: for the TESTER nickname, rows with "fs" other than 1 turn grey.
			if (Application.debug && (Application.getNickName(ctx).equals("TESTER"))) {
				if (child.optInt("fs", 1) != 1) {
					rowView.setBackgroundColor(Color.GRAY);
				}
			}
		
		} catch (JSONException ex) { ex.printStackTrace(); }
		
		return rowView;
	}

	@Override
	public void clear() {}

	/**
	 * Builds a group header from the group's first match. A new header is inflated each call; when
	 * an exception happens before that, the recycled view is returned as it is.
	 */
	@Override
	public View getGroupView (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		super.getGroupView(groupPosition, isExpanded, convertView, parent);
		JSONArray          group;
		SCTextView         grupo;
		View               view = convertView;
		
		try{
			   Context ctx = parent.getContext();
			   Resources res = ctx.getResources();
			   group   = (JSONArray)getGroup(groupPosition);
			   // Every header field comes from the group's first match.
			   JSONObject partido = group.getJSONObject(0);

			// In season lists, a gv with a dash and no comma is replaced in the data by a long
			// local date. saveGroupsStatus keys groups by gv, so this rewrite changes that group's
			// key.
			if ((idContext == CONTEXT_SEASON) && (partido.getString("gv").contains("-")) && (!partido.getString("gv").contains(","))) {
				partido.put("gv", sdu.dateLong(sdu.dateLocalDate(partido.getString("fecha"), partido.getString("hora"))));
			}
			 //Common item to separate groups / header
			 view = inflator.inflate(R.layout.common_list_item_header, null);
			 
			 grupo = (SCTextView) view.findViewById(R.id.headerText);
			 TextView     header         = (TextView) view.findViewById(R.id.headerExtra);
			 View imgGroup = view.findViewById(R.id.headerSeasonInfo);
			 View headerNotifies = view.findViewById(R.id.headerNotifies);
			 View headerIcon = view.findViewById(R.id.headerIcon);
			 
			 header.setVisibility(View.GONE);
			 imgGroup.setVisibility(View.INVISIBLE);
			 grupo.setVisibility(View.VISIBLE);
			 
			 // Example: "Spain - Liga" becomes "SPAIN: LIGA", with bold from the space after the
			 // colon to the end. A label without " - " throws here and falls back to plain text.
			 if ((idContext == CONTEXT_MATCHES) || (idContext == CONTEXT_LIVE)) {
				 String label = partido.getString("gv");
				 try {
					 int i = label.indexOf(" - ");
					 label = label.substring(0, i) + ": " + label.substring(i+3);
					 if (grupo.getToCyrillic()) {
						label = Application.getConverter(parent.getContext()).convertText(label, 1); 
					 }
					 SpannableStringBuilder sb = new SpannableStringBuilder(label.toUpperCase());
					 sb.setSpan(new StyleSpan(Typeface.BOLD), i+2, label.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					 grupo.setNoConvertText(sb);
				 } catch (Exception ex) {
					 ex.printStackTrace();
					 grupo.setText(partido.getString("gv"));
				 }
			 } else {
				 grupo.setText(partido.getString("gv").toUpperCase());
			 }
			 if (idContext == CONTEXT_SEASON) {
				 grupo.setPadding(SoccerUtils.pixelsFromDp(parent.getContext().getResources(), 30) , 0, 0, 0);
			 }
			 // Team context maps the English gv values to localised strings; any other value shows
			 // the in-live label.
			 if (idContext == CONTEXT_TEAM) {
				 if (partido.getString("gv").equals("Next matches")) {
					 grupo.setText(res.getString(R.string.next_matches).toUpperCase());
				 } else if (partido.getString("gv").equals("Played matches")) {
					 grupo.setText(res.getString(R.string.played_matches).toUpperCase());
				 } else {
					 grupo.setText(res.getString(R.string.inlive).toUpperCase(Locale.UK)); //  Poner la de defecto para los Hot (cabecera de LIVE solo en team)
				 }
			 } else {
				 // Day and live lists add the competition flag, plus a season-info button tagged
				 // with the tournament id for click handling.
				 if ((idContext == CONTEXT_MATCHES || idContext == CONTEXT_LIVE)) {
					 ((ImageView) headerIcon).setImageResource(SoccerUtils.flagId(context, partido.optString("ssc")));
					 headerIcon.findViewById(R.id.headerIcon).setVisibility(View.VISIBLE);
					 imgGroup.setVisibility(View.VISIBLE);
					 imgGroup.setTag(partido.getString("id_torneo"));
					 ImageView iv = ((ImageView) imgGroup.findViewById(R.id.headerSeasonInfoInd));
					 iv.setImageResource(R.drawable.box_season_info_finished);
					 // The indicator shows finished unless some match is not finished; the first
					 // such match picks upcoming (state 4) or live (any other state).
					 for (int i=0; i<group.length(); i++) {
						 if (group.getJSONObject(i).getInt("estado") != 1) {
							 iv.setImageResource((group.getJSONObject(i).getInt("estado") == 4 ? R.drawable.box_season_info_upcoming : R.drawable.box_season_info_live));
							 break;
						 }
					 }
				}
			 }
			
			// Visualizar iconos de notifications
			if ( Application.areNotificationsEnabled(context) && 
				 ((idContext == CONTEXT_LIVE) || (idContext == CONTEXT_MATCHES)) ) {
				SoccerDBUtil dbu = SoccerUtils.getDBU(context);
				// The bell appears only when the tournament is bookmarked with notifications.
				boolean notifying = dbu.isBookmarkedAndNotifies(3, partido.getInt("id_torneo"));
				headerNotifies.setVisibility((notifying ? View.VISIBLE : View.GONE));
			} else {
				headerNotifies.setVisibility(View.GONE);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (view != null) {
			// The top separator is hidden on the first group and the bottom one only shows while
			// expanded.
			view.findViewById(R.id.headerSeparatorTop).setVisibility((groupPosition == 0 ? View.GONE : View.VISIBLE));
			view.findViewById(R.id.headerSeparatorBottom).setVisibility((isExpanded ? View.VISIBLE : View.GONE));
		}
		return view;
	}
	
	/**
	 * Rebinds data and keeps group expansion in step. Collapsed groups are saved against the old
	 * data, the array is swapped, and the list is then either given its initial expansion or has
	 * its saved state restored.
	 */
	public void notifyDataSetChanged() {
		// Computed before the swap, so an adapter that had no data bound is treated like a first
		// load.
		Boolean emptyList = (data == null);
		
		// Must run while the old data is still bound, because it reads the group keys from the
		// current rows.
		saveGroupsStatus();
		
		data = (liveOnly ? live : all);
		super.notifyDataSetChanged();
	
		if (idContext == CONTEXT_LIVE) {
			// The host must be an Activity with an actionLiveOnly view; the counter shows "-"
			// until info arrives.
			View view = ((Activity) context).findViewById(R.id.actionLiveOnly);
			try {
				int txtColor = SoccerUtils.getThemeColor(context, (liveOnly ? R.attr.live_indicator_text_on : R.attr.live_indicator_text_off));
				TextView tv = (TextView) view.findViewById(R.id.actionLiveOnlyNumber);
				tv.setText(info == null ? "-" : info.getString("count_live") );
				tv.setTextColor(txtColor);
				tv = (TextView) view.findViewById(R.id.actionLiveOnlyText);
				tv.setText(R.string.inlive);
				tv.setTextColor(txtColor);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// Initial expansion pass, run on first load or when no data was bound before.
		if ( (firstLoad || emptyList) && (parent != null)) {
			try{
				SoccerDBUtil dbu = SoccerUtils.getDBU(context);
				
				// The stored default season's competition is always expanded in the LIVE view.
				String dws2 = dbu.getConfig("defaultseason2");
				
				int idc;
				JSONObject c_match;
				
				if (dws2 == null)  {
					dws2 = "";
				}
				for (int i=0; i<getGroupCount(); i++) {
					// En Live only, o fuera del contexto LIVE, se expanden todos los grupos
					if ((idContext == CONTEXT_LIVE) && (!liveOnly)) {
						// The competition id is read from each group's first match.
						idc = ((JSONObject) getChild(i, 0)).getInt("idc");
						
						/* Algun match en bookmark? */
						Boolean bookmarked = (dws2.equals(""+idc));
						
						if (!bookmarked) {
							bookmarked = dbu.isFavorite(idc);
						}
						
						// Si no hay nada marcado comprobar todos los partidos
						if (!bookmarked) {
							// Stops at the first match that is featured or has a notifying
							// bookmark on its tournament, either team or the match itself.
							for (int k=0; k<getChildrenCount(i); k++) {
								c_match = (JSONObject) getChild(i, k);
								bookmarked = ( (c_match.optInt("d") == 1) ||
								              dbu.isBookmarkedAndNotifies(3, c_match.getInt("id_torneo")) ||
								              dbu.isBookmarkedAndNotifies(2, c_match.getInt("id_equipo_1")) ||
								              dbu.isBookmarkedAndNotifies(2, c_match.getInt("id_equipo_2")) ||
								              dbu.isBookmarkedAndNotifies(0, c_match.getInt("id")) );
								if (bookmarked) {
									break;
								}
							}
						}
						if (bookmarked) {
							parent.expandGroup(i);
						} else {
							parent.collapseGroup(i);
						}
					} else {
						// Live-only mode and other contexts expand every group.
						parent.expandGroup(i);
					}
				}
				if (info != null) {
					try {
						// addAll sets -1 for season lists that are already shown, which skips this
						// selection.
						if (info.getInt("select_group") != -1) {
							parent.setSelectedGroup(info.getInt("select_group"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch(JSONException ex){
				if (Application.debug) {
					Log.d("debug","debug: notifyDataSetChanged() Exception="+ex);
				}
			}
		}
		
		// A first load is ended only once a list is attached and has groups, so an empty first
		// response still gets the initial expansion next time.
		if (!firstLoad) {
			restoreGroupsStatus();
		} else {
			if ((parent != null) && (getGroupCount() > 0)) {
				firstLoad = false;
			}
		}
	}
	
	// Guardar el estado de expansion del grupo: todo lo que no esté expandido se guardará en lista
	private void saveGroupsStatus() {
		// On first load or with no groups, nothing is saved, and restoreGroupsStatus then expands
		// every group.
		if ((getGroupCount() == 0) || (firstLoad)) {
			collapsedGroups = null;
			return;
		}
		try {
			if (collapsedGroups == null) {
				collapsedGroups = new ArrayList<String>();
			} else {
				collapsedGroups.clear();
			}
			for (int i = 0;i< getGroupCount();i++) {
				if (!parent.isGroupExpanded(i)) {
                    // The key is the gv of the group's first child; getChild keeps the original gv
                    // on live copies, so keys match across the all and live arrays.
                    collapsedGroups.add(((JSONObject)getChild(i, 0)).getString("gv"));
				}
			}
		} catch (Exception ex) {
			collapsedGroups = null;
		}
	}
	
	private void restoreGroupsStatus() {
		// Only expands groups whose key is not in the saved list; during a fling this is skipped
		// and the saved list is still discarded.
		if (scrolling != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			try {
				for (int i = 0;i< getGroupCount();i++) {
					if ((collapsedGroups == null) || (!collapsedGroups.contains(((JSONObject)getChild(i, 0)).getString("gv")))) {
						parent.expandGroup(i);
					} 
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		collapsedGroups = null;
	}
	
	/**
	 * Records scroll state changes. Scroll states are numbered idle 0, touch 1, fling 2, so only a
	 * drop (for example fling to idle) triggers a redraw, which lets rows skipped while flinging
	 * load their crests.
	 */
	private class MatchesScrollListener implements  AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrolling != scrollState) {
				if (scrollState < scrolling) {
					scrolling = scrollState;
					notifyDataSetChanged();
				} else {
					scrolling = scrollState;
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {}
	}

	}
