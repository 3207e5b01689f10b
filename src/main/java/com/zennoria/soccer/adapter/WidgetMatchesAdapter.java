/*
 * Supplies the rows of an app widget's match list through Android's RemoteViewsFactory interface.
 * setData parses a JSON string and flattens its "all" array of groups into one static list of
 * matches, which every factory instance shares. onCreate fills that list from saved preferences
 * when it is empty. getViewAt builds one row per match and compares it with the row before it to
 * decide whether to show a tournament header and a day line, so rows with the same keys must sit
 * next to each other for each header to appear once per run.
 */
package com.zennoria.soccer.adapter;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zennoria.Application;
import com.zennoria.soccer.Loader;
import com.zennoria.soccer.R;
import com.zennoria.soccer.WidgetMatches;
import com.zennoria.soccer.util.ShieldDownload;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetMatchesAdapter implements RemoteViewsService.RemoteViewsFactory 
{
		
	/**
	 * Formats the hour shown for estado 4 rows and the day line shown above a run of rows.
	 */
	SoccerDateUtil sdu;
	
	/**
	 * Flattened matches in display order; static, so all factory instances in the process read the
	 * same list.
	 */
	static JSONArray partidos;
	static JSONObject data;
	
	Context context;
	ShieldDownload shields;
	Intent intent;
	int widgetId;
	/**
	 * A null string clears both fields, so counts drop to zero. A parse error is swallowed and
	 * printed only in debug builds, leaving the fields as they stood when it failed. Example:
	 * {"all":[[a,b],[c]]} gives partidos [a,b,c].
	 */
	public static void setData (String json) {
		if (json == null) {
			data = null;
			partidos = null;
			return;
		}
		try {
			data = new JSONObject(json);
			JSONArray groups = data.getJSONArray("all");
			// flatten the grouped match lists into a single list
			partidos = new JSONArray();
			for (int i=0; i < groups.length(); i++) {
				JSONArray group = groups.getJSONArray(i);
				for (int j=0; j < group.length(); j++) {
					partidos.put(group.getJSONObject(j));
				}
			}
		}
		catch (Exception e) {
			if (Application.debug)
				e.printStackTrace();
		}
	}
	
	public static int countData() {
		return partidos == null ? 0 : partidos.length();
	}

	
	public WidgetMatchesAdapter(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		// Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id.
		this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		this.shields = new ShieldDownload(context, this.widgetId);
		this.sdu = new SoccerDateUtil (context);
	}

	@Override
	public void onCreate() {
		// Reads preferences only when nothing is loaded yet, so data already pushed through
		// setData is kept.
		if (countData() == 0) {
			SharedPreferences prefs = SoccerUtils.getPreferences(this.context);
			setData (prefs != null ? prefs.getString("com.zennoria.widget.matches.list.DATA", null) : null);
			WidgetMatches.log ("Adapter.onCreate() data loaded from preferences count=" + countData());
		}
	}
	
    @Override
    public void onDataSetChanged() {
    

    	WidgetMatches.log ("onDataSetChanged() count=" + countData());
    	
    	// Runs on every refresh of the widget list, before the rows are rebuilt.
    	WidgetMatches.setAlarmGetList (this.context, this.widgetId, 0);
    	
    	if (this.shields != null) {
    		// Re-reads "no_shields" on each refresh, so a change takes effect without recreating
    		// the factory; false when unset.
    		this.shields.noShields = SoccerUtils.getPreferences (this.context).getBoolean("no_shields", false);
    	}
    	
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return partidos == null ? 0 : partidos.length();
    }
    
    private void setShield (RemoteViews rv, int id, int team) {
    	String url = SoccerUtils.getTeamPictureURL(this.context, team, false);
    	// Every shield URL gets the "?widget&" suffix and is handed to the downloader together
    	// with the team id.
    	shields.downloadToWidget(rv, id, url + "?widget&", team);
    }

    @Override
    public RemoteViews getViewAt(int position) {

    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_matches_list_item);
    	
    	try {
    		JSONObject partido = partidos.getJSONObject(position);
    		// Rows with estado 4 show the hour from fecha and hora in smaller gray text. Other
    		// rows show resultado, with asterisks removed, in larger black text.
    		int estado = partido.optInt("estado", 0);
    		remoteViews.setTextViewText(R.id.wm_equipo_1, partido.optString("equipo_1"));
    		remoteViews.setTextViewText(R.id.wm_equipo_2, partido.optString("equipo_2"));

	    	if (estado == 4) {
	    		remoteViews.setTextViewText(R.id.wm_resultado, sdu.dateLocalHour(partido.getString("fecha"), partido.getString("hora")));
	    	}
	    	else {
	    		remoteViews.setTextViewText(R.id.wm_resultado, partido.optString("resultado").replace("*", ""));
	    	}
	    	
	    	remoteViews.setTextColor(R.id.wm_resultado, (estado == 4? Color.GRAY : Color.BLACK));
	    	
	    	// setTextViewTextSize exists only from API 16, so older devices keep the size set in
	    	// the layout.
	    	if (	 Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
		    	remoteViews.setTextViewTextSize(R.id.wm_resultado, TypedValue.COMPLEX_UNIT_SP, (estado == 4? 14f : 18f));
	    	}
	    	
	    	setShield (remoteViews, R.id.wm_escudo_1, partido.optInt ("id_equipo_1"));
	    	setShield (remoteViews, R.id.wm_escudo_2, partido.optInt ("id_equipo_2"));
	    	
			String minuto = partido.optString("tiempo");
			// The minute label shows only for estado 2, and is hidden once tiempo reads "FT".
			if (estado == 2 && !minuto.equals("FT"))  {
		    	remoteViews.setViewVisibility(R.id.wm_minuto, View.VISIBLE);
		    	remoteViews.setTextViewText(R.id.wm_minuto, minuto);
			}
			else {
		    	remoteViews.setViewVisibility(R.id.wm_minuto, View.GONE);
			}
	    	
			Intent senderIntent = new Intent(context, Loader.class);
			// Appending the match id gives each row a distinct action. The whole match JSON goes
			// along as an extra for Loader.
			senderIntent.setAction("com.zennoria.pro.soccer.loader.SHOW_MATCH." + partido.optString("id"));
			senderIntent.putExtra("com.zennoria.pro.soccer.loader.JSON_MATCH_DATA", partido.toString());

			remoteViews.setOnClickFillInIntent(R.id.wm_match_container, senderIntent);
			
			// previous stays null on the first row; the position checks below short-circuit before it
			// is read.
			JSONObject previous;
			if (position == 0) {
				previous = null;
			}
			else {
				previous = partidos.getJSONObject(position - 1);
			}
			
			String gv = partido.getString("gv");
			
			// The tournament header shows on the first row and whenever gv changes. The text
			// before the first colon picks the flag, and the rest, uppercased, is the title:
			// "xx:cup" gives flag key "xx" and title "CUP".
			if (position != 0 && gv.equals(previous.getString("gv"))) {
				remoteViews.setViewVisibility(R.id.wm_grupo, View.GONE);				
			}
			else {
				remoteViews.setViewVisibility(R.id.wm_grupo, View.VISIBLE);				

				remoteViews.setTextViewText(R.id.wm_torneo, gv.replaceAll("^[a-z\\-]+:", "").toUpperCase());
				remoteViews.setImageViewResource(R.id.wm_flag, SoccerUtils.flagId (context, gv.substring(0, gv.indexOf(":"))));
			}
			
			// The day line shows on the first row and after any change of gv2 or gv, so each new
			// tournament restarts its dates. Hyphens in the formatted date become dots.
			if (position == 0 || !partido.getString("gv2").equals(previous.getString("gv2")) || !gv.equals(previous.getString("gv"))) {
				remoteViews.setViewVisibility(R.id.wm_dia, View.VISIBLE);				
				remoteViews.setTextViewText(R.id.wm_dia, sdu.dateLong (partido.getString("gv2")).replace("-", "."));
			}
			else {
				remoteViews.setViewVisibility(R.id.wm_dia, View.GONE);
			}
			
			return remoteViews;
		}
		catch (Exception e) {
			WidgetMatches.log ("widget shield error");
			e.printStackTrace();
		}    	
		
		return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the platform use its default loading view.
        return (null);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
    	// Ids are list positions, so after a refresh an id refers to whatever match now sits at
    	// that position.
    	return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
