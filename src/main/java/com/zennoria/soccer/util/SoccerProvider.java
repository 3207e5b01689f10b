/*
 * Builds query URLs for one configurable soccer data server, downloads them in the background with
 * GetURLContents, and routes each response to the list adapter or JSONAsyncActivity that requested
 * it. Each public sync method stores an action code and its target (adapter, expandable adapter
 * and list, or JSON listener), then calls a private download method. That method starts a task
 * tagged with the current action. onTaskComplete receives that tag back, parses the text for the
 * matching branch, and resets the action to ACTION_NONE. The targets live in single fields, so a
 * sync started before an earlier one completes replaces the stored targets. The server address is
 * static and shared by every instance.
 */
package com.zennoria.soccer.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;

import com.zennoria.Application;
import com.zennoria.soccer.R;
import com.zennoria.soccer.adapter.MatchCommentaryAdapter;
import com.zennoria.soccer.adapter.MatchLineUp2Adapter;
import com.zennoria.soccer.adapter.MatchPlayerStatsAdapter;
import com.zennoria.soccer.adapter.PlayerMatchStatsAdapter;
import com.zennoria.soccer.adapter.PlayersExpandableAdapter;
import com.zennoria.soccer.adapter.SeasonsExpandableAdapter;
import com.zennoria.soccer.adapter.TeamsExpandableAdapter;
import com.zennoria.soccer.database.SoccerDBUtil;

