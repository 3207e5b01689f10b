/*
 * Shows one match's details as a set of swipeable tabs (players, line-up, events, stats, preview,
 * averages, chat, news), filled from a single match-data request. onCreate parses the match JSON
 * handed over in the intent and picks tabs from its "s" flags; each tab's onCreateView asks the
 * activity for data. updateMatchInfo either replays the cached response in lastData or starts a
 * network sync, and onJSONRetrieved stores the reply, refreshes jMatch and jSeason, pushes each
 * section into its fragment, draws the line-up field and re-arms timerTask. timerTask clears the
 * cache to force a refetch, a broadcast receiver triggers one at once, and secondsTask ticks the
 * live clock once a second. When the tab-defining flags change, the activity restarts itself with
 * the new match data.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.Application;
import com.zennoria.HabiMaterial;
import com.zennoria.SCTextView;
import com.zennoria.soccer.adapter.LineUpStatsAdapter;
import com.zennoria.soccer.adapter.MatchEventsAdapter;
import com.zennoria.soccer.adapter.MatchLineUp2Adapter;
import com.zennoria.soccer.adapter.MatchesAverageAdapter;
import com.zennoria.soccer.adapter.MatchesPreviewAdapter;
import com.zennoria.soccer.adapter.MatchesSummaryExpandableAdapter;
import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.item.MatchLineUp2Item;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchInfo extends SoccerFragmentActivity {

	/**
	 * Intent extra holding the match as a JSON string; onCreate parses it into jMatch, and a
	 * restart in onJSONRetrieved overwrites it with the latest "partido" object.
	 */
	public static final String EXTRA_MATCH_DATA = "com.zennoria.pro.soccer.match.info.JSON_DATA";
	/**
	 * Boolean extra; when true and the match "estado" is 4, the line-up tab, if present, is the
	 * one selected on open.
	 */
	public static final String EXTRA_MATCH_FROM_NOTIFICATION = "com.zennoria.pro.soccer.match.info.FROM_NOTIFICATION";
	
	/**
	 * Request id for a network sync; its reply is parsed into lastData and re-arms timerTask.
	 */
	private static final int JSON_MATCH_INFO = 1;
	/**
	 * Request id used to replay lastData without a network call; onJSONRetrieved skips parsing,
	 * and the finally block skips re-arming the timer and the subtitle.
	 */
	private static final int JSON_MATCH_INFO_DIRECT = 2;
	
	/**
	 * Last full response from the server; null means the next update must fetch. timerTask sets it
	 * to null to force a refresh.
	 */
	private JSONObject lastData = null; 
	private MatchUpdateReceiver mMatchUpdateReceiver;
	private JSONObject jMatch,jSeason;
	private SoccerDateUtil sdu;
	/**
	 * Fragment id of the tab that was current when a sync was sent, or -1 when none is in flight;
	 * while set, non-cached update requests are dropped, and on reply a changed tab triggers
	 * updateCurrent.
	 */
	private int syncingPage = -1;
	/**
	 * Sum of the ids of the flag-driven tabs (players, line-up, stats, preview); matchInfoChanged
	 * compares it with a recomputed sum to decide on a restart.
	 */
	private int tabsValue = 0;
	/**
	 * hashCode of the last drawn line-up JSON string; 0 means the field has not been drawn yet,
	 * which lets a tab switch or cached replay draw it.
	 */
	private int mLineupHash = 0;
    
  /**
   * Tab ids stored under the "ID" fragment argument; the positive ones are distinct powers of two,
   * so a sum such as 2 + 8 + 64 = 74 identifies one set of tabs, while the news ids are negative
   * and never summed.
   */
  static private final int FRAGMENT_EVENTS        = 1;
  static private final int FRAGMENT_LINEUP2       = 2;
  static private final int FRAGMENT_LINEUP        = 4;
  static private final int FRAGMENT_NEWS_1        = -1;
  static private final int FRAGMENT_NEWS_2        = -2;
  static private final int FRAGMENT_SUMMARY       = 8;
  static private final int FRAGMENT_COMMENTARY    = 16;
  static private final int FRAGMENT_PREVIEW       = 64;
  static private final int FRAGMENT_AVERAGE       = 128;
    
  /**
   * Events tab; keeps its inflated view for reuse when the pager asks again, and receives the
   * "eventos" array through setData.
   */
  static public class FragmentEvents extends Fragment {
    private MatchEventsAdapter  adapter;
    private View                view;

    public FragmentEvents() {
      // Store the fragment's ID.
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_EVENTS);
      setArguments(args);
    }

    /**
     * Clears the adapter and drops the view, after which setData returns at once.
     */
    @Override
    public void onDestroy() {
      if (adapter != null) {
        adapter.clear();
      }
      adapter       = null;
      view          = null;

      super.onDestroy();
    }

    /**
     * Does nothing until the view exists; otherwise appends the events and refreshes the match
     * header drawn in the first list row.
     */
    public void setData(JSONArray jaData) {
      if (view == null)
        return;

      ListView lvEventos = (ListView) view.findViewById(R.id.lvEventos);
      
      // Assumes onCreateView installed a MatchEventsAdapter on this list.
      MatchEventsAdapter mea = (MatchEventsAdapter) lvEventos.getAdapter();
      mea.addEvents(jaData);

      // The header is filled into the current row 0 before notifyDataSetChanged; with no rows laid
      // out yet it is skipped on this call.
      if (lvEventos.getChildCount() > 0)
        ((MatchInfo) getActivity()).setMatchHeader(lvEventos.getChildAt(0));

      mea.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

      // Reusing the stored view: it is removed from its old parent first, since a view with a
      // parent cannot be attached again.
      if (view != null) {
        if (view.getParent() != null)
          ((ViewGroup) view.getParent()).removeView(view);
  
        return view;
      }
      
      // Inflated without a parent so the same view can be returned and re-attached later.
      view = inflater.inflate(R.layout.match_events, null);

      ListView lvEventos = (ListView) view.findViewById(R.id.lvEventos);
      if (lvEventos.getAdapter() == null) {
        adapter = new MatchEventsAdapter(getActivity());
        lvEventos.setAdapter(adapter);
        lvEventos.setOnItemLongClickListener(new OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {
            final JSONObject item = (JSONObject) arg0.getItemAtPosition(pos);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Events with no player ("id_jugador" 0) get the options array named np; only the
            // first option (index 0) is acted on below.
            builder.setItems(item.optInt("id_jugador") == 0 ? R.array.options_match_events_np : R.array.options_match_events, new DialogInterface.OnClickListener() {
              // Maps an event action code to its notification string; for example "secondyellow"
              // gives the red-card text, "subst" gives injured or out depending on "extra", and
              // unknown codes give 0.
              private int getActionStringId(String action) {
                return action.equals("goal")||action.equals("penaltyshootout-scored")||action.equals("penalty-goal") ? R.string.notify_player_goal:
                  action.equals("penalty-missed")||action.equals("penaltyshootout-missed")||action.equals("penaltyshootout-saved") ? R.string.notify_player_penaltymissed :
                  action.equals("yellow") ? R.string.notify_player_yellow :
                  action.equals("red")||action.equals("secondyellow") ? R.string.notify_player_red:
                  action.equals("owngoal") ? R.string.notify_player_owngoal:
                  action.equals("subst") ? item.optString("extra").equals("injured") ? R.string.notify_player_injured:R.string.notify_player_out:
                  action.equals("assist") ? R.string.notify_player_assist:
                  action.equals("in") ? R.string.notify_player_in:
                  action.equals("start") ? R.string.notify_match_start:
                  action.equals("finish") ? R.string.notify_match_finish:0;
              }
              
              // Option 0 shares the event as plain text through a chooser.
              public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                  Intent intent = new Intent(Intent.ACTION_SEND);
                  String action = item.optString("accion");
                  // Start and finish events have no player or minute, so the text uses the match's
                  // current result.
                  if (action.equals("start") || action.equals("finish"))
                    intent.putExtra(Intent.EXTRA_TEXT, getString(getActionStringId(action)) + " | " + ((MatchInfo)getActivity()).getDescription(null) + ". " + getString(R.string.app_name) + " - https://app.example/share");
                  else {
                    String minuto = item.optString("minuto");
                    try {
                      // A numeric minute becomes "Min. 67"; a value such as "45+2" fails to parse
                      // and is kept as it came.
                      minuto = "Min. " + Integer.valueOf(minuto);
                    } catch (Exception e) {}
                    
                    int actionStringId = getActionStringId(action);
                    // Only goals and own goals quote the score at that event; for other actions
                    // null makes getDescription use the current match result.
                    String eventResult = actionStringId == R.string.notify_player_goal || actionStringId == R.string.notify_player_owngoal ? item.optString("resultado") : null;
                    
                    intent.putExtra(Intent.EXTRA_TEXT, "[" + minuto + "] " + item.optString("nombre") + " - " + getString(actionStringId) + " | " + ((MatchInfo)getActivity()).getDescription(eventResult) + ". " + getString(R.string.app_name) + " - https://app.example/share");
                  }
                  intent.setType("text/plain");
                  startActivity(Intent.createChooser(intent, getResources().getText(R.string.menu_share)));
                }
              }
            });
            builder.show();
            return true;
          }
        });
        lvEventos.setOnItemClickListener(new OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
            JSONObject item   = (JSONObject) arg0.getItemAtPosition(pos);
            String     action = item.optString("accion");
            // Start and finish rows have no player, so tapping them does nothing.
            if (!action.equals("start") && !action.equals("finish"))
              ((SoccerFragmentActivity)getActivity()).launchPlayer(item.optInt("id_jugador") + "");
          }
        });
      }
      
      ((MatchInfo) getActivity()).updateEvents(false);

      return view;
    }
  }
  
  /**
   * Player-list tab; its adapter is built with both team names and fed with the "alineacion_2"
   * array.
   */
  static public class FragmentLineUp2 extends Fragment {
    private MatchLineUp2Adapter adapter;
    private View                view;
    
    public FragmentLineUp2() {
      // Store the fragment's ID.
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_LINEUP2);
      setArguments(args);
    }
    
    @Override
    public void onDestroy() {
      if (adapter != null) {
        adapter.clear();
      }
      adapter  = null;
      view     = null;
      
      super.onDestroy();
    }

    /**
     * Does nothing before the view exists; otherwise appends the players to the adapter.
     */
    public void setData(JSONArray jaData) {
      if (view == null)
        return;
      
      ListView lvJugadores = (ListView) view.findViewById(R.id.lvJugadores);

      MatchLineUp2Adapter mlua = (MatchLineUp2Adapter) lvJugadores.getAdapter();
      mlua.addAll(jaData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      
      if (view != null) {
        if (view.getParent() != null)
          ((ViewGroup) view.getParent()).removeView(view);
  
        return view;
      }
      
      view = inflater.inflate(R.layout.match_lineup2, null);

      ListView lvJugadores = (ListView) view.findViewById(R.id.lvJugadores);
      // Team names are read once when the view is first built, so later updates of jMatch do not
      // relabel the list.
      try {
        JSONObject jMatch= ((MatchInfo) getActivity()).getMatch();
        adapter = new MatchLineUp2Adapter(getActivity(), jMatch.getString("equipo_1"), jMatch.getString("equipo_2"));
        lvJugadores.setAdapter(adapter);
      } catch (JSONException e1) {
      }
      lvJugadores.setOnItemClickListener(new OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
          // List items are MatchLineUp2Item; its "id" value is the player id launched.
          MatchLineUp2Item item = (MatchLineUp2Item) arg0.getItemAtPosition(pos);
          ((SoccerFragmentActivity)getActivity()).launchPlayer(item.get("id"));
        }
      });

      ((MatchInfo)getActivity()).updateLineUp2(false);
      
      return view;
    }
  }

  /**
   * Line-up field tab; it only inflates the layout, and the activity fills the field in
   * onJSONRetrieved.
   */
  static public class FragmentLineUp extends Fragment {
    private View        view;

    public FragmentLineUp() {
      // Store the fragment's ID.
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_LINEUP);
      setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    
      if (view != null) {
        if (view.getParent() != null)
          ((ViewGroup) view.getParent()).removeView(view);
  
        return view;
      }

      view = inflater.inflate(R.layout.match_lineup, null);
      // Devices at or below the Honeycomb API level get a gradient drawable as background for the
      // field and the message.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
        view.findViewById(R.id.tvLineUpNotAvailable).setBackgroundResource(R.drawable.bg_lineup_gradient);
        view.findViewById(R.id.luVwFieldBackground).setBackgroundResource(R.drawable.bg_lineup_gradient);
      }
      // tagChecked 0 means each team's field shows the starting players; the switch listener in
      // onJSONRetrieved flips it to 1, and line-up drawing reads it to show substitutes instead.
      view.findViewById(R.id.imLineUpButtonSubstitutes1).setTag(R.integer.tagChecked, 0);
      view.findViewById(R.id.imLineUpButtonSubstitutes2).setTag(R.integer.tagChecked, 0);

      return view;
    }
  }

  /**
   * Statistics tab with an expandable summary list and a row of detail selectors fed from
   * "sumadet".
   */
  static public class FragmentSummary extends Fragment {
    MatchesSummaryExpandableAdapter adapter;
    private View        view;

    public FragmentSummary() {
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_SUMMARY);
      setArguments(args);
    }

    @Override
    public void onDestroy() {
      if (adapter != null)
        adapter.clear();
      adapter   = null;
      view      = null;
      
      super.onDestroy();
    }

    /**
     * jaData is the "sumario" array and joData the "sumadet" object; the detail row is hidden when
     * joData is empty.
     */
    public void setData(JSONArray jaData, JSONObject joData) {
      if (view == null)
        return;

      ViewGroup lySumarioDetail = (ViewGroup) view.findViewById(R.id.lySumarioDet);
      if (joData.length() == 0)
        lySumarioDetail.setVisibility(View.GONE);
      
      else {
        lySumarioDetail.setVisibility(View.VISIBLE);
        // Child 0 is left as it is; children 1 to joData.length() are shown and the rest hidden,
        // so with 2 keys and 4 children, children 1 and 2 show and 3 hides.
        for (int i = 1; i < lySumarioDetail.getChildCount(); i++)
          lySumarioDetail.getChildAt(i).setVisibility(i <= joData.length() ? View.VISIBLE : View.GONE);
      }
       
      ExpandableListView lvSumarioEx = (ExpandableListView) view.findViewById(R.id.lvSumarioEx);
  
      MatchesSummaryExpandableAdapter msea = (MatchesSummaryExpandableAdapter) lvSumarioEx.getExpandableListAdapter();
      
      msea.setData(lvSumarioEx, jaData, joData);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      
      if (view != null) {
        if (view.getParent() != null)
          ((ViewGroup) view.getParent()).removeView(view);
  
        return view;
      }

      view = inflater.inflate(R.layout.match_summary, null);
      ExpandableListView lvSumarioEx = (ExpandableListView) view.findViewById(R.id.lvSumarioEx);
      if (lvSumarioEx.getExpandableListAdapter() == null) {
        adapter = new MatchesSummaryExpandableAdapter();
        lvSumarioEx.setAdapter(adapter);
      }

      // Tapping a detail selector sends its text to the adapter as the detail item and highlights
      // that selector while resetting the others to the normal list background.
      OnClickListener detailClick = new OnClickListener() {
        @Override
        public void onClick(View tv) {
          // The adapter is null once the fragment is destroyed, so late clicks are ignored.
          if (adapter == null)
            return;
            
          adapter.setDetailItem(((TextView)tv).getText().toString());
          
          ViewGroup lySumarioDetail = (ViewGroup) view.findViewById(R.id.lySumarioDet);
          for (int i = 0; i < lySumarioDetail.getChildCount(); i++)
            lySumarioDetail.getChildAt(i).setBackgroundResource(SoccerUtils.getThemeResource(getActivity(), lySumarioDetail.getChildAt(i) == tv ? R.attr.item_highlight:R.attr.listItemDrawable));
        }
      };
      ViewGroup lySumarioDetail = (ViewGroup) view.findViewById(R.id.lySumarioDet);
      for (int i = 0; i < lySumarioDetail.getChildCount(); i++)
        lySumarioDetail.getChildAt(i).setOnClickListener(detailClick);

      ((MatchInfo)getActivity()).updateSummary(false);
      
      return view;
    }
  }

  /**
   * Preview tab; the adapter is created on the first setData and updated in place after that.
   */
  static public class FragmentPreview extends Fragment {
    MatchesPreviewAdapter adapter;
    private View        view;

    public FragmentPreview() {
      // Store the fragment's ID.
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_PREVIEW);
      setArguments(args);
    }

    @Override
    public void onDestroy() {
      if (adapter != null)
        adapter.clear();
      adapter = null;
      view = null;
      
      super.onDestroy();
    }

    public void setData(JSONObject joData) {
      if (view == null)
        return;

      ListView lvPreview = (ListView) view.findViewById(R.id.lvPreview);
      
      MatchesPreviewAdapter mpa = (MatchesPreviewAdapter) lvPreview.getAdapter();
      // Keeps the field in step with the list's adapter so onDestroy can clear it; on the very
      // first call this is still null.
      adapter = mpa;
      if (mpa == null)
        lvPreview.setAdapter(new MatchesPreviewAdapter(joData));
      else
        mpa.setPreview(joData);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      
      if (view != null) {
        if (view.getParent() != null)
          ((ViewGroup) view.getParent()).removeView(view);
  
        return view;
      }
      
      view = inflater.inflate(R.layout.match_preview, null);
      
      ((MatchInfo)getActivity()).updatePreview(false);

      return view;
    }
  }

  /**
   * Averages tab; the same create-once, update-in-place pattern as the preview tab, with averages
   * and results arrays.
   */
  static public class FragmentAverage extends Fragment {
    private MatchesAverageAdapter    adapter;
    private View             view;

    public FragmentAverage() {
      // Store the fragment's ID.
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_AVERAGE);
      setArguments(args);
    }

    @Override
    public void onDestroy() {
      if (adapter != null)
        adapter.clear();
      adapter  = null;
      view     = null;
      
      super.onDestroy();
    }

    public void setData(JSONArray joData, JSONArray joResults) {
      if (view == null)
        return;
      
      ListView lvAverage = (ListView) view.findViewById(R.id.lvAverage);

      MatchesAverageAdapter maa = (MatchesAverageAdapter) lvAverage.getAdapter();
      adapter = maa;
      
      if (maa == null)
        lvAverage.setAdapter(new MatchesAverageAdapter(joData, joResults));
      else
        maa.setAverages(joData, joResults);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      
      if (view != null) {
        if (view.getParent() != null)
          ((ViewGroup) view.getParent()).removeView(view);
  
        return view;
      }
      
      view = inflater.inflate(R.layout.match_average, null);
      
      ((MatchInfo)getActivity()).updateAverage(false);

      return view;
    }
  }

  /**
   * Builds the tab set from the match flags, wires the pager and title indicator, and defers
   * per-tab loading to the page listener.
   */
  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_match_info);

	  // Setup navigation drawer
    setUpNavigationDrawer();
    // Superclass settings for the menu resource and the bookmark type used with this match's id.
    menuResId           = R.menu.activity_match_info;
    bookmarkType        = "match";
		
		Bundle extras = getIntent().getExtras();

		// If the extra is missing or not valid JSON, jMatch stays null, the next block fails, no
		// tab is added and the activity finishes.
		try {
	    jMatch = new JSONObject(extras.getString(EXTRA_MATCH_DATA));
			
	    sdu = new SoccerDateUtil(getResources());
	  } catch (Exception e) {
	    e.printStackTrace();
	  }

		FragmentManager mFragmentManager = getSupportFragmentManager();
		mTabsAdapter	= new TabsAdapter(this, mFragmentManager);

		// Index of the page to open on; -1 falls back to page 0.
		int     tabSelected                 = -1;
	  try {
	    int estado = jMatch.getInt("estado");
	    
	    tabsValue = 0;
	    
      // Tabs are added in a fixed order: players, line-up, events, stats, preview, averages, chat,
      // news 1, news 2. After a state restore the existing fragment is reused so it keeps its
      // state; otherwise a new one is made.
      if (jMatch.optString("lu2").equals("s")) {
        Fragment     fragment   = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_LINEUP2);
        mTabsAdapter.addItem(fragment == null ? new FragmentLineUp2() : fragment, getString(R.string.title_players));
        tabsValue += FRAGMENT_LINEUP2;
      }

	    if (jMatch.optString("lu").equals("s")) {
	      // getCount() before the add is the index the line-up tab is about to take.
	      if (estado == 4 && extras.getBoolean(EXTRA_MATCH_FROM_NOTIFICATION))
	        tabSelected = mTabsAdapter.getCount();
	      Fragment     fragment   = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_LINEUP);
	      mTabsAdapter.addItem(fragment == null ? new FragmentLineUp() : fragment, getString(R.string.title_lineup));
	      tabsValue += FRAGMENT_LINEUP;
	    }
	    // The events tab also appears for "estado" 2 or lower even without the "ev" flag; it is
	    // not counted in tabsValue.
	    if (jMatch.optString("ev").equals("s") || estado <= 2) {
	      if (tabSelected < 0)
	        tabSelected = mTabsAdapter.getCount();
        Fragment  fragment = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_EVENTS);
        mTabsAdapter.addItem(fragment == null ? new FragmentEvents() : fragment, getString(R.string.title_events));
	    }
  		if (jMatch.optString("su").equals("s")) {
  		  Fragment  fragment = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_SUMMARY);
  		  mTabsAdapter.addItem(fragment == null ? new FragmentSummary() : fragment, getString(R.string.title_stats));
        tabsValue += FRAGMENT_SUMMARY;
      }
  		{
  		  // The preview tab is always added; for "estado" 4 with nothing chosen yet it is
  		  // selected, at count minus one after the add.
  		  Fragment  fragment = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_PREVIEW);
		    mTabsAdapter.addItem(fragment == null ? new FragmentPreview() : fragment, getString(R.string.title_preview));
		    if (estado == 4 && tabSelected < 0)
		      tabSelected = mTabsAdapter.getCount() - 1;
        tabsValue += FRAGMENT_PREVIEW;
      }
		  // The averages tab is not counted in tabsValue, so a change of the "av" flag alone never
		  // restarts the activity.
		  if (jMatch.optString("av").equals("s")) {
		    Fragment  fragment = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_AVERAGE);
		    mTabsAdapter.addItem(fragment == null ? new FragmentAverage() : fragment, getString(R.string.title_average));
      }

      // The chat tab depends only on a user preference; its channel is built from the match id.
      if (mPreferences.getBoolean("chat_service", false)) {
        chatChannel = "chat_match_" + jMatch.optString("id");
        Fragment  fragment = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_CHAT);
        mTabsAdapter.addItem(fragment == null ? new FragmentChat() : fragment, getString(R.string.title_chat));
      }

		  if (jMatch.optString("n1").equals("s")) {
		    Fragment  fragment = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_NEWS_1);
		    // News fragments are keyed by the match id and the team id joined with "|", one per
		    // team.
		    mTabsAdapter.addItem(fragment == null ? NewsAdapter.FragmentNews.getInstance("match", jMatch.optString("id") + "|" + jMatch.getInt("id_equipo_1"), FRAGMENT_NEWS_1) : fragment, getString(R.string.title_news) + ": " + jMatch.getString("equipo_1"));
      }
  		if (jMatch.optString("n2").equals("s")) {
        Fragment  fragment = savedInstanceState == null ? null : getFragmentById(mFragmentManager, FRAGMENT_NEWS_2);
        mTabsAdapter.addItem(fragment == null ? NewsAdapter.FragmentNews.getInstance("match", jMatch.optString("id") + "|" + jMatch.getInt("id_equipo_2"), FRAGMENT_NEWS_2) : fragment, getString(R.string.title_news) + ": " + jMatch.getString("equipo_2"));
      }
	    
	  } catch (Exception e1) {
	    e1.printStackTrace();
	  }
	  
	  // finish() does not return, so the pager below is still set up before the activity closes.
	  if (mTabsAdapter.getCount() == 0) {
	    Toast.makeText(this, getString(R.string.message_without_information), Toast.LENGTH_SHORT).show();
	    finish();
	  }
	  
		mViewPager  = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);

	  TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);
	  titleIndicator.setViewPager(mViewPager, tabSelected >= 0 ? tabSelected : 0);
	  // Per-tab work runs only once the pager settles: onPageSelected records the target tab id in
	  // old, and an idle scroll state with the same tab current triggers the switch below.
	  titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    private int old = -1;
	    
      @Override
      public void onPageScrollStateChanged(int arg0) {
        Fragment frag     = mTabsAdapter.getItem(mViewPager.getCurrentItem());
        int      fragId   = frag.getArguments().getInt("ID");
        if (arg0 == ViewPager.SCROLL_STATE_IDLE && old == fragId) {
          // The feed switch is only shown on the news tabs.
          findViewById(R.id.changeFeed).setVisibility(fragId == FRAGMENT_NEWS_1 || fragId == FRAGMENT_NEWS_2 ? View.VISIBLE : View.GONE);
          // Manually set Fragment data
          switch (fragId) {
            // Entering the line-up tab shows the field and draws it if nothing has been drawn yet.
            case FRAGMENT_LINEUP:
              View v = getFragmentById(FRAGMENT_LINEUP).getView();
              if (v == null)
                return;
              // Show the field and hide the not available message
              v.findViewById(R.id.svLineUp).setVisibility(View.VISIBLE);
              v.findViewById(R.id.tvLineUpNotAvailable).setVisibility(View.GONE);
              if (mLineupHash == 0)
                updateLineUp(false);
              break;
            case FRAGMENT_NEWS_1:
            case FRAGMENT_NEWS_2:
              ((NewsAdapter.FragmentNews)frag).readCountry();
              break;
            case FRAGMENT_COMMENTARY:
              ListView lvComentario = (ListView) findViewById(R.id.lvComentarios);
              // Commentary loads only while its list is empty.
              if (lvComentario != null && lvComentario.getCount() == 0) {
                updateCommentary(false);
              }
              break;
          }
        }
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {}

      @Override
      public void onPageSelected(int position) {
        old = getCurrentFragmentId();
      }
	  });
	}
	
  /**
   * Registers the match-update receiver once; onStop unregisters it and clears the field, so each
   * start and stop pair registers exactly once.
   */
  @Override
  protected void onStart() {
	  super.onStart();
	  
	  setTitle(R.string.title_activity_match_info);

    //Listen changes in matches
    if (mMatchUpdateReceiver == null) {
      try {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennoria.ACTION_MATCH_UPDATE");
        mMatchUpdateReceiver = new MatchUpdateReceiver();
        registerReceiver(mMatchUpdateReceiver, filter);
      } catch (Exception e) {
        if (Application.debug) e.printStackTrace();
      }
    }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    // Unregister receivers
    if (mMatchUpdateReceiver != null) {
      unregisterReceiver(mMatchUpdateReceiver);
      mMatchUpdateReceiver = null;
    }
  }

	/**
	 * Removes any pending refresh and drops the match data before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (mHandler != null)
			mHandler.removeCallbacks(timerTask);
		timerTask = null;
		secondsTask = null;
		jMatch = null;
		jSeason = null;
		lastData = null;
		sdu = null;
		
		super.onDestroy();
	}
	
  /**
   * When the line-up stats overlay is open, Back closes it instead of leaving the activity.
   */
  @Override
  public void onBackPressed() {
    Fragment currentFrag = getCurrentFragment();
    if (currentFrag != null && currentFrag instanceof FragmentLineUp && currentFrag.getView() != null) {
      View materialFrame = currentFrag.getView().findViewById(R.id.materialLineUpStats);
      if (materialFrame != null && materialFrame.getVisibility() == View.VISIBLE) {
        HabiMaterial.revealMaterialOverlay(materialFrame, currentFrag.getView().findViewById(R.id.materialFragment), false);
        return;
      }
    }
    super.onBackPressed();
  }

	/**
	 * Fills a header view (the first events row) with season, date, teams, score, clock,
	 * aggregate, crests, notification icons and the mini line-up; a JSON error in the outer block
	 * stops filling at that point.
	 */
	public void setMatchHeader(View v) {
		try {
		  // Season
			TextView ne = (TextView) v.findViewById(R.id.NombreTemporada);
			// Each "/20" in the period becomes "/", shortening the second part of a two-part
			// period.
			ne.setText(jSeason.getString("nombre").toUpperCase() + " " + jSeason.getString("periodo").replaceAll("\\/20", "/"));
			ne.setTag(jSeason.getString("id_torneo"));
			((ImageView)v.findViewById(R.id.BanderaTemporada)).setImageResource(SoccerUtils.flagId(this, jSeason.getString("pais")));
      // The tournament bell depends on the notifications preference, which defaults to on, and on
      // the bookmark state for the tournament id.
      if (mPreferences.getBoolean("notifications_service", true))
        v.findViewById(R.id.NotificacionActivada).setVisibility(dbu.isBookmarkedAndNotifies(3, jSeason.getInt("id_torneo")) ? View.VISIBLE : View.GONE);
      else
        v.findViewById(R.id.NotificacionActivada).setVisibility(View.GONE);
			
      // Time of match
      String matchTime = jMatch.optString("ph");
      String matchDate = jMatch.getString("fecha");
      try {
        matchDate = sdu.dateLocalDate(jMatch.getString("fecha"), jMatch.getString("hora"));
      } catch (Exception e) {}
      // A non-empty "ph" value replaces the date; otherwise the localized date is shown, or the
      // raw "fecha" if conversion failed.
      matchTime = !matchTime.equals("") ? matchTime.toUpperCase() : matchDate;
			((TextView)v.findViewById(R.id.FechaCabecera)).setText(matchTime);

		  // Result and home&away teams
			String resultado = jMatch.getString("resultado");
			// The asterisk marks which team is printed bold: at index 0 the home team ("*2:1"),
			// later the away team ("2:1*"), and with no asterisk (-1) neither.
			int    posAste   = resultado.indexOf("*");
			resultado = resultado.replace("*", "");
			
			TextView eq1 = (TextView) v.findViewById(R.id.Equipo1);
			eq1.setText(jMatch.getString("equipo_1"));
			((SCTextView)eq1).setTypefaceStyle(posAste == 0 ? Typeface.BOLD:Typeface.NORMAL);
			
			TextView eq2 = (TextView) v.findViewById(R.id.Equipo2);
			eq2.setText(jMatch.getString("equipo_2"));
			((SCTextView)eq2).setTypefaceStyle(posAste > 0 ? Typeface.BOLD:Typeface.NORMAL);
			
			TextView rs = (TextView) v.findViewById(R.id.Resultado);
			// A result without a colon has no score yet, so "vs" is shown.
			if (resultado.indexOf(":") < 0)
				rs.setText("vs");
			else
				((SCTextView)rs).setNoConvertText(SoccerUtils.resultadoBoldWinner(this, resultado.replace("*", "")));
			
			// Table positions show only when the season "tipo" is 0 and both positions are above
			// 0.
			if (jSeason.getInt("tipo") == 0 && jMatch.getInt("p1") > 0 && jMatch.getInt("p2") > 0) {
  			TextView p1 = (TextView) v.findViewById(R.id.Posicion1);
  			p1.setVisibility(View.VISIBLE);
  			p1.setText(jMatch.getString("p1"));
  			TextView p2 = (TextView) v.findViewById(R.id.Posicion2);
  			p2.setVisibility(View.VISIBLE);
  			p2.setText(jMatch.getString("p2"));
			}

			// Handle seconds
			mHandler.removeCallbacks(secondsTask);
			
			// Start time
			TextView fc = (TextView) v.findViewById(R.id.Fecha);
			// "estado" 2 shows the live clock, 1 a final status or shootout score, and any other
			// value the local start time set in onJSONRetrieved.
			switch (jMatch.getInt("estado")) {
			  case 2:
			    ((SCTextView)fc).setTypefaceStyle(Typeface.NORMAL);
		      // "hora" is the heading; a non-empty "sec" replaces it, and a "sec" with a colon
		      // such as "67:12" sets it to null so secondsTask ticks instead, while "HT" is shown
		      // in the half-time colour.
		      String heading = jMatch.optString("hora"), secs = jMatch.optString("sec");
		      if (heading.equals("PEN") && jMatch.optString("pns").contains("-")) {
	          fc.setText(SoccerUtils.penaltyText(jMatch.getString("pns")));
	          fc.setTextColor(SoccerUtils.getThemeColor(this, R.attr.seconds_extra));
	        }
          else {
            // Use the seconds counter if "sec" holds minutes and seconds, otherwise show "sec"
            if (!secs.equals(""))
              heading = secs.contains(":") ? null : secs;
            
            if (heading == null)
              mHandler.post(secondsTask);
            else {
              fc.setText(heading);
              fc.setTextColor(SoccerUtils.getThemeColor(this, heading.equals("HT") ? R.attr.seconds_halftime:R.attr.default_textcolor));
            }
          }
		      break;
          case 1:
            ((SCTextView)fc).setTypefaceStyle(Typeface.NORMAL);
            fc.setTextColor(SoccerUtils.getThemeColor(this, R.attr.default_textcolor));
            // A "PEN" heading with a shootout score containing "-" shows the penalty result
            // instead of the status text.
            if (jMatch.getString("hora").equals("PEN") && jMatch.getString("pns").contains("-"))
              fc.setText(SoccerUtils.penaltyText(jMatch.getString("pns")));
            else
              fc.setText(getResources().getString(getResultDescription(resultado)));
            break;
          default:
            ((SCTextView)fc).setTypefaceStyle(Typeface.NORMAL);
			      fc.setText(jMatch.getString("inicio_local"));
			}
			
			// Aggregated scores
			if (!jMatch.getString("agregado").equals("")) {
			  TextView ag1 = (TextView) v.findViewById(R.id.Agregado1),
			           ag2 = (TextView) v.findViewById(R.id.Agregado2),
			           rs1 = (TextView) v.findViewById(R.id.Resultado);

			  // Obtain match score
			  int resultado1 = 0, resultado2 = 0, agregado1, agregado2;
  			try {
        resultado1 = Integer.valueOf(resultado.split("\\:")[0].trim());
			  } catch (Exception pe) {}
        try {
          resultado2 = Integer.valueOf(resultado.split("\\:")[1].trim());
			  } catch (Exception pe) {}
  			
  			try {
            agregado1 = Integer.valueOf(jMatch.getString("agregado").split("\\:")[0].trim());
            agregado2 = Integer.valueOf(jMatch.getString("agregado").split("\\:")[1].trim());
  			    ag1.setText((agregado1+resultado1)+"");
            ag1.setVisibility(View.VISIBLE);
            ag2.setText((agregado2+resultado2)+"");
            ag2.setVisibility(View.VISIBLE);
            rs1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
          } catch (Exception e) {
          v.findViewById(R.id.Agregado1).setVisibility(View.GONE);
          v.findViewById(R.id.Agregado2).setVisibility(View.GONE);
        }
			}
			
			// Shields
			final ImageView escudo1   = (ImageView) v.findViewById(R.id.Escudo1);
			// Crests load only while Escudo1 has no tag; the tag then set (a query fragment with
			// tournament and team ids) marks them loaded and is copied to each team container.
			if (escudo1 != null && escudo1.getTag() == null) {
			  try {
  			  final ImageView escudo2   = (ImageView) v.findViewById(R.id.Escudo2);
  			  SoccerUtils.setImageViewBigTeamPicture(escudo1, (ImageView) v.findViewById(R.id.DefEscudo1), jMatch.getInt("id_equipo_1"), 1);
  			  SoccerUtils.setImageViewBigTeamPicture(escudo2, (ImageView) v.findViewById(R.id.DefEscudo2), jMatch.getInt("id_equipo_2"), 1);
  			  escudo1.setTag("&ss=" + jMatch.optString("id_torneo") + "&t=" + jMatch.getString("id_equipo_1"));
  			  escudo2.setTag("&ss=" + jMatch.optString("id_torneo") + "&t=" + jMatch.getString("id_equipo_2"));
          v.findViewById(R.id.ContainerEquipo1).setTag(escudo1.getTag());
          v.findViewById(R.id.ContainerEquipo2).setTag(escudo2.getTag());
			  } catch (Exception e) {
          e.printStackTrace();
        }
			}
			
			try { 
  			// Notifications
  			int estado = jMatch.getInt("estado");
  			// Team bells show only for "estado" above 1 and a notifying team bookmark.
  			v.findViewById(R.id.Notificacion1).setVisibility(estado > 1 && dbu.getBookmarkNotifica("team", jMatch.getInt("id_equipo_1")) ? View.VISIBLE:View.GONE);
  			v.findViewById(R.id.Notificacion2).setVisibility(estado > 1 && dbu.getBookmarkNotifica("team", jMatch.getInt("id_equipo_2")) ? View.VISIBLE:View.GONE);
			  View matchProgressContainer = findViewById(R.id.matchProgressContainer);
			  if (estado == 2) {
			    String  minute = jMatch.optString("minuto");
			    // Progress colour: an odd "fase" with "+" in the minute uses the extra-time
			    // colour, an even "fase" or "HT" the break colour, "FT" the full-time colour, else
			    // the live colour; for example fase 1 with minute "45+2" gives extra time.
			    int     fase = jMatch.optInt("fase"), colorId = (fase == 1 || fase == 3 || fase == 5) && minute.contains("+") ? R.color.match_liveprogress_et_bg:(fase == 2 || fase == 4 || fase == 6 || minute.equals("HT") ? R.color.match_liveprogress_br_bg:(minute.equals("FT") ? R.color.match_liveprogress_ft_bg:R.color.match_liveprogress_bg));

          matchProgressContainer.setVisibility(View.VISIBLE);
          matchProgressContainer.setBackgroundColor(getResources().getColor(colorId));
  			} else matchProgressContainer.setVisibility(View.GONE);
      } catch (Exception e) {
        e.printStackTrace();
      }
  		
			// Line-up
			ViewGroup lyLineUpContainer = (ViewGroup) v.findViewById(R.id.LineUpContainer);
			// "ok" equal to -1 means no short line-up, so its container is hidden.
			JSONObject jShortLineUp = jMatch.getJSONObject("shortlu");
			if (jShortLineUp.getInt("ok") == -1)
		    lyLineUpContainer.setVisibility(View.GONE);
			
			else {
			  lyLineUpContainer.setVisibility(View.VISIBLE);
        ViewGroup lyMiniLineUp = (ViewGroup) lyLineUpContainer.findViewById(R.id.MiniLineUp);
        // The mini line-up layout is inflated once and reused on later header refreshes.
        if (lyMiniLineUp == null) {
          lyMiniLineUp = (ViewGroup) getLayoutInflater().inflate(R.layout.events_lineup_item, lyLineUpContainer, false);
          lyLineUpContainer.addView(lyMiniLineUp);
        }
        ViewGroup exFieldContainer = (ViewGroup) lyMiniLineUp.findViewById(R.id.exFieldContainer);
          
  			// "t" holds one array of lines per team; each team's rows sit at even child indexes (0
  			// and 2) of the field container.
  			JSONArray jTeams = jShortLineUp.getJSONArray("t");
  			for (int i = 0; i < jTeams.length(); i++) {
  			  JSONArray   jLines       = jTeams.getJSONArray(i);
  			  ViewGroup   teamContainer= (ViewGroup) exFieldContainer.getChildAt(i * 2);
  			  
  			  int         line; 
  			  ViewGroup   lineContainer;
  			  for (int j = 0; j < teamContainer.getChildCount(); j++) {
              // The first team fills rows top-down, the second bottom-up, so the first line of
              // each team sits at the row nearest its own end.
              line            = i == 0 ? j:teamContainer.getChildCount() - j - 1;
              if (j == 0) {
                setEvLineupPlayer(teamContainer.getChildAt(line), jLines.getJSONArray(0).getString(0));
              } else {
                lineContainer = (ViewGroup) teamContainer.getChildAt(line);
      			    // Lines with no players are hidden
      			    if (j >= jLines.length()) {
      			      lineContainer.setVisibility(View.GONE);
      			    } else {
      	          lineContainer.setVisibility(View.VISIBLE);
      	          JSONArray jPlayers = jLines.getJSONArray(j);
  	                for (int k = 0; k < lineContainer.getChildCount(); k++) {
  	                  // Hide unused players
                      if (k >= jPlayers.length()) {
                        lineContainer.getChildAt(k).setVisibility(View.GONE);
                        continue;
                      }
                      setEvLineupPlayer(lineContainer.getChildAt(k), jPlayers.getString(k));
  	                }
	              }
              }
  			  }
        }
        
        JSONArray jSubs = jShortLineUp.getJSONArray("s");
        ViewGroup exSubstitutesContainer = (ViewGroup) lyLineUpContainer.findViewById(R.id.exSubstitutesContainer);
        // "s" holds the two teams' substitutes; the block is hidden when both lists are empty,
        // otherwise each goes into its team's child by index.
        if (jSubs.getJSONArray(0).length() == 0 && jSubs.getJSONArray(1).length() == 0)
          exSubstitutesContainer.setVisibility(View.GONE);
        else {
          exSubstitutesContainer.setVisibility(View.VISIBLE);
          for (int i = 0; i < jSubs.length(); i++) {
            JSONArray   jSub      = jSubs.getJSONArray(i);
            ViewGroup   teamSubs  = (ViewGroup) exSubstitutesContainer.getChildAt(i);
            
            for (int j = 0; j < jSub.length(); j++) {
              setEvLineupPlayer(teamSubs.getChildAt(j), jSub.getString(j));
            }
          }
        }
			}
      
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws one mini line-up player from a ";"-separated entry: field 0 is the label, field 2 the
	 * flags. The -1 limit keeps trailing empty fields, so field 2 exists even when blank.
	 */
	private void setEvLineupPlayer(View playerView, String playerEntry) {
    playerView.setVisibility(View.VISIBLE);
    String[]    playerData  = playerEntry.split(";", -1);
    // A label of "0" leaves the text unchanged, unless an "o" or "i" flag below sets "out" or
    // "in".
    if (!playerData[0].equals("0"))
      ((TextView) playerView).setText(playerData[0]);
    
    int     textColorId = R.color.events_lu_text;
    // "r" gives a red oval and the default event text colour; otherwise "y" gives a yellow oval,
    // and with no "y" the colour is left alone unless "o" sets the out colour. For example
    // "10;;yo" shows 10 on a yellow oval in the out colour.
    if (playerData[2].contains("r")) {
      playerView.setBackgroundResource(R.drawable.oval_player_red);
    } else {
      if (playerData[2].contains("y"))
        playerView.setBackgroundResource(R.drawable.oval_player_yellow);
      else
        textColorId = 0;
      if (playerData[2].contains("o")) {
        if (playerData[0].equals("0"))
          ((TextView) playerView).setText("out");
        textColorId = R.color.events_lu_text_out;
      }
      if (playerData[2].contains("i") && playerData[0].equals("0"))
        ((TextView) playerView).setText("in");
    }
    if (textColorId != 0)
      ((TextView) playerView).setTextColor(playerView.getResources().getColor(textColorId));
	}
	
	public JSONObject getMatch() {
	  return jMatch;
	}
	
	/**
	 * Returns the "evextra" object of the last response, or null when there is no response yet or
	 * the key is missing.
	 */
	public JSONObject getEvExtra() {
    try {
	    return lastData.getJSONObject("evextra");
    } catch (Exception e) {
      if (Application.debug) e.printStackTrace();
      return null;
    }
  }

	/**
	 * Builds the shared text "2-1, Home vs Away"; a null argument uses the match's current result,
	 * and each ":" becomes "-".
	 */
	public String getDescription(String strResultado) {
    if (strResultado == null)
      return jMatch.optString("resultado").replace(':', '-') + ", " + jMatch.optString("equipo_1") + " vs " + jMatch.optString("equipo_2");
    else
      return strResultado.replace(':', '-') + ", " + jMatch.optString("equipo_1") + " vs " + jMatch.optString("equipo_2");
  }
  
	/**
	 * Maps result codes to status strings; any other value, including a normal score, gives the
	 * finished text.
	 */
	static public int getResultDescription(String resultado) {
	  return resultado.equals("Susp") ? R.string.suspended : resultado.equals("Post") ? R.string.postposed : resultado.equals("Can") ? R.string.canceled : resultado.equals("Abd") ? R.string.abandoned : R.string.finished;
  }
	
	/**
	 * Recomputes the tab sum with the same weights as onCreate, preview always included; for
	 * example "lu" and "su" give 4 + 64 + 8 = 76.
	 */
	private int calcTabsValue(JSONObject jData) {
	  return (jData.optString("lu2").equals("s") ? FRAGMENT_LINEUP2 : 0) + FRAGMENT_PREVIEW + (jData.optString("su").equals("s") ? FRAGMENT_SUMMARY : 0) + (jData.optString("lu").equals("s") ? FRAGMENT_LINEUP:0); 
	}
	
  /**
   * Reports a change when the previous sum was non-zero and differs, or when the match is live
   * without an events tab; finished or paused matches report none and keep tabsValue as it was.
   */
  private Boolean matchInfoChanged() {
    int estado = jMatch.optInt("estado");
    if (estado == 1 || getPaused())
      return false;
    
    int    newValues   = calcTabsValue(jMatch);
    
    if (Application.debug) Log.d("debug", "debug: switches new=" + newValues + " old=" + tabsValue);
    
    Boolean changed  = (tabsValue != 0 && tabsValue != newValues) || (estado == 2 && getFragmentById(FRAGMENT_EVENTS) == null);
    tabsValue = newValues;
    
    return changed;
  }

	/**
	 * With cached data the refresh runs at once; without it an events update is requested, which
	 * fetches.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
	  if (lastData != null) {
  		mHandler.removeCallbacks(timerTask);
  		mHandler.post(timerTask);
	  } else updateEvents(false);
	  
	  int fragId = getCurrentFragmentId();
    findViewById(R.id.changeFeed).setVisibility(fragId == FRAGMENT_NEWS_1 || fragId == FRAGMENT_NEWS_2 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stops both timers; they also check getPaused themselves when they run.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		mHandler.removeCallbacks(timerTask);
		mHandler.removeCallbacks(secondsTask);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  
		boolean result = super.onCreateOptionsMenu(menu);
		
    // Deleting the bookmark is offered only for a finished match ("estado" 1) that is bookmarked.
    if (menu.findItem(R.id.menu_del_bookmark) != null && jMatch != null && (jMatch.optInt("estado") != 1 || !SoccerUtils.getDBU(this).isBookmarked(bookmarkType, jMatch.optInt("id"))))
      menu.findItem(R.id.menu_del_bookmark).setVisible(false);
		
		return result;
	}
	
	@Override
	public boolean doMenuItemClick(int nItemId, Object clickedItem) {
		switch (nItemId) {
			// Refresh runs timerTask now, which clears the cache and fetches the current tab.
			case R.id.menu_refresh:
			  mHandler.removeCallbacks(timerTask);
				mHandler.post(timerTask);
				return true;

      case R.id.menu_del_bookmark:
        SoccerUtils.getDBU(this).delBookmark(bookmarkType, jMatch.optInt("id"));
        if (clickedItem instanceof MenuItem)
          ((MenuItem) clickedItem).setVisible(false);
        return true;
        
      default:
        return false;
		}
	}
	
  @Override
  public void onClickHandler(View v) {
    switch (v.getId()) {
      case R.id.switchNotificationContainer:
        switchNotification(jMatch.optInt("id"), "name");
        break;
      case R.id.viewMPS:
        Intent actMPS = new Intent(MatchInfo.this, MatchPlayersStats.class);
        actMPS.putExtra(MatchPlayersStats.JSON_MATCH_DATA, jMatch.toString());
        startActivity(actMPS);
        break;
      case R.id.viewPlay:
        dialogVideos(jMatch.optString("vi"));
        break;
      case R.id.eventoVideo:
        showVideo((String) v.getTag());
        break;
      case R.id.viewTournament:
    	  Intent actIS = new Intent(MatchInfo.this, SeasonInfo.class);
    	  // A season of "tipo" 1 opens on page 0, any other on page 1; both teams are highlighted.
    	  actIS.putExtra("com.zennoria.pro.soccer.season.JSON_SEASON_DATA", jSeason.toString());
    	  actIS.putExtra("com.zennoria.pro.soccer.season.SELECT_PAGE", jSeason.optInt("tipo") == 1 ? 0 : 1);
    	  actIS.putExtra("com.zennoria.pro.soccer.season.HIGHLIGHT_1", jMatch.optInt("id_equipo_1"));
    	  actIS.putExtra("com.zennoria.pro.soccer.season.HIGHLIGHT_2", jMatch.optInt("id_equipo_2"));
       	  startActivity(actIS);
    	  break;
      case R.id.lyLineupItemMain:
        // The player id tag is set on each line-up view by setLineupPlayerViews.
        launchPlayer(v.getTag(R.integer.tagPlayerId).toString());
        break;
      default:
        super.onClickHandler(v);
        break;
    }
  }
  
  /**
   * Requests data for the current tab; the chat tab uses the events update, and news tabs are not
   * handled here.
   */
  private void updateCurrent() {
    switch (getCurrentFragmentId()) {
      case FRAGMENT_LINEUP2:
        updateLineUp2(false);
        break;
      case FRAGMENT_LINEUP:
        updateLineUp(false);
        break;
      case FRAGMENT_AVERAGE:
        updateAverage(false);
        break;
      case FRAGMENT_PREVIEW:
        updatePreview(false);
        break;
      case FRAGMENT_SUMMARY:
        updateSummary(false);
        break;
      case FRAGMENT_COMMENTARY:
        updateCommentary(false);
        break;
      case FRAGMENT_EVENTS:
      case FRAGMENT_CHAT:
        updateEvents(false);
        break;
    }
  }
  
  /**
   * If lastData already holds expectedData, the cached reply is replayed synchronously through
   * onJSONRetrieved; otherwise, unless cachedOnly, a sync is sent. A sync in flight blocks
   * non-cached calls but not cached replays.
   */
  private void updateMatchInfo(String expectedData, String flags, boolean cachedOnly) {
    if (syncingPage >= 0 && !cachedOnly)
      return;
    try {
      if (lastData != null && lastData.has(expectedData)) {
        onJSONRetrieved(JSON_MATCH_INFO_DIRECT, "last");
      } else {
        if (cachedOnly)
          return;

        FragmentChat pageChat = (FragmentChat) getFragmentById(FRAGMENT_CHAT);
        // A chat tab that has not started asks the server for chat data too.
        if (pageChat != null && !pageChat.started)
          flags += ",ch";

        // The query carries the tournament id, match id, country code and the requested section
        // flags.
        provider.syncJSON(this, JSON_MATCH_INFO, "s=md&t=" + jMatch.getString("id_torneo") + "&m=" + jMatch.getString("id") + "&ic=" + SoccerUtils.getIsoCod(this) + "&d=" + flags);

        // The tab is recorded and the timer stopped while the request is out; onJSONRetrieved or
        // onJSONFailed re-arm it.
        syncingPage = getCurrentFragmentId();
        mHandler.removeCallbacks(timerTask);
      }
    } catch (Exception e) {
      // If building the request fails, the guard is released so later calls can retry.
      syncingPage = -1;
      e.printStackTrace();
    }
  }
	
	/**
	 * All update methods send the same flags and differ only in which key of lastData counts as
	 * already cached.
	 */
	public void updateEvents(boolean cachedOnly) {
	  String flags  = "lu2,lu,ev,su,bt";
	  updateMatchInfo("eventos", flags, cachedOnly);
	}
	
	public void updateLineUp(boolean cachedOnly) {
    String flags  = "lu2,lu,ev,su,bt";
    updateMatchInfo("alineacion", flags, cachedOnly);
	}

	public void updateLineUp2(boolean cachedOnly) {
    String flags  = "lu2,lu,ev,su,bt";
    updateMatchInfo("alineacion_2", flags, cachedOnly);
  }
		
	public void updateSummary(boolean cachedOnly) {
	  String flags  = "lu2,lu,ev,su,bt";
    updateMatchInfo("sumario", flags, cachedOnly);
	}
	
	public void updateCommentary(boolean cachedOnly) {
	  String flags  = "lu2,lu,ev,su,bt";
    updateMatchInfo("comentarios", flags, cachedOnly);
	}
	
  public void updatePreview(boolean cachedOnly) {
    String flags  = "lu2,lu,ev,su,bt";
    updateMatchInfo("eventos", flags, cachedOnly);
  }
  
  public void updateAverage(boolean cachedOnly) {
    String flags  = "lu2,lu,ev,su,bt";
    updateMatchInfo("eventos", flags, cachedOnly);
  }

	@Override
	public void onJSONFailed(int nId, String seed) {
	  super.onJSONFailed(nId, seed);
	  
	  syncingPage = -1;
	  mHandler.removeCallbacks(timerTask);
	  mHandler.postDelayed(timerTask, 30000L);
	  
	  return;
  }
	
	@Override
	public void onJSONRetrieved(int nId, String jSon) {
		if (nId == JSON_MATCH_INFO || nId == JSON_MATCH_INFO_DIRECT) {
			// Direct replays reuse lastData as it is; only network replies are parsed.
			if (nId != JSON_MATCH_INFO_DIRECT) {
				try {
					// An unparsable reply retries in 30 seconds, releases the guard, refreshes the
					// subtitle and returns before any section is updated.
					lastData = new JSONObject(jSon);
				} catch (JSONException e) {
					e.printStackTrace();
					
	        if (nId == JSON_MATCH_INFO) {
	      	  mHandler.removeCallbacks(timerTask);
	      	  mHandler.postDelayed(timerTask, 30000L);
	      	  if (Application.debug) Log.d("debug", "debug: MatchInfo.timerTask(30000)");
	        }
					if (syncingPage >= 0 && syncingPage != getCurrentFragmentId()) {
					  syncingPage = -1;
					  updateCurrent();
					} else {
					  syncingPage = -1;
            hideWaitView();
		      addAd((LinearLayout) findViewById(R.id.lyActivityMain));
					}
			    if (nId == JSON_MATCH_INFO) {
			      try {
              String subtitle = SoccerUtils.shortName(jMatch.getString("equipo_1")) + " - " + SoccerUtils.shortName(jMatch.getString("equipo_2"));
              if (jMatch.getString("resultado").contains(":"))
                subtitle = jMatch.getString("resultado").replace(" : ", "-") + ", " + subtitle;
              
              TextView subtitleView = (TextView) findViewById(R.id.ab_subtitle);
              subtitleView.setTextColor(getResources().getColor(R.color.actionbar_subtitle));
              // A hidden subtitle appears after 2000 ms when the line-up flag is set, else 1000
              // ms; an already visible one updates after 320 ms.
              setSubtitle(subtitle, subtitleView.getVisibility() == View.GONE ? ((jMatch.getString("lu").equals("s") ? 2000 : 1000)):320L);
            } catch (Exception e1) { e1.printStackTrace(); }
			    }
			    return;
				}
			}

			int estado = 0;
			try {
				// Season tournament information
				try {
		      // Season data is read on its own, so a failure here does not stop the match and
		      // section updates.
		      if (lastData.has("temporada")) {
		        jSeason = lastData.getJSONObject("temporada");
		        findViewById(R.id.viewTournament).setVisibility(View.VISIBLE);
		        findViewById(R.id.viewTournament).setTag(jSeason.getInt("id_torneo"));
		      }
				} catch (JSONException e) {
		      e.printStackTrace();
		    }

				// Match information
				try {
  				if (lastData.has("partido")) {
  					jMatch = lastData.getJSONObject("partido");
  					
  					// If state has changed, restart activity
  					if (matchInfoChanged()) {
  					  syncingPage = -1;
  					  // Skip timer and subtitle since the activity is restarted
  					  nId = -1;
  					  Intent intent = getIntent();
  					  intent.putExtra(EXTRA_MATCH_DATA, jMatch.toString());
              finish();
              startActivity(intent);
              return;
  					}

  					estado = jMatch.getInt("estado");

            // The local start time is recomputed on each reply and read by setMatchHeader for
            // matches that are neither live nor finished.
            jMatch.put("inicio_local", sdu.dateLocalHour(jMatch.getString("fecha"), jMatch.getString("inicio")));
  					
            findViewById(R.id.viewPlay).setVisibility(jMatch.optString("vi").equals("n") ? View.GONE:View.VISIBLE);
  				  // The players-stats button needs "mps" set to "s" and "estado" 2 or lower.
  				  findViewById(R.id.viewMPS).setVisibility((jMatch.getString("mps").equals("s") && jMatch.getInt("estado") <= 2) ? View.VISIBLE:View.GONE);

  					if (estado == 1)
              findViewById(R.id.switchNotificationContainer).setVisibility(View.GONE);
            else
              updateNotificationBell(jMatch.getInt("id"));
            
  					// Match preview
  	        Fragment fragPreview = jMatch.has("preview") ? getFragmentById(FRAGMENT_PREVIEW) : null;
  	        if (fragPreview != null)
              ((FragmentPreview)fragPreview).setData(jMatch.getJSONObject("preview"));

            // Match average
            Fragment fragAverage = jMatch.has("averages") ? getFragmentById(FRAGMENT_AVERAGE) : null;
            if (fragAverage != null)
              ((FragmentAverage)fragAverage).setData(jMatch.getJSONArray("averages"), jMatch.getJSONArray("results"));

  				}
  			} catch (Exception e1) {
  				e1.printStackTrace();
  			}

				// Events
				try {
				  // Pushing events also refreshes the header row through FragmentEvents.setData.
				  Fragment frag = lastData.has("eventos") ? getFragmentById(FRAGMENT_EVENTS) : null;
				  if (frag != null)
				    ((FragmentEvents)frag).setData(lastData.getJSONArray("eventos"));
				} catch (Exception e) {
	        e.printStackTrace();
	      }
				
				// Summary
        try {
          Fragment fragSummary= lastData.has("sumario") ? getFragmentById(FRAGMENT_SUMMARY) : null;
          if (fragSummary != null)
            ((FragmentSummary)fragSummary).setData(lastData.getJSONArray("sumario"), lastData.getJSONObject("sumadet"));
        } catch (Exception e) {
          e.printStackTrace();
        }
				
        // Line-up 2
        try {
          Fragment frag = lastData.has("alineacion_2") ? getFragmentById(FRAGMENT_LINEUP2) : null;
          if (frag != null)
            ((FragmentLineUp2)frag).setData(lastData.getJSONArray("alineacion_2"));
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Line-up
        boolean   hasLineUp    = false;
        // The field is redrawn on network replies, or on a cached replay while nothing is drawn
        // and the line-up tab is current, so later cached replays keep the existing field.
        Fragment  frag = lastData.has("alineacion") ? getFragmentById(FRAGMENT_LINEUP) : null;
        View      fragmentView = frag == null ? null : frag.getView();
        // Whether the field was visible is read before redrawing; it decides below whether old
        // rows are hidden first.
        boolean   isVisible    = fragmentView != null && fragmentView.findViewById(R.id.svLineUp).getVisibility() == View.VISIBLE;
        if (fragmentView != null && fragmentView.findViewById(R.id.svLineUp) != null && (nId == JSON_MATCH_INFO || (mLineupHash == 0 && getCurrentFragmentId() == FRAGMENT_LINEUP))) {
          try {
            JSONArray jLineUp  = lastData.getJSONArray("alineacion");
            // The same line-up, already drawn with player items, is skipped by throwing into the
            // catch below, which ends this drawing pass.
            int       expected = jLineUp.toString().hashCode();
            // Skip when the same line-up is already shown
            if (expected == mLineupHash && expected != 0 && fragmentView.findViewById(R.id.svLineUp).findViewById(R.id.lyLineupItemMain) != null)
              throw new Exception("lineup already loaded hash=" + expected);

            mLineupHash = expected;
            if (Application.debug) Log.d("debug", "debug: MatchInfo updating line-up");

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Find LinearLayout for player views
            View      llLineUp     = fragmentView.findViewById(R.id.svLineUpField);
            LinearLayout  llLineUpSubstitute1 = (LinearLayout) llLineUp.findViewById(R.id.lyLineUpSubstitute1),
                          llLineUpSubstitute2 = (LinearLayout) llLineUp.findViewById(R.id.lyLineUpSubstitute2);
            ViewGroup teamLineUp1  = (ViewGroup) llLineUp.findViewById(R.id.luLyEquipo1),
                      teamLineUp2  = (ViewGroup) llLineUp.findViewById(R.id.luLyEquipo2);

            // Clear substitutes
            llLineUpSubstitute1.removeAllViews();
            llLineUpSubstitute2.removeAllViews();
            
            LinearLayout vgChildren = null;
            if (isVisible) {
              vgChildren = (LinearLayout) teamLineUp1.getChildAt(0);
              // If the visible field already has players, every row is hidden so stale lines
              // vanish; rows that get players are shown again further down.
              if (vgChildren.getChildCount() > 0 || ((ViewGroup) teamLineUp2.getChildAt(teamLineUp2.getChildCount() - 1)).getChildCount() > 0) {
                for (int i1 = 0; i1 < teamLineUp1.getChildCount(); i1++) {
                  teamLineUp1.getChildAt(i1).setVisibility(View.GONE);
                  teamLineUp2.getChildAt(i1).setVisibility(View.GONE);
                }
              }
            }
            
            // A real first player (id above 0) gives both team halves a 360 dp minimum height.
            if (jLineUp.length() > 0 && jLineUp.getJSONObject(0).optInt("id_jugador") > 0) {
              teamLineUp1.setMinimumHeight(SoccerUtils.pixelsFromDp(getResources(), 360));
              teamLineUp2.setMinimumHeight(SoccerUtils.pixelsFromDp(getResources(), 360));
            }

            int       linea=0, lastLinea=0, lastTeam=0, numPlayersLine=0, numPlayers=0, team;
            String    strFormacion1="", strFormacion2="";
            View      view = null;
            boolean   substitution = false, hasSubstitutes = false, playerIn;
            
            for (int i = 0; i < jLineUp.length(); i++) {
              JSONObject jPlayer  = jLineUp.getJSONObject(i);
              String     posicion = jPlayer.getString("posicion");
              
              // Hide separator of the last substitute before a non substitute row
              if (view != null && substitution) {
                if (!posicion.equals("Sub"))
                  view.findViewById(R.id.lyLineupSubSep).setVisibility(View.GONE);
              }
              
              // Check if there is line-up
              if (!hasLineUp)
                hasLineUp = jPlayer.getInt("id_jugador") > 0;
              
              // Check if we are adding substitutes
              substitution = posicion.equals("Sub");
              team         = jPlayer.getInt("nequipo");
              if (substitution) {
                vgChildren = team == 1 ? llLineUpSubstitute1 : llLineUpSubstitute2;
                view = inflater.inflate(team == 1 ? R.layout.match_lineup_substitute1_item : R.layout.match_lineup_substitute2_item, null);
                hasSubstitutes = true;
              } else {
                // A new "linea" value starts a new row; the first team uses row linea-1 and the
                // second row 9-linea, with linea capped at 9, so linea 1 is row 0 at home and row
                // 8 away.
                if (jPlayer.getInt("linea") != linea) {
                  linea = jPlayer.getInt("linea");
                  // Depending on team, the lineup is shown in one order or in the inverse one
                  if (team == 1)
                    vgChildren = (LinearLayout) teamLineUp1.getChildAt((linea > 9 ? 9:linea) - 1);
                  else
                    vgChildren = (LinearLayout) teamLineUp2.getChildAt(9 - (linea > 9 ? 9:linea));
  
                  // The row is emptied before its players are added, so a redraw does not
                  // duplicate them.
                  vgChildren.removeAllViews();
                  vgChildren.setVisibility(View.VISIBLE);
                }
                view = inflater.inflate(R.layout.match_lineup_field_item, vgChildren, false);
              }
              
              // Equal weights make the players in a row share its width evenly.
              view.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f));
              playerIn = false;
              // "sup" is the array index of the player who replaced this one; both objects are
              // stored as tags for the switch button, and an active switch shows the replacement
              // right away.
              if (jPlayer.has("sup")) {
                view.setTag(R.integer.tagPlayerSubstObject, jLineUp.getJSONObject(jPlayer.getInt("sup")));
                view.setTag(R.integer.tagPlayerLinedObject, jPlayer);
                playerIn = (Integer)llLineUp.findViewById(team == 1 ? R.id.imLineUpButtonSubstitutes1 : R.id.imLineUpButtonSubstitutes2).getTag(R.integer.tagChecked) == 1;
              }
              if (!substitution) {
                TextView tvShirt = (TextView) view.findViewById(R.id.tvLineupShirt);
                tvShirt.setBackgroundResource(linea == 1 ? R.drawable.box_team_lineup_gk:(team == 1 ? R.drawable.box_match_lineup_home_player:R.drawable.box_match_lineup_away_player));
                if (linea == 1)
                  tvShirt.setTextColor(0xFFFFFFFF);
              }
              // When substitutes are being shown, show the player who came in
              if (playerIn) {
                jPlayer = (JSONObject) view.getTag(R.integer.tagPlayerSubstObject);
              }
              setLineupPlayerViews(view, jPlayer, substitution, playerIn);
              // The final entry, when a substitute, has no separator under it.
              if (substitution && i == jLineUp.length() - 1)
                view.findViewById(R.id.lyLineupSubSep).setVisibility(View.GONE);
              vgChildren.addView(view);
              
              // Entries on the same or a lower team and line count toward the current line;
              // otherwise the finished count is appended to its team's string. For a 1-4-3-3 home
              // side the string becomes "-1-4-3-3", and substring(3) drops the keeper's "-1-" to
              // show "4-3-3".
              if (!substitution) {
                // Count players in line for the formation
                if (team <= lastTeam && linea <= lastLinea)
                  numPlayersLine++;
                else {
                  if (numPlayersLine > 0) {
                    if (lastTeam == 1)
                      strFormacion1 += "-" + numPlayersLine;
                    else        
                      strFormacion2 += "-" + numPlayersLine;
                  }
                  lastTeam = team;
                  numPlayersLine = 1;
                  lastLinea = linea;
                }
                numPlayers++;
              }
            }
            // Write players in last line
            strFormacion2 += "-" + numPlayersLine;

            ((TextView)llLineUp.findViewById(R.id.tvLineUpFormacion1)).setText(strFormacion1.substring(3));
            ((TextView)llLineUp.findViewById(R.id.tvLineUpFormacion2)).setText(strFormacion2.substring(3));
            ((TextView)llLineUp.findViewById(R.id.tvLineUpNombre1)).setText(jMatch.getString("equipo_1"));
            ((TextView)llLineUp.findViewById(R.id.tvLineUpNombre2)).setText(jMatch.getString("equipo_2"));

            llLineUp.findViewById(R.id.lyLineUpSubstitutes).setVisibility(hasSubstitutes ? View.VISIBLE:View.GONE);
            llLineUp.findViewById(R.id.lyLineUpTitleSubstitutes).setVisibility(hasSubstitutes ? View.VISIBLE:View.GONE);
            llLineUp.findViewById(R.id.vLineUpSepSubstitutesTop).setVisibility(hasSubstitutes ? View.VISIBLE:View.GONE);
            llLineUp.findViewById(R.id.vLineUpSepSubstitutesBottom).setVisibility(hasSubstitutes ? View.VISIBLE:View.GONE);
            if (getCurrentFragmentId() == FRAGMENT_LINEUP) {
              // Fewer than 22 field players (two full elevens) shows the not-available message
              // instead of the field, but only when the line-up tab is current.
              if (numPlayers < 22) {
                frag.getView().findViewById(R.id.svLineUp).setVisibility(View.GONE);
                frag.getView().findViewById(R.id.tvLineUpNotAvailable).setVisibility(View.VISIBLE);
              } else {
                frag.getView().findViewById(R.id.svLineUp).setVisibility(View.VISIBLE);
                frag.getView().findViewById(R.id.tvLineUpNotAvailable).setVisibility(View.GONE);
              }
            }
          } catch (Exception e) {
            if (Application.debug) {
              Log.d("debug", "debug: Alineacion=" + e);
              e.printStackTrace();
            }
          }
        }
        
        // XiStats
        View statsView = frag != null && lastData.has("xistats") ? frag.getView() : null;
        View btXiStats = statsView == null ? null : statsView.findViewById(R.id.imLineUpButtonStats);
        
        // Show stats button only when there is a line-up with players
        if (hasLineUp && btXiStats != null && btXiStats.getVisibility() == View.GONE) {
          View            lyLineUpStats = statsView.findViewById(R.id.lyLineUpStats);
          if (lyLineUpStats != null) {
            try {
              LineUpStatsAdapter adapter = new LineUpStatsAdapter();
              adapter.setData(lastData.getJSONObject("xistats"));
              if (adapter.getCount() > 0) {
                final View materialStats = statsView.findViewById(R.id.materialLineUpStats);
                ((ListView)materialStats.findViewById(R.id.lvLineUpStats)).setAdapter(adapter);
                btXiStats.setVisibility(View.VISIBLE);
                btXiStats.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    HabiMaterial.revealMaterialOverlay(materialStats, materialStats.findViewById(R.id.materialFragment), true);
                  }
                });
              }
            } catch (Exception e) {
              if (Application.debug) Log.d("debug", "debug: XiStats=" + e);
            }
          }
        }
        
        // Switch between start and substitutes players
        View btSwitchSubst1 = statsView == null ? null : statsView.findViewById(R.id.imLineUpButtonSubstitutes1);
       
        // The substitute switches are shown and wired once; one listener serves both teams, chosen
        // by the button id.
        if (hasLineUp && btSwitchSubst1 != null && btSwitchSubst1.getVisibility() == View.GONE) {
          final View      btSwitchSubst2 = statsView.findViewById(R.id.imLineUpButtonSubstitutes2);
          btSwitchSubst2.setVisibility(View.VISIBLE);
          btSwitchSubst1.setVisibility(View.VISIBLE);
          OnClickListener ol = new OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                // tagChecked 0 switches to substitutes: every field player with a stored tag is
                // redrawn from it, the flag flips, and the label names the view the next tap
                // returns to.
                boolean  changeToSubstitutes = ((Integer)v.getTag(R.integer.tagChecked)) == 0;
                ViewGroup lyEquipo = (ViewGroup) getFragmentById(FRAGMENT_LINEUP).getView().findViewById(v.getId() == R.id.imLineUpButtonSubstitutes1  ? R.id.luLyEquipo1 : R.id.luLyEquipo2);
                
                for (int i1 = 0; i1 < lyEquipo.getChildCount(); i1++) {
                  for (int i2 = 0; i2 < ((ViewGroup)lyEquipo.getChildAt(i1)).getChildCount(); i2++) {
                    View playerView = ((ViewGroup)lyEquipo.getChildAt(i1)).getChildAt(i2);
                    JSONObject jPlayer = (JSONObject) playerView.getTag(changeToSubstitutes ? R.integer.tagPlayerSubstObject : R.integer.tagPlayerLinedObject);
                    if (jPlayer != null)
                      setLineupPlayerViews(playerView, jPlayer, false, changeToSubstitutes);
                  }
                }
                
                v.setTag(R.integer.tagChecked, changeToSubstitutes ? 1 : 0);
                ((TextView)v).setText(changeToSubstitutes ? R.string.lineup_starting : R.string.lineup_substitutions);
              } catch (Exception e) {
                if (Application.debug) Log.d("debug", "debug: LineUp switcher=" + e);
                return;
              }
            }
          };
          btSwitchSubst1.setOnClickListener(ol);
          btSwitchSubst2.setOnClickListener(ol);
        }
        
        // Chat
        Fragment fragChat = lastData.has("chat") ? getFragmentById(FRAGMENT_CHAT) : null;
        if (fragChat != null) {
          try {
            FragmentChat chat = (FragmentChat) fragChat;
            if (chat != null && !chat.started)
              chat.start(this, getChatChannel(), lastData.getJSONObject("chat").getJSONArray("mensajes"));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
			} finally {
        // Set timer
				if (nId == JSON_MATCH_INFO) {
					mHandler.removeCallbacks(timerTask);
					mHandler.postDelayed(timerTask, estado == 1 ? 60000L : 30000L);
					if (Application.debug) Log.d("debug", "debug: MatchInfo.timerTask(30000)");
				}
				// If the user changed tab during the request, that tab is updated now; otherwise
				// the wait view is hidden and the ad added.
				if (syncingPage >= 0 && syncingPage != getCurrentFragmentId()) {
          syncingPage = -1;
          updateCurrent();
				} else {
				  syncingPage = -1;
          hideWaitView();
		    	addAd((LinearLayout) findViewById(R.id.lyActivityMain));
				}
        if (nId == JSON_MATCH_INFO) {
          try {
            String subtitle = SoccerUtils.shortName(jMatch.getString("equipo_1")) + " - " + SoccerUtils.shortName(jMatch.getString("equipo_2"));
            if (jMatch.getString("resultado").contains(":"))
              subtitle = jMatch.getString("resultado").replace(" : ", "-") + ", " + subtitle;
            
            TextView subtitleView = (TextView) findViewById(R.id.ab_subtitle);
            // The subtitle uses the live-indicator colour while the match is live.
            subtitleView.setTextColor(getResources().getColor(estado == 2 ? R.color.live_indicator_text_on : R.color.actionbar_subtitle));
            setSubtitle(subtitle, subtitleView.getVisibility() == View.GONE ? ((jMatch.getString("lu").equals("s") ? 2000 : 1000)):320L);
          } catch (Exception e) { e.printStackTrace(); }
        }
			}
		} else super.onJSONRetrieved(nId, jSon);
	}

	/**
	 * Substitute rows are searched by id; field items are reached by fixed child positions, and a
	 * position is trusted only if its id matches, else findViewById is used.
	 */
	private View getLineupPlayerView(View playerView, boolean isSubst, int id) {
	  if (isSubst)
	    return playerView.findViewById(id);
	  else try {
  	  // Return nth view in line-up, checking first if the id is the same to avoid wrong viewing
  	  ViewGroup llPlayer = (ViewGroup)((ViewGroup)playerView).getChildAt(0);
  	  ViewGroup llStats = (ViewGroup)((ViewGroup)playerView).getChildAt(1);
  	  ViewGroup llResults = (ViewGroup) llPlayer.getChildAt(1);
  	  View      view = null;
	    switch (id) {
        case R.id.ivRatingMeter:    view = llPlayer.getChildAt(0); break;
        case R.id.tvLineupShirt:    view = llResults.getChildAt(0); break;
        case R.id.tvLineupOwnGoals: view = llResults.getChildAt(1); break;
        case R.id.tvLineupGoals:    view = llResults.getChildAt(2); break;
        case R.id.ivLineupYellow:   view = llResults.getChildAt(3); break;
        case R.id.ivLineupYellowRed:view = llResults.getChildAt(4); break;
        case R.id.ivLineupRed:      view = llResults.getChildAt(5); break;
        case R.id.ivLineupIn:       view = llResults.getChildAt(6); break;
        case R.id.ivLineupOut:      view = llResults.getChildAt(7); break;
        case R.id.ivLineupMoM:      view = llResults.getChildAt(8); break;
        case R.id.tvLineupName:     view = llStats.getChildAt(0); break;
        case R.id.tvLineupPlace:    view = ((ViewGroup)llStats.getChildAt(1)).getChildAt(0); break;
        case R.id.tvLineupRating:   view = ((ViewGroup)llStats.getChildAt(1)).getChildAt(1); break;
	    }
	    if (view != null && view.getId() == id)
	      return view;
	    return playerView.findViewById(id);
	  } catch (Exception e) {
	    if (Application.debug) Log.d("debug", "debug: getLineupPlayerView(id=" + id + ")");
	    return playerView.findViewById(id);
	  }
	}
	
	/**
	 * Fills one line-up item for a player. If the view already showed a different name, the name
	 * slides up, changes, and slides back; the second animation restores the old name when another
	 * player id was set in the meantime.
	 */
	private void setLineupPlayerViews(View playerView, final JSONObject jPlayer, boolean isSubstitute, final boolean playerIn) {
    // Change of player in substitutions (check if it was already launched, to change only name)
    final boolean               launchedBefore  = playerView.getTag(R.integer.tagPlayerId) != null;
    final String                playerId        = jPlayer.optString("id_jugador");
    playerView.setTag(R.integer.tagPlayerId, playerId);
    // Player name
    final TextView              tvName          = (TextView) getLineupPlayerView(playerView, isSubstitute, R.id.tvLineupName);
    final String                name            = SoccerUtils.shortName(jPlayer.optString("nombre")).replace(".", "");
    String                      shirt           = jPlayer.optString("camiseta");
    // Shirt "0" means no number and is shown blank.
    if (shirt.equals("0"))
      shirt = "";
    tvName.setTag(R.integer.tagPlayerId, playerId);
    if (launchedBefore && !name.equals(tvName.getText().toString())) {
      tvName.setTag(R.integer.tagOldPlayerName, tvName.getText().toString());
      final Animation anim1 = new TranslateAnimation(0, 0, 0, -tvName.getHeight()),
                anim2 = new TranslateAnimation(0, 0, -tvName.getHeight(), 0);
      // The duration of the animation in milliseconds 
      anim1.setStartOffset(100);
      anim1.setDuration(100);
      anim2.setDuration(100);

      // Tell the animation to use an interpolator 
      anim1.setInterpolator(new AccelerateInterpolator());
      anim2.setInterpolator(new AccelerateInterpolator());
      anim1.setAnimationListener(new AnimationListener() {
        public void onAnimationStart(Animation animation) {}

        public void onAnimationRepeat(Animation animation) {}

        public void onAnimationEnd(Animation animation) {
          tvName.setText(name);
          tvName.setTextColor(getResources().getColor(playerIn ? R.color.lineup_substitute:R.color.lineup_aligned));
          tvName.startAnimation(anim2);
        }
      });
      
      anim2.setAnimationListener(new AnimationListener() {
        public void onAnimationStart(Animation animation) {}

        public void onAnimationRepeat(Animation animation) {}

        public void onAnimationEnd(Animation animation) {
          // Restore the old name if another player was set meanwhile
          if (!playerId.equals(tvName.getTag(R.integer.tagPlayerId))) {
            tvName.setText((String) tvName.getTag(R.integer.tagOldPlayerName));
            // The restored name gets the colour opposite to the one just set, matching the player
            // shown before.
            tvName.setTextColor(getResources().getColor(playerIn ? R.color.lineup_aligned:R.color.lineup_substitute));
          }
        }
      });
      // Start the animation 
      tvName.startAnimation(anim1); 
    } else {
      // Substitute rows put the shirt in front of the name, as in "9. Name"; field rows show the
      // shirt in its own box.
      tvName.setText((isSubstitute ? (!shirt.equals("") ? shirt+". " : ""):"") + name);
      if (!isSubstitute)
        tvName.setTextColor(getResources().getColor(playerIn ? R.color.lineup_substitute:R.color.lineup_aligned));
    }
    // A substitute who came on is shown in bold.
    if (isSubstitute && !jPlayer.optString("dentro").equals("0"))
      ((SCTextView)tvName).setTypefaceStyle(Typeface.BOLD);
	  
    // Player shirt
    if (!isSubstitute)
      ((TextView) getLineupPlayerView(playerView, isSubstitute, R.id.tvLineupShirt)).setText(shirt);
    
	  // Player rating
    TextView tvRating = (TextView) getLineupPlayerView(playerView, isSubstitute, R.id.tvLineupRating);
    // Ids of 0 or below are placeholders, so rating and meter are hidden.
    if (jPlayer.optInt("id_jugador") <= 0) {
      tvRating.setVisibility(View.GONE);
      getLineupPlayerView(playerView, isSubstitute, R.id.ivRatingMeter).setVisibility(View.GONE);
    }
    else {
      // A rating of exactly 10 prints as "10"; others are rounded to one decimal.
      tvRating.setText((Float.valueOf(jPlayer.optString("rating")) == 10 ? "10" : SoccerUtils.ratingRounded(jPlayer.optString("rating"), 1)));
      if (isSubstitute)
        tvRating.setBackgroundColor(SoccerUtils.ratingColor(this, jPlayer.optString("rating")));
      else
        tvRating.setTextColor(SoccerUtils.ratingLineupColor(this, jPlayer.optString("rating")));
      // A meter resource of 0 means no meter image, so it is hidden.
      int rIm = SoccerUtils.ratingMeter(jPlayer.optString("rating"), false);
      if (rIm == 0)
        getLineupPlayerView(playerView, isSubstitute, R.id.ivRatingMeter).setVisibility(View.GONE);
      else
        ((ImageView) getLineupPlayerView(playerView, isSubstitute, R.id.ivRatingMeter)).setImageResource(rIm);
    }

    // Player place
    String place = jPlayer.optString("p");
    if (!place.equals("")) {
      TextView tvPlace = ((TextView) getLineupPlayerView(playerView, isSubstitute, R.id.tvLineupPlace));
      tvPlace.setVisibility(View.VISIBLE);
      tvPlace.setText(place);
      int placeColorId = isSubstitute ? R.attr.place_default_sub : R.attr.place_default;
      // The code is located in ",D,M,GK,FW": D gives 0, M 2, GK 4 and FW 7, choosing the colour; a
      // code not found (-1) keeps the default.
      switch (",D,M,GK,FW".indexOf("," + place)) {
      case 0: placeColorId = isSubstitute ? R.attr.place_d_sub  : R.attr.place_d;  break;
      case 2: placeColorId = isSubstitute ? R.attr.place_m_sub  : R.attr.place_m;  break;
      case 4: placeColorId = isSubstitute ? R.attr.place_gk_sub : R.attr.place_gk; break;
      case 7: placeColorId = isSubstitute ? R.attr.place_fw_sub : R.attr.place_fw; break;
      }
      if (isSubstitute)
        tvPlace.setBackgroundColor(SoccerUtils.getThemeColor(this, placeColorId));
      else
        tvPlace.setTextColor(SoccerUtils.getThemeColor(this, placeColorId));
    } else if (!isSubstitute || jPlayer.optInt("id_jugador") <= 0)
      getLineupPlayerView(playerView, isSubstitute, R.id.tvLineupPlace).setVisibility(View.GONE);
    
    // Player achievements
    TextView tvGoals = ((TextView) getLineupPlayerView(playerView, isSubstitute, R.id.tvLineupGoals));
    // Counts of "0" hide the goal and own-goal badges.
    if (!jPlayer.optString("goles").equals("0")) {
      tvGoals.setText(jPlayer.optString("goles"));
      tvGoals.setVisibility(View.VISIBLE);
    } else
      tvGoals.setVisibility(View.GONE);
    
    TextView tvOwnGoals = ((TextView) getLineupPlayerView(playerView, isSubstitute, R.id.tvLineupOwnGoals));
    if (!jPlayer.optString("goles_pp").equals("0")) {
      tvOwnGoals.setText(jPlayer.optString("goles_pp"));
      tvOwnGoals.setVisibility(View.VISIBLE);
    } else
      tvOwnGoals.setVisibility(View.GONE);

    getLineupPlayerView(playerView, isSubstitute, R.id.ivLineupIn).setVisibility(jPlayer.optString("dentro").equals("0") ? View.GONE:View.VISIBLE);
    getLineupPlayerView(playerView, isSubstitute, R.id.ivLineupOut).setVisibility(jPlayer.optString("fuera").equals("0") ? View.GONE:View.VISIBLE);
    getLineupPlayerView(playerView, isSubstitute, R.id.ivLineupMoM).setVisibility(jPlayer.optString("hdp").equals("0") ? View.GONE:View.VISIBLE);
    // The yellow card is hidden when a second yellow ("tda") is set, so only the yellow-red icon
    // shows.
    getLineupPlayerView(playerView, isSubstitute, R.id.ivLineupYellow).setVisibility(jPlayer.optString("ta").equals("0") || !jPlayer.optString("tda").equals("0") ? View.GONE:View.VISIBLE);
    getLineupPlayerView(playerView, isSubstitute, R.id.ivLineupYellowRed).setVisibility(jPlayer.optString("tda").equals("0") ? View.GONE:View.VISIBLE);
    getLineupPlayerView(playerView, isSubstitute, R.id.ivLineupRed).setVisibility(jPlayer.optString("tr").equals("0") ? View.GONE:View.VISIBLE);
  }
  
  /**
   * For links from the host checked first that carry an "origin=http" parameter, the text after
   * "origin=" is kept; in every case an "?autoplay=1" tail is cut off.
   */
  private String getVideoUrl(String url) {
    if (url.contains("player.ooyala.com") && url.contains("origin=http"))
      url = url.replaceFirst("^.*origin=", "").replaceAll("\\?autoplay=1.*$", "");
    else
      url = url.replaceAll("\\?autoplay=1.*", "");

    return url;
  }
  
  /**
   * Opens the cleaned link with the system viewer.
   */
  private void showVideo(String url) {
    String newUrl = getVideoUrl(url);
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
  }
	
	/**
	 * "vi" is either a single link starting with "http", wrapped into a one-item list with an
	 * empty title, or a JSON array of title and url objects; invalid JSON shows no dialog.
	 */
	private void dialogVideos(String videosJSON) {
	  JSONArray videoList;
	  try {
	    videoList = videosJSON.startsWith("http") ? new JSONArray().put(new JSONObject().put("title", "").put("url", videosJSON)) : new JSONArray(videosJSON);
	    BaseAdapter adapter = new BaseAdapter() {
	      LayoutInflater inflater;
	      
	      // Maps English event labels, ignoring case, to localized strings; "penalty kick" becomes
	      // goal plus "(penalty)", and unknown labels are returned unchanged.
	      private String getSubtitle(String title) {
  	      title = title.toLowerCase().equals("goal") ? getResources().getString(R.string.notify_match_goal) :
  	        title.toLowerCase().equals("own goal") ? getResources().getString(R.string.notify_player_owngoal) :
  	        title.toLowerCase().equals("penalty kick") ? (getResources().getString(R.string.notify_match_goal) + " (" + getResources().getString(R.string.penalty) + ")") :
            title.toLowerCase().equals("penalty") ? (getResources().getString(R.string.penalty)) :
  	        title.toLowerCase().equals("yellow card") ? (getResources().getString(R.string.notify_player_yellow)) :
  	        title.toLowerCase().equals("red card") ? (getResources().getString(R.string.notify_player_red)) : title;
  	      return title;
	      }
	      
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          if (convertView == null) {
          if (inflater == null)
              inflater = getLayoutInflater();
            convertView = inflater.inflate(R.layout.common_dialog_list_item, null);
          }

          try {
            String subtitle  = "";
            String title  = videoList.getJSONObject(position).optString("title");
            // An empty or "highlights" title shows the localized highlights text; "Goal - Player"
            // splits on "-" into subtitle "Goal" (localized) and title "Player".
            if (title.equals("") || title.toLowerCase().equals("highlights")) {
              title    = getString(R.string.highlights);
            } else if (title.contains(" - ")) {
              subtitle  = title.split("-")[0].trim();
              title     = title.split("-")[1].trim();
            }
            // Set title
            ((TextView) convertView.findViewById(R.id.teamName)).setText(title);

            // Set subtitle
            if (subtitle.equals("")) {
              convertView.findViewById(R.id.teamSubtitle).setVisibility(View.GONE);
            } else {
              convertView.findViewById(R.id.teamSubtitle).setVisibility(View.VISIBLE);
              ((TextView) convertView.findViewById(R.id.teamSubtitle)).setText(getSubtitle(subtitle));
            }

            // Set basic properties
            convertView.findViewById(R.id.teamSelected).setVisibility(View.GONE);
            // Set icon
            ((ImageView) convertView.findViewById(R.id.teamShield)).setImageResource(R.drawable.ic_video_dialog);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          return convertView;
        }
        
        @Override
        public long getItemId(int position) {
          return position;
        }
        
        @Override
        public Object getItem(int position) {
          try {
            return videoList.getJSONObject(position);
          } catch (JSONException e) {
            return null;
          }
        }
        
        @Override
        public int getCount() {
          // An empty list gives 0 rows.
          return videoList == null ? 0 : videoList.length();
        }
      };

      // Show alert
      View alertDialogView = getLayoutInflater().inflate(R.layout.common_dialog, null);
      ListView listView = (ListView) alertDialogView.findViewById(R.id.list);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          try {
            String url    = videoList.getJSONObject(position).getString("url");
            showVideo(url);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
      ((TextView) alertDialogView.findViewById(R.id.title)).setText(R.string.title_videos);
      alertDialogView.findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);
      // Show alert
      final AlertDialog dialog = new AlertDialog.Builder(this).create();
      // Zero spacing lets the custom layout fill the dialog.
      dialog.setView(alertDialogView, 0, 0, 0, 0);
      dialog.show();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

	/**
	 * Refreshes at once on a broadcast for this match; broadcasts with a missing id (0) or another
	 * match id are ignored.
	 */
	private class MatchUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!(context instanceof MatchInfo))
        return;

      try {
        int     matchId   = intent.getIntExtra("com.zennoria.pro.soccer.match.info.MATCH_UPDATE", 0);
        Boolean proceed   = matchId > 0 && matchId == ((MatchInfo)context).getMatch().optInt("id");
        if (Application.debug) Log.d("debug", "debug: match update received=" + matchId + " proceed=" + proceed);
        if (!proceed)
          return;

        mHandler.removeCallbacks(timerTask);
        mHandler.post(timerTask);
      } catch (Exception e) {
        if (Application.debug) e.printStackTrace();
      }
    }
	}
	
  /**
   * Created with the activity, so its tasks run on the thread that built the activity.
   */
  private Handler mHandler = new Handler();
	/**
	 * Polls for fresh data; it does not re-arm itself, and the next run is scheduled by
	 * onJSONRetrieved or onJSONFailed.
	 */
	private Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			// Skip while paused
			if (getPaused())
			  return;
			
			// Finished matches in these cases need no further updates
			try {
  			// A finished match stops polling when its summary flag is "n" or player stats exist,
  			// and its video flag is not "n".
  			if (jMatch.getInt("estado") == 1 && 
  			    (jMatch.getString("su").equals("n") || jMatch.optString("mps").equals("s")) &&
  			    !jMatch.optString("vi").equals("n"))
  			  return;
  		} catch (JSONException e) {
        e.printStackTrace();
      }
			
			// Clearing the cache makes updateMatchInfo fetch instead of replaying.
			lastData = null;
      updateCurrent();
			if (Application.debug)
			  Log.d("debug", "debug: MatchInfo.timerTask executed");
		}
	};

  /**
   * Ticks the live clock once a second from "sec" in minutes and seconds; "44:59" becomes 45:00 on
   * screen and is stored back as "45:0".
   */
  private Runnable secondsTask = new Runnable() {
    @Override
    public void run() {
      // Drops any pending copy so only one tick chain runs.
      mHandler.removeCallbacks(secondsTask);
      if (getPaused())
        return;
      
      TextView  tvCounter = null;
      String strStart = null;
      try {
        strStart = jMatch.optString("hora");
        // Only for live matches where time started with minutes, stop when match finished
        if (jMatch.optInt("estado") != 2 || !(strStart.endsWith("'") || strStart.endsWith("+"))) {
          return;
        }
        
        strStart                  = jMatch.optString("sec");
        String[]  startSecondsArr = strStart.split("[:]");
        int       minute          = Integer.parseInt(startSecondsArr[0]);
        int       second          = Integer.parseInt(startSecondsArr[1]) + 1;
        if (second > 59) {
          minute++;
          second = 0;
        }
        ListView  lvEventos = (ListView) mViewPager.findViewById(R.id.lvEventos);
        if (lvEventos != null) {
          // The counter is the Fecha view of the first events row, which holds the match header.
          tvCounter = (TextView) lvEventos.getChildAt(0).findViewById(R.id.Fecha);
          if (tvCounter != null) {
            int fase = jMatch.optInt("fase");
            // Past 45, 90 or 120 minutes in phases 1, 3 or 5 the clock and progress bar use the
            // extra-time colours.
            if (fase == 1 && minute >= 45 || fase == 3 && minute >= 90 || fase == 5 && minute >= 120) {
              tvCounter.setTextColor(SoccerUtils.getThemeColor(tvCounter.getContext(), R.attr.seconds_extra));
              findViewById(R.id.matchProgressContainer).setBackgroundColor(SoccerUtils.getThemeColor(tvCounter.getContext(), R.attr.match_liveprogress_et_bg));
            } else
              tvCounter.setTextColor(SoccerUtils.getThemeColor(tvCounter.getContext(), R.attr.seconds_live));
            tvCounter.setText(minute + ":" + String.format("%02d", second));
          }
        }

        // Store the new time
        jMatch.put("sec", minute + ":" + second);
        // The next tick is posted only after a successful update; any failure ends the chain.
        mHandler.postDelayed(secondsTask, 1000L);
      } catch (Exception e) {
        if (Application.debug) e.printStackTrace();
        
        // On failure the raw "sec" text is shown in the default colour.
        if (tvCounter != null) {
          tvCounter.setText(strStart);
          tvCounter.setTextColor(getResources().getColor(R.color.default_textcolor));
        }
      }
    }
  };
}