import java.net.URI;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoccerProvider implements AsyncTaskListener
{
    /**
     * Static and shared by every instance: the constructor overwrites it from the "url"
     * preference, and setBaseURL and fixBaseUrl rewrite it in place.
     */
    public static String baseURL  = "https://soccer-api.example/soccer";
/**
 * Used when the stored address matches the legacy server, or when preferences cannot be read in
 * the static getters.
 */
private static final String URL_BASE = "https://soccer-api.example/soccer";
/**
 * Filled lazily by getShieldsURL, or set directly through setShieldURL, which applies the same
 * https and port normalization as fixBaseUrl.
 */
private static String shieldURL;

    /**
     * Preference key prefix joined with a season id, e.g. season 42 reads
     * "season_filter_selected_42"; the stored value is sent as the sfs query parameter.
     */
    public static final String MAIN_SEASON_FILTER_SELECTED = "season_filter_selected_";

    public static String OPTION_FINISH_NOTIFY  = "com.zennoria.pro.soccer.FINISH_NOTIFY";
    public static String OPTION_FINISH_CONTEXT = "com.zennoria.pro.soccer.FINISH_CONTEXT";

    public static String JSON_DATA = "com.zennoria.pro.soccer.JSON_DATA";

    public static String USER      = "com.zennoria.pro.soccer.USER";
    public static String PASS      = "com.zennoria.pro.soccer.PASS";

    private Context context;

    /**
     * The action code selects the onTaskComplete branch. It travels with each task because the
     * download methods pass getAction() to GetURLContents.
     */
    private final int ACTION_NONE                 =  0;
    private final int ACTION_SHOW_ACTIVITY        =  1;
    private final int ACTION_SYNC_MATCHES         =  2;
    private final int ACTION_SYNC_PLAYER_MATCHES  =  3;
    private final int ACTION_SYNC_TEAM_MATCHES    =  5;
    private final int ACTION_SYNC_SEASONS         =  6;
    private final int ACTION_SYNC_MPS             =  7;
    private final int ACTION_SYNC_TEAMS           =  9;
    private final int ACTION_SYNC_TEAM_PLAYERS    = 10;
    private final int ACTION_SYNC_PMS             = 11;
    private final int ACTION_SYNC_LIVE_MATCHES    = 13;
    private final int ACTION_SYNC_MATCH_COMMENTARY = 16;
    private final int ACTION_SYNC_MATCH_LINEUP_2   = 17;
    private final int ACTION_SYNC_CURRENT_MATCHES = 19;
    private final int ACTION_SYNC_UPDATE_MATCHES  = 20;
    private final int ACTION_SYNC_DAY_MATCHES     = 22;
    private final int ACTION_SYNC_WIDGET_MATCHES  = 23;

    /**
     * Offset for caller-defined requests: syncJSON stores ACTION_SYNC_JSON + id, and the default
     * branch subtracts it again, so id 3 travels as 1000003 and comes back as 3.
     */
    public    final int ACTION_SYNC_JSON          = 1000000;

    /**
     * Both progress views are looked up lazily by getProgress and cached once found.
     */
    private View matchProgress;
    private View abProgress;

    private SoccerDBUtil dbu;
	/**
	 * Only the most recently started task; each download replaces it, and cancel() acts on it
	 * alone.
	 */
	private GetURLContents guc;

    private BaseAdapter adapter;
    private SoccerExpandableAdapter exAdapter;
    private ExpandableListView exListView;
    private JSONAsyncActivity jsonActivity;
    private int action  = ACTION_NONE;

    /**
     * When non-null, showActivity hands this cached text straight to onTaskComplete instead of
     * downloading.
     */
    private String JSONMatches;

    /**
     * Device zone offset in seconds, sent as the off parameter. The default zone's offset is taken
     * at the current instant shifted by London's current offset in milliseconds. For a device at
     * UTC+2 that is 7200000 ms / 1000 = 7200.
     */
    public final int timeZoneOffset  = (TimeZone.getDefault().getOffset(System.currentTimeMillis() +
    										TimeZone.getTimeZone("Europe/London").getOffset(System.currentTimeMillis()))) / 1000;

    /**
     * Returns only the action bar spinner; filling matchProgress is a side effect that
     * startProgress and endProgress rely on. Any exception, such as a context that is not an
     * Activity or a missing header, yields null, which disables progress display.
     */
    private View getProgress() {

        try {

            View activityHeader = ((Activity)context).findViewById(R.id.activityHeader);

            if (abProgress == null) {
                abProgress = activityHeader.findViewById(R.id.abProgressBar);
            }

            if (matchProgress == null) {
                View v = activityHeader.findViewById(R.id.matchProgressContainer);
                // The match spinner is captured only while its container is visible; otherwise it
                // stays null and is looked up again on the next call.
                if (v != null && v.getVisibility() == View.VISIBLE) {
                    matchProgress = v.findViewById(R.id.matchProgressBar);
                }else {
                    matchProgress = null;
                }
            }

            return abProgress;

        }catch(Exception e) {
            return null;
        }

    }

    /**
     * Reading the "url" preference here changes baseURL for all instances. If preferences cannot
     * be read, the current static value is kept and the failure is only logged in debug builds.
     */
    public SoccerProvider(Context context, Bundle data) {
		super();
		this.context = context;
        dbu = new SoccerDBUtil(context);

        try {

            SharedPreferences prefs = SoccerUtils.getPreferences(context);

            baseURL = prefs.getString("url",baseURL);
            fixBaseUrl();

        }catch(Exception e) {
            if (Application.debug)Log.d("debug", "no preferences");
        }


    }

    // Replaces the legacy server address; on Android 9+ forces https and drops explicit ports
    private static void fixBaseUrl() {
        if (baseURL.contains("203.0.113.10")) {
            baseURL = URL_BASE;
        }else if (Build.VERSION.SDK_INT >= 28) {
            baseURL = baseURL.replace("http://","https://");
            baseURL = baseURL.replace(":81","");
            baseURL = baseURL.replace(":80","");
        }
    }

    /**
     * Drops every held reference and finalizes the download task and database helper, so the
     * instance is unusable afterwards.
     */
    @Override
    public void finalize(){
    	context = null;
        matchProgress = null;
        abProgress = null;
    	if (guc != null)guc.finalize();
    	guc = null;
    	if (dbu != null)dbu.finalize();
    	dbu = null;        

        JSONMatches = null;
        adapter = null;
        exAdapter = null;
        exListView = null;
        jsonActivity = null;
    }

    /**
     * Writes the shared static address without the normalization that fixBaseUrl performs.
     */
    public void setBaseURL(String url) {
        baseURL = url;
    }

    public static void setShieldURL(String url) {
    if (Build.VERSION.SDK_INT >= 28) {
        url = url.replace("http://","https://");
        url = url.replace(":81","");
        url = url.replace(":80","");
    }

        shieldURL = url;
    }

    /**
     * Loads from preferences only when the address is null. A missing "url" preference then yields
     * the null default, fixBaseUrl throws on it, and the catch falls back to URL_BASE.
     */
    public static String getBaseURL(Context context) {

    if (baseURL == null) {
        try {
            SharedPreferences prefs = SoccerUtils.getPreferences(context);

                baseURL = prefs.getString("url",baseURL);
                fixBaseUrl();
        }catch(Exception e) {
            if (Application.debug)Log.d("debug", "debug: no preferences");
            baseURL = URL_BASE;
        }
    }

        return baseURL;

    }

    /**
     * The default is the base address plus "/shields", passed through setShieldURL for
     * normalization; a preferences failure uses URL_BASE plus "/shields".
     */
    public static String getShieldsURL(Context context) {

    if (shieldURL == null) {

        try {
            SharedPreferences prefs = SoccerUtils.getPreferences(context);

                setShieldURL(prefs.getString("url_shield",getBaseURL(context) + "/shields"));
        }catch(Exception e) {
            if (Application.debug)Log.d("debug", "debug: no preferences");
            setShieldURL(URL_BASE + "/shields");
        }

    }

        return shieldURL;

    }

    private void setAction(int action) {
        this.action = action;
    }

    private int getAction() {
        return this.action;
    }

    /**
     * getProgress() must run first because it fills matchProgress. Nothing is shown while the
     * full-screen waitView is visible, and the match spinner takes priority over the action bar
     * one.
     */
    private void startProgress() {

        if (getProgress() != null && context != null) {

            View v = ((Activity)context).findViewById(R.id.waitView);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return;
            }

            if (matchProgress != null) {
                matchProgress.setVisibility(View.VISIBLE);
            }else {
                abProgress.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Hides both spinners regardless of which one startProgress showed.
     */
    private void endProgress() {

        if (getProgress() != null) {
            abProgress.setVisibility(View.GONE);
            if (matchProgress != null)matchProgress.setVisibility(View.GONE);
        }

    }

    /**
     * The data string is appended as-is, e.g. "1,2" gives ".../data_317.php?s=fvs&fav=1,2".
     */
    public static String getURLFavSeasons(String data) {

        String url = baseURL + "/data_317.php?s=fvs&fav=";

        url += data;

        return url;

    }

    /**
     * The download methods share one pattern: build the URL, create a fresh GetURLContents with
     * this as listener, show progress, then execute tagged with the current action. The caller
     * must set the action first.
     */
    private void downloadMatchPlayerStats(int matchId) {

        String url = baseURL + "/data_317.php?s=mps&m=";

        url += String.valueOf(matchId);

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    private void downloadPlayerMatchStats(int playerId) {

        String url = baseURL + "/data_317.php?s=pms&p=";

        url += String.valueOf(playerId);

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * Adds the zone offset and the code from SoccerUtils.getIsoCod, e.g. season 5 at UTC+1 gives
     * "s=m&ss=5&off=3600&ic=..." plus that code.
     */
    private void downloadMatches(int seasonId, Boolean syncLiveMatches) {

        String url = baseURL + "/data_317.php?s=m&ss=";

        url += String.valueOf(seasonId);

    url += "&off=" + timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(context);

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    private void downloadPlayerMatches(int playerId) {

        String url = baseURL + "/data_317.php?s=pm&p=";

        url += String.valueOf(playerId);

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * Team id comes before season id in the query, followed by the same off and ic parameters as
     * downloadMatches.
     */
    private void downloadTeamMatches(int seasonId, int teamId, Boolean syncLiveMatches) {

        String url = baseURL + "/data_317.php?s=tm&t=";

        url += String.valueOf(teamId);

        url += "&ss=";

        url += String.valueOf(seasonId);

    url += "&off=" + timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(context);

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * Here the ic value comes from the caller rather than from SoccerUtils.getIsoCod.
     */
    private void downloadSeasons(String ic) {

        String url = baseURL + "/data_317.php?s=s";

    url += "&ic=" + ic;

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    private void downloadTeams(int seasonId) {

        // Stays empty when the season has no stored filter or the read fails, so the request still
        // goes out with "&sfs=".
        String sfs = "";

        try {
            sfs = SoccerUtils.getPreferences(context).getString(MAIN_SEASON_FILTER_SELECTED + seasonId, "");
        }catch(Exception e) {
            e.printStackTrace();
        }

        String url = baseURL + "/data_317.php?s=t&ss=" + String.valueOf(seasonId) + "&sfs=" + sfs;

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    private void downloadTeamPlayers(int teamId, int seasonId) {

        String url = baseURL + "/data_317.php?s=tp&t=";

        url += teamId;

        url += "&ss=";

        url += seasonId;

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * fvt and oct carry the database's favourite and hidden seasons. ol is "1" or "0" from
     * onlyLive. ids is always present but gets bookmarks only when the "view_bells" preference is
     * on.
     */
    private void downloadDayMatches(String date, Boolean onlyLive) {

        Boolean viewBells = false;

        try {
            viewBells = SoccerUtils.getPreferences(context).getBoolean("view_bells",false);
        }catch(Exception e) {
            e.printStackTrace();
        }

        String url = baseURL + "/data_317.php?s=dm&d=";

        url += date;

        url += "&fvt=" + dbu.getFavouriteSeasons();
        url += "&oct=" + dbu.getHiddenSeasons();

        url += "&off=" + timeZoneOffset;

        url += "&ic=" + SoccerUtils.getIsoCod(context);

        url += "&ol=";

        if (onlyLive) {
            url += "1";
        }else {
            url += "0";
        }

        url += "&ids=";

        if (viewBells) {
            url += dbu.getBookmarksToFilter();
        }

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * sfs is read only for a positive season id, so syncCurrentMatches (season 0, team 0) sends an
     * empty sfs. Bookmarks are added to ids only when "view_bells" is set.
     */
    private void downloadLiveMatches(Boolean onlyLive, int seasonId, int teamId) {

        String sfs = "";

        Boolean viewBells = false;

        try {

            SharedPreferences prefs = SoccerUtils.getPreferences(context);

            viewBells = prefs.getBoolean("view_bells", false);
            if (seasonId > 0) {
                sfs = prefs.getString(MAIN_SEASON_FILTER_SELECTED + seasonId, "");
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        String url = baseURL + "/data_317.php?s=lm&ss=";

        url += seasonId;

        url += "&t=";

        url += teamId;

        url += "&fvt=" + dbu.getFavouriteSeasons();
        url += "&oct=" + dbu.getHiddenSeasons();

        url += "&ol=";

        if (onlyLive) {
            url += "1";
        }else {
            url += "0";
        }

        url += "&off=" + timeZoneOffset;

        url += "&ic=" + SoccerUtils.getIsoCod(context);

        url += "&ids=";

        if (viewBells) {
            url += dbu.getBookmarksToFilter();
        }

        url += "&sfs=" + sfs;

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * Sets the action field directly and skips startProgress, so no activity views are touched.
     * Unlike the other list requests, it always sends bookmarks in ids; the result is handled by
     * the ACTION_SYNC_WIDGET_MATCHES branch.
     */
    public void downloadWidgetMatches(JSONAsyncActivity jsonActivity) {

        action = ACTION_SYNC_WIDGET_MATCHES;
        this.jsonActivity = jsonActivity;

        String url = baseURL + "/data_317.php?s=wm&ss=0&t=0";

        url += "&fvt=" + dbu.getFavouriteSeasons();
        url += "&oct=" + dbu.getHiddenSeasons();

        url += "&ol=" + "0";

        url += "&off=" + timeZoneOffset;

        url += "&ic=" + SoccerUtils.getIsoCod(context);

            url += "&ids="+dbu.getBookmarksToFilter();

        url += "&sfs=";

        guc = new GetURLContents(this, url);

        guc.executeOnExecutor(getAction());

    }

    private void downloadMatchCommentary(int matchId) {

        String url = baseURL + "/data_317.php?s=mc&m=";

        url += matchId;

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    private void downloadMatchLineUp2(int matchId) {

        String url = baseURL + "/data_317.php?s=mlu2&m=";

        url += matchId;

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * The caller's path is appended right after "?", so it must already be a query string such as
     * "s=x&id=1".
     */
    private void downloadJSON(String path) {

        String url = baseURL + "/data_317.php?";

        url += path;

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * Rebuilds the URL with the multi-argument URI constructor so illegal path characters get
     * percent-encoded. Example: "soccer/x y.php?a=1" is split on "/"; index 0 gives the scheme,
     * index 2 the host, and index 3 onward the path. The space becomes %20, and the "?" that URI
     * encoded as %3F is turned back into a query separator. If URI building fails, the unencoded
     * concatenation is fetched.
     */
    private void downloadJSONURL(String url) {

        url = baseURL + "/" + url;

        String[] split = url.split("/");
        String query = "";
        for(int i=3;i<split.length;i++) {
            query += "/" + split[i];
        }

        try {

        URI uri = new URI(split[0].replace(":",""), split[2], query, null);

            url = uri.toURL().toString();
            url = url.replace("%3F", "?");

        }catch(Exception e) {
            if (Application.debug)Log.d("debug", "debug: downloadJSONURL() " + e);
        }

        guc = new GetURLContents(this, url);

        startProgress();

        guc.execute(getAction());

    }

    /**
     * With a cached response the result is delivered synchronously. The ACTION_SHOW_ACTIVITY
     * branch does nothing beyond ending progress and resetting the action.
     */
    public void showActivity(int seasonId) {

        setAction(ACTION_SHOW_ACTIVITY);

        if (JSONMatches == null) {

            this.downloadMatches(seasonId, true);

        }else {

        	onTaskComplete(getAction(), "", JSONMatches);

        }

    }

    /**
     * Dispatches on the action passed back by the task, not on the field, so the tag captured at
     * execute time decides the branch. Progress is ended before parsing and the action reset
     * afterwards, on every path.
     */
    @Override
    public void onTaskComplete(int action, String url, String result) {

        boolean updated = false;

        endProgress();

        switch(action) {

            case ACTION_NONE:
                break;

            case ACTION_SHOW_ACTIVITY:
                break;

            // Catches every exception, including a failed cast when the stored adapter is of
            // another type.
            case ACTION_SYNC_MATCH_LINEUP_2:

                try {
                    ((MatchLineUp2Adapter)this.adapter).addAll(new JSONArray(result));

                }catch(Exception e) {
                    e.printStackTrace();
                }

                break;

            case ACTION_SYNC_CURRENT_MATCHES:
            case ACTION_SYNC_DAY_MATCHES:
            case ACTION_SYNC_MATCHES:
            case ACTION_SYNC_PLAYER_MATCHES:
            case ACTION_SYNC_TEAM_MATCHES:

                try {

                    // A null body is passed to addAll as null rather than skipped, so the adapter
                    // decides how a failed download appears.
                    final JSONObject json = result != null ? new JSONObject(result) : null;

                    exAdapter.addAll(json);
                }catch(JSONException e) {
                    e.printStackTrace();
                }

                break;

            case ACTION_SYNC_WIDGET_MATCHES:
                // No adapter is involved here. A null body is reported as a failure with url;
                // otherwise the raw text is passed on.
                if (jsonActivity != null) {
                    if (result == null) {
                        jsonActivity.onJSONFailed(action, url);
                    }else {
                        jsonActivity.onJSONRetrieved(action, result);
                    }
                }

                break;

            // These actions merge into rows already loaded through updAll, whereas the branch
            // above adds through addAll.
            case ACTION_SYNC_LIVE_MATCHES:
            case ACTION_SYNC_UPDATE_MATCHES:

                if (exAdapter != null) {

                    try {

                        final JSONObject json = result != null ? new JSONObject(result) : null;
                        exAdapter.updAll(json);

                    }catch(JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;


            case ACTION_SYNC_SEASONS:

                if (exAdapter != null) {

                    try {

                        final JSONArray json = result != null ? new JSONArray(result) : null;

                        final SeasonsExpandableAdapter adapter = (SeasonsExpandableAdapter)exAdapter;

                        // Computed before initialize, which runs next, so only a first fill (0
                        // groups) expands group 0 and a refresh keeps the user's expansion state.
                        updated = adapter.getGroupCount() != 0;

                        adapter.initialize(context);

                        adapter.addAll(json);

                        adapter.notifyDataSetChanged();

                        if (!updated) {
                            exListView.expandGroup(0);
                        }

                    }catch(JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;

            case ACTION_SYNC_TEAMS:
            	
                if (exAdapter != null) {

                    try {

                        final JSONObject json = result != null ? new JSONObject(result) : null;

                        final TeamsExpandableAdapter adapter = (TeamsExpandableAdapter) exAdapter;

                        adapter.addAll(exListView, json);

                        // firstLoad makes every group expand once; it is cleared afterwards so
                        // reloads leave expansion alone.
                        if (adapter.firstLoad) {
                            for (int i=0;i<adapter.getGroupCount();i++) {
                                exListView.expandGroup(i);
                            }
                        }

                        adapter.firstLoad = false;

                        // The change notification is sent only while the list is on screen.
                        if (exListView.isShown()) {
                            adapter.notifyDataSetChanged();
                        }

                    }catch(JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;

            case ACTION_SYNC_TEAM_PLAYERS:
                if (exAdapter != null) {

                    try {

                        final JSONArray json = result != null ? new JSONArray(result) : null;

                        final PlayersExpandableAdapter adapter = (PlayersExpandableAdapter) exAdapter;

                        adapter.initialize(context);

                        adapter.addAll(json);
                        adapter.notifyDataSetChanged();
                        // After each load the last group is expanded, e.g. 3 groups expands index
                        // 2; an empty result expands nothing.
                        if (adapter.getGroupCount() > 0)exListView.expandGroup(adapter.getGroupCount() - 1);

                    }catch(JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;

            case ACTION_SYNC_MPS:

                if (adapter != null) {

                    try {

                        final JSONArray json = result != null ? new JSONArray(result) : null;

                        final MatchPlayerStatsAdapter adapter = (MatchPlayerStatsAdapter)this.adapter;

                        // clear() before addAll makes each sync replace the rows instead of
                        // appending duplicates.
                        adapter.clear();
                        adapter.addAll(json);
                        adapter.notifyDataSetChanged();

                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;

            case ACTION_SYNC_PMS:

                if (adapter != null) {

                    try {

                        final JSONArray json = result != null ? new JSONArray(result) : null;

                        final PlayerMatchStatsAdapter adapter = (PlayerMatchStatsAdapter)this.adapter;

                        adapter.clear();
                        adapter.addAll(json);
                        adapter.notifyDataSetChanged();

                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;

            case ACTION_SYNC_MATCH_COMMENTARY:
                ((MatchCommentaryAdapter)this.adapter).addAll(result);
                break;

            default:
                // Codes below the offset that match no case are ignored. The catch also covers a
                // null jsonActivity, so a failure here is only printed.
                if (action >= ACTION_SYNC_JSON) {
                    try {
                        if (result == null) {
                            jsonActivity.onJSONFailed(action-ACTION_SYNC_JSON, url);
                        }else {
                            jsonActivity.onJSONRetrieved(action-ACTION_SYNC_JSON, result);
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                break;

        }

        System.gc();

        // Only later calls to getAction see this reset; the dispatch above already used the action
        // parameter.
        setAction(ACTION_NONE);

    }

    /**
     * Requires a download to have been started; it stops only the latest task, not earlier ones
     * still running.
     */
    public void cancel() {
    	guc.cancel();
    }

    public void removeMatches() {
    }

    public void saveMatches() {
    }

    /**
     * The public sync methods set the action before calling download, because the download method
     * tags its task with getAction().
     */
    public void syncMatchPlayerStats(MatchPlayerStatsAdapter adapter, int idMatch) {
		setAction(ACTION_SYNC_MPS);
		this.adapter = adapter;
		this.downloadMatchPlayerStats(idMatch);		
	}

	public void syncPlayerMatchStats(PlayerMatchStatsAdapter adapter, int idPlayer) {
		setAction(ACTION_SYNC_PMS);
		this.adapter = adapter;
		this.downloadPlayerMatchStats(idPlayer);		
	}

	/**
	 * The adapter and list are kept for onTaskComplete; a later sync replaces them even if this
	 * download is still running.
	 */
	public void syncMatches(SoccerExpandableAdapter exAdapter, ExpandableListView listView, int seasonId, Boolean syncLiveMatches) {

        setAction(ACTION_SYNC_MATCHES);
        this.exAdapter = exAdapter;
        this.exListView = listView;
 
    	this.downloadMatches(seasonId, syncLiveMatches);
        
    }

    public void syncPlayerMatches(SoccerExpandableAdapter exAdapter, ExpandableListView listView, int playerId) {

        setAction(ACTION_SYNC_PLAYER_MATCHES);
        this.exAdapter = exAdapter;
        this.exListView = listView;
 
    	this.downloadPlayerMatches(playerId);
        
    }

    public void syncTeamMatches(SoccerExpandableAdapter exAdapter, ExpandableListView listView, int seasonId, int teamId, Boolean syncLiveMatches) {

        setAction(ACTION_SYNC_TEAM_MATCHES);
        this.exAdapter = exAdapter;
        this.exListView = listView;
 
    	this.downloadTeamMatches(seasonId, teamId, syncLiveMatches);
        
    }

    public void syncSeasons(SoccerExpandableAdapter exAdapter, ExpandableListView exListView, String ic) {

        setAction(ACTION_SYNC_SEASONS);
        this.exAdapter = exAdapter;
        this.exListView = exListView;

        this.downloadSeasons(ic);

    }

    public void syncTeams(TeamsExpandableAdapter exAdapter, ExpandableListView exListView, int seasonId) {

        setAction(ACTION_SYNC_TEAMS);
        this.exAdapter = exAdapter;
        this.exListView = exListView;

        this.downloadTeams(seasonId);

    }

    public void syncTeamPlayers(PlayersExpandableAdapter exAdapter, ExpandableListView exListView, int teamId, int seasonId) {

        setAction(ACTION_SYNC_TEAM_PLAYERS);
        this.exAdapter = exAdapter;
        this.exListView = exListView;

        this.downloadTeamPlayers(teamId, seasonId);

    }

    /**
     * Always asks for live-only rows, and the result is merged through updAll.
     */
    public void syncLiveMatches(SoccerExpandableAdapter exAdapter, ExpandableListView exListView, int seasonId, int teamId) {

        setAction(ACTION_SYNC_LIVE_MATCHES);
        this.exAdapter = exAdapter;
        this.exListView = exListView;

    	this.downloadLiveMatches(true, seasonId, teamId);

    }

    public void syncDayMatches(SoccerExpandableAdapter exAdapter, ExpandableListView exListView, String date, Boolean onlyLive) {

        // onlyLive picks the merging branch: true tags the task ACTION_SYNC_LIVE_MATCHES (updAll),
        // while false tags it ACTION_SYNC_DAY_MATCHES (addAll).
        setAction(onlyLive ? ACTION_SYNC_LIVE_MATCHES : ACTION_SYNC_DAY_MATCHES);
        this.exAdapter = exAdapter;
        this.exListView = exListView;

        this.downloadDayMatches(date, onlyLive);

    }

    /**
     * Uses the live-match request with season 0 and team 0, but the ACTION_SYNC_CURRENT_MATCHES
     * tag routes the result to addAll.
     */
    public void syncCurrentMatches(SoccerExpandableAdapter exAdapter, ExpandableListView exListView, Boolean onlyLive) {

        setAction(ACTION_SYNC_CURRENT_MATCHES);
        this.exAdapter = exAdapter;
        this.exListView = exListView;

        this.downloadLiveMatches(onlyLive, 0, 0);

    }

    public void syncMatchCommentary(MatchCommentaryAdapter adapter, int idMatch) {

        setAction(ACTION_SYNC_MATCH_COMMENTARY);
        this.adapter = adapter;

        this.downloadMatchCommentary(idMatch);

    }

    public void syncMatchLineUp2(MatchLineUp2Adapter adapter, int idMatch) {

        setAction(ACTION_SYNC_MATCH_LINEUP_2);
        this.adapter = adapter;

        this.downloadMatchLineUp2(idMatch);

    }

    /**
     * id is returned unchanged to the activity's callbacks, e.g. id 7 is stored as 1000007 and
     * reported as 7.
     */
    public void syncJSON(JSONAsyncActivity activity, int id, String path) {

        setAction(ACTION_SYNC_JSON+id);
        this.jsonActivity = activity;

        this.downloadJSON(path);

    }

    /**
     * The path is relative to baseURL and is encoded by downloadJSONURL before fetching.
     */
    public void syncJSONURL(JSONAsyncActivity activity, int id, String path) {

        setAction(ACTION_SYNC_JSON+id);
        this.jsonActivity = activity;

        this.downloadJSONURL(path);

    }

}
