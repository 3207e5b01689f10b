/*
 * Shows one soccer player in a swipeable tab pager. The tabs are an information tab and a stats
 * tab, a played-matches tab when the intent JSON's "pms" is "s", and a chat tab when the
 * chat_service preference is on. The player's detail data comes either from the "datos" object
 * embedded in the intent JSON or from a provider.syncJSON request. Both routes end in
 * onJSONRetrieved, which keeps the data in lastData and fills in whichever tab is current. Page
 * changes, the activity's onResume and the info fragment's onResume all call updateCurrent, so a
 * tab is repainted from lastData once it has loaded. The goalkeeper flag, set while the info tab
 * is filled, is later read by the match-stats fragment to relabel its shots column.
 */
package com.zennoria.soccer;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.soccer.adapter.PlayerMatchStatsAdapter;
import com.zennoria.soccer.adapter.PlayerStatsExpandableAdapter;
import com.zennoria.soccer.item.PlayerMatchStatsItem;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfo extends SoccerFragmentActivity implements JSONAsyncActivity  {
	
	/** Constantes para los intents */
	public static final String JSON_PLAYER_DATA = "com.zennoria.pro.soccer.jugador.JSON_PLAYER_DATA";
	public static final String JSON_MATCH_DATA = "com.zennoria.pro.soccer.jugador.JSON_MATCH_DATA";
	
	//TABS
	private static final int FRAGMENT_INFO  = 1;
	private static final int FRAGMENT_STATS = 2;
	private static final int FRAGMENT_PMS   = 4;
	
	/**
	 * Result codes sent with provider.syncJSON and returned to onJSONRetrieved.
	 * JSON_PLAYER_INFO_DIRECT is only passed locally, with lastData already set and a null
	 * response.
	 */
	private static final int JSON_PLAYER_INFO = 0;
	private static final int JSON_PLAYER_INFO_DIRECT = 1;
	private static final int JSON_PLAYER_CHAT = 2;
	
	/**
	 * jPlayer is the summary JSON from the intent. lastData is the detail object, holding "info",
	 * "stats" and, under info, "chat".
	 */
	private JSONObject jPlayer = null;
	private JSONObject lastData = null;
	
	private int playerId = 0;
	
	/**
	 * Set in onJSONRetrieved from the resolved position resource while the info tab is filled, and
	 * read by FragmentPlayerMatchStats.updateGoalKeeperView.
	 */
	public boolean isGoalkeeper = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_player_info);
		
		setUpNavigationDrawer();
		
		this.menuResId = R.menu.activity_player_info;
		this.bookmarkType = "player";
		
		Bundle extras = getIntent().getExtras();
		FragmentManager fm = getSupportFragmentManager();
		
		this.mTabsAdapter = new TabsAdapter(this, fm);
		
		// A JSONException in this block skips every tab that was not yet added, but the pager and
		// indicator below are still set up.
		try {
			jPlayer = new JSONObject(extras.getString(JSON_PLAYER_DATA));
			
			playerId = Integer.valueOf(jPlayer.getString("id"));
			
			// When the activity is restored, the fragments the FragmentManager already recreated
			// are looked up by their "ID" and reused rather than duplicated. Tab order is info,
			// stats, then the optional played-matches and chat tabs.
			this.mTabsAdapter.addItem(
					(savedInstanceState==null) ? new FragmentPlayerInfo() : getFragmentById(fm, FRAGMENT_INFO), 
					getString(R.string.title_information));
			
			this.mTabsAdapter.addItem(
					(savedInstanceState==null) ? new FragmentPlayerStats() : getFragmentById(fm, FRAGMENT_STATS), 
					getString(R.string.title_stats) );
			
			if (jPlayer.optString("pms").equals("s"))
				this.mTabsAdapter.addItem(
						(savedInstanceState==null) ? new FragmentPlayerMatchStats() : getFragmentById(fm, FRAGMENT_PMS),
						getString(R.string.title_played_matches) );
			
			if (mPreferences.getBoolean("chat_service", false)) {
				chatChannel = "chat_play_" + playerId;
				// Only the chat tab falls back to a new fragment when the restored lookup returns
				// null; the other tabs add whatever the lookup returns.
				Fragment fChat = (savedInstanceState==null) ? null : getFragmentById(fm, FRAGMENT_CHAT);
				this.mTabsAdapter.addItem((fChat==null) ? new FragmentChat() : fChat, getString(R.string.title_chat));
			}
			
		} catch (JSONException e) { e.printStackTrace(); }
		
		mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(this.mTabsAdapter);
        
        TitlePageIndicator mIndicator = findViewById(R.id.titles);
        mIndicator.setViewPager(mViewPager);
        
        // old records the tab id chosen in onPageSelected. Work is done only when scrolling
        // becomes idle on that same tab. For example, swiping from info to stats sets old to
        // FRAGMENT_STATS, then the idle state finds current equal to it and calls updateCurrent.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			int old = -1;
			
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			public void onPageSelected(int arg0) { 
				old = getCurrentFragmentId();  
				
			}
			public void onPageScrollStateChanged(int arg0) {
				int current = getCurrentFragmentId();
				if (arg0 == ViewPager.SCROLL_STATE_IDLE && old == current) {					
					updateCurrent();
					// The played-matches view may have been inflated after isGoalkeeper was set,
					// so its label is reapplied each time that tab settles.
					if (current == FRAGMENT_PMS) {
						FragmentPlayerMatchStats f = (FragmentPlayerMatchStats)getCurrentFragment(); 
						if (f != null)
							f.updateGoalKeeperView();
					}	
				}
					
			}
		});
        
        LinearLayout layout = findViewById(R.id.lyActivityMain);
    	addAd(layout);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// optString gives an empty title when "nombre" is absent.
		setTitle(jPlayer.optString("nombre"));
	}
	
	@Override
	protected void onDestroy()
	{
		jPlayer = null;
		lastData = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Repaints the current tab from lastData, or starts loading it if it is still null.
		updateCurrent();
		
		updateNotificationBell(playerId);
		
		// Chat is fetched separately only once player data exists. On the first load, the messages
		// come inside the player-info response instead.
		if (lastData != null)
			if (getFragmentById(FRAGMENT_CHAT) != null)
				updatePlayerChat();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean doMenuItemClick(int id, Object item)
	{
		switch (id)
		{
		// Expand and collapse act only when the stats tab is current. Any of the three items is
		// still reported as handled.
		case R.id.menu_legend:
			Legend.showLegend(this, getSupportFragmentManager(), R.array.player_legend);
			return true;
		case R.id.menu_expand:
			Fragment f = getCurrentFragment();
			
			if (getFragmentId(f) == FRAGMENT_STATS)
			{
				ExpandableListView list = ((FragmentPlayerStats)f).list;
				for (int i=0;i<list.getExpandableListAdapter().getGroupCount();i++)
					list.expandGroup(i);
			}
			
			return true;
		case R.id.menu_collapse:
			f = getCurrentFragment();
			
			if (getFragmentId(f) == FRAGMENT_STATS)
			{
				ExpandableListView list = ((FragmentPlayerStats)f).list;
				for (int i=0;i<list.getExpandableListAdapter().getGroupCount();i++)
					list.collapseGroup(i);
			}
			
			return true;	
		}
		
		return false;
	}
	
	/**
	 * On API 14 and above, fades the view over 300 ms. The view is made VISIBLE first so a
	 * fade-out can be seen, and it is set to GONE only when the animation ends. On older APIs, or
	 * if starting the animation throws, visibility changes at once.
	 */
	private void changeViewVisibility(final View v, final boolean show) {
		final boolean fallBack = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		if (!fallBack) {
			try {
			    v.setAlpha(show ? 0f : 1f);
			    v.setVisibility(View.VISIBLE);
			    v.animate().alpha(show ? 1f : 0f).setDuration(300).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationEnd(Animator animation) { if (!show) v.setVisibility(View.GONE); }
					@Override public void onAnimationCancel(Animator animation) {} });
			    return;
			} catch (Exception e) {
				// animation failed; fall back to a plain visibility change
			}
		}
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClickHandler(View v) {
		switch (v.getId()) {
		case R.id.piFoto:
			View ly = findViewById(R.id.piLyDatos);
			if (ly == null) return;
			// The direction is taken from piLyDatos alone, and piLyDatosCentral follows it.
			final boolean show = (ly.getVisibility() == View.GONE);
			changeViewVisibility(ly, show);
			changeViewVisibility(findViewById(R.id.piLyDatosCentral), show);
			break;
		case R.id.switchNotificationContainer:
			switchNotification(playerId, jPlayer.optString("nombre"));
			break;
		default:
			super.onClickHandler(v);
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * For every tab except played matches, makes sure lastData is loaded and then renders through
	 * onJSONRetrieved. The played-matches tab instead asks its list adapter to sync.
	 */
	private void updateCurrent()
	{
		if (getCurrentFragmentId() != FRAGMENT_PMS)
		{
			if (lastData == null)
			{
				// Data embedded under "datos" in the intent JSON is used without a network
				// request. With JSON_PLAYER_INFO_DIRECT the null response is never parsed.
				if (jPlayer.has("datos"))
					try
					{
						// Rendering is attempted only when the info fragment already has a view,
						// because onJSONRetrieved finds its views with findViewById. Any failure
						// clears lastData so that the network request below runs.
						lastData = jPlayer.getJSONObject("datos"); //Datos del jugador ya existen?
						Fragment f = getFragmentById(FRAGMENT_INFO);
						if (f != null && f.getView() != null)
							onJSONRetrieved(JSON_PLAYER_INFO_DIRECT, null);
					}
					catch (Exception e) { lastData = null; }
				
				// Requests the detail for this player, for example "s=pd&p=123" for id 123. The
				// reply arrives with JSON_PLAYER_INFO.
				if (lastData == null)//Datos para consultar
					provider.syncJSON(this, JSON_PLAYER_INFO, "s=pd&p=" + getPlayerId());
			}
			else //Ya existe y cargarlo
			{
				// Re-renders whichever tab is current, since onJSONRetrieved branches on
				// getCurrentFragmentId.
				Fragment f = getFragmentById(FRAGMENT_INFO);
				if (f != null)
					onJSONRetrieved(JSON_PLAYER_INFO_DIRECT, null);
			}
				
		}
		else
		{
			View pView = getCurrentFragmentView();
			updatePlayerMatchStats(pView);
		}
	}
	
	/**
	 * Stats tab built on an expandable list, one group per stats entry. Its view is inflated once
	 * and kept. On later onCreateView calls it is detached from any old parent and returned, so
	 * the adapter's data survives the pager recreating the tab. The list is public so that
	 * doMenuItemClick can expand and collapse it.
	 */
	public static class FragmentPlayerStats extends Fragment
	{
		public ExpandableListView list;
		private PlayerStatsExpandableAdapter adapter;
		private View view;
		
		public FragmentPlayerStats()
		{
			super();
			
			view = null;
			
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_STATS);
			this.setArguments(args);
		}
		
		@Override
		public void onDestroy()
		{
			// Clears the adapter before the references are dropped.
			if(adapter != null)
				adapter.clear();
			
			adapter = null;
			list = null;
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) 
					((ViewGroup)view.getParent()).removeView(view);
				return view;
			}
			view = inflater.inflate(R.layout.player_stats, null);
			
			adapter = new PlayerStatsExpandableAdapter(); 
			
			list = view.findViewById(R.id.lvPlayerStatsEx);
			list.setAdapter(adapter);
			
			list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// Only the first child of a group opens a team, using the group JSON's "ti".
					// Returning true consumes just that click.
					if (childPosition == 0)
	            	{
	            		JSONObject data = (JSONObject)parent.getExpandableListAdapter().getGroup(groupPosition);
	            		((SoccerFragmentActivity)getActivity()).launchTeam(data.optString("ti"));
	            	}
					
					return (childPosition == 0); //Solo si es posible abrir el equipo al que se hace click
				}
			});

			return view;
		}
	}
	
	/**
	 * Played-matches tab holding a list of per-match stats. Its adapter is filled by the
	 * activity's updatePlayerMatchStats, and a tap is passed to the item's own Click method. Its
	 * view is reused across onCreateView calls in the same way as the stats tab.
	 */
	public static class FragmentPlayerMatchStats extends Fragment
	{
		private PlayerMatchStatsAdapter aPMS;
		private ListView lPMS;
		private View view;
		
		public FragmentPlayerMatchStats()
		{
			super();
			
			view = null;
			
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_PMS);
			this.setArguments(args);
		}
		
		@Override
		public void onDestroy()
		{
			if(aPMS != null)
				aPMS.clear();
			
			aPMS = null;
			lPMS = null;
			view = null;
			
			super.onDestroy();
		}
		
		/**
		 * Does nothing before the view exists or once the fragment is detached. It only ever
		 * switches the shots label to the saves text and never switches it back.
		 */
		public void updateGoalKeeperView()
		{
			if (view != null && getActivity() != null)
			{
				boolean isGoalKeeper = ((PlayerInfo)getActivity()).isGoalkeeper;
			
				if (isGoalKeeper)
				{	
					View vLb = view.findViewById(R.id.pmsTituloShots);
					if (vLb != null)
						((TextView)vLb).setText(R.string.lb_short_saves2);
				}
			}
		}

		@Override
		public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) 
					((ViewGroup)view.getParent()).removeView(view);
				return view;
			}
			
			view = inflater.inflate(R.layout.pms_summary, null);
			aPMS = new PlayerMatchStatsAdapter(container.getContext()); 
			
			lPMS = view.findViewById(R.id.pmsLvStats);
			lPMS.setAdapter(aPMS);
			lPMS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	PlayerMatchStatsItem item = (PlayerMatchStatsItem)parent.getItemAtPosition(position);
	            	item.Click(parent.getContext());
	            }
	        });
			
			return view;
		}
	}
	
	/**
	 * Holds the information layout, which the activity fills. onResume calls updateCurrent so that
	 * data already loaded is drawn as soon as this view exists; this pairs with the view check in
	 * updateCurrent.
	 */
	public static class FragmentPlayerInfo extends Fragment
	{	
		private View view;
		
		public FragmentPlayerInfo()
		{
			super();
			
			view = null;
			
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_INFO);
			this.setArguments(args);
		}
		
		@Override
		public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) 
					((ViewGroup)view.getParent()).removeView(view);
				return view;
			}
			
			view = inflater.inflate(R.layout.player_info, null);
			
			return view;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			((PlayerInfo)getActivity()).updateCurrent();
		}
		
	}
	
	/**
	 * Finds the list by id in the activity, so nothing happens until the played-matches layout is
	 * attached. The adapter then loads the stats for playerId itself.
	 */
	public void updatePlayerMatchStats(View pView)
    {
		ListView lView = findViewById(R.id.pmsLvStats);
    	
    	if (lView != null)
    		((PlayerMatchStatsAdapter)lView.getAdapter()).syncPlayerMatchStats(this, playerId);
    }
	
	/**
	 * For example, "s=ch&ch=chat_play_123" for player 123.
	 */
	private void updatePlayerChat()
	{
		provider.syncJSON(this, JSON_PLAYER_CHAT, "s=ch&ch=" + getChatChannel());
	}
	
	/**
	 * Fills the current tab from player data, passes other result codes to the superclass, and
	 * then starts chat when the response carries chat messages.
	 */
	@Override
	public void onJSONRetrieved(int resultCode, String response) {
		if (resultCode == JSON_PLAYER_INFO||resultCode == JSON_PLAYER_INFO_DIRECT) {
			Resources res = getResources();
			try
			{
				// Only a network reply is parsed. The DIRECT code reuses the lastData already set.
				if (resultCode == JSON_PLAYER_INFO)
					lastData = new JSONObject(response);
				
				JSONObject jInfo = lastData.getJSONObject("info");
				
				// The raw position is lowercased and looked up as a string resource name, for
				// example "Defender" becomes "defender" and then R.string.defender. Zero means
				// there is no such resource, so the raw text is shown.
				int resourceId = res.getIdentifier(jInfo.optString("position").toLowerCase(),
						"string", "com.zennoria.pro.soccer");
				String position = (resourceId != 0) ? getString(resourceId) : jInfo.getString("position"); 
				
				String subtitle = position + " (" + jInfo.optString("region_name") + ")";
				
				setSubtitle(subtitle, 500L);
				
				int fId = getCurrentFragmentId();
				
				if (fId == FRAGMENT_STATS)
				{
					// The stats list is filled only while it has no rows, so later refreshes do
					// not reset a populated list.
					ExpandableListView lv = findViewById(R.id.lvPlayerStatsEx);
					if (lv != null)
						if(lv.getChildCount()==0)
							((PlayerStatsExpandableAdapter) lv.getExpandableListAdapter()).
								setData(lv, lastData.getJSONArray("stats"));
				}
				else if (fId == FRAGMENT_INFO)
				{
					final View foto = findViewById(R.id.piFoto);
					if (foto != null) {
						// The photo is loaded one second later through a Handler. The captured
						// view is used even if the tab changed in the meantime.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								SoccerUtils.setImageViewPlayerPicture(
										(ImageView)foto, (ImageView)findViewById(R.id.piDefFoto),
										playerId, SoccerUtils.getThemeResource(foto.getContext(), R.attr.emptyPlayerBig), false);
							} }, 1000);
					}
					
					
					isGoalkeeper = (resourceId == R.string.keeper || resourceId == R.string.goalkeeper);
					
					if (isGoalkeeper)
					{
						FragmentPlayerMatchStats f = (FragmentPlayerMatchStats)getFragmentById(FRAGMENT_PMS);
						if (f != null)
							f.updateGoalKeeperView();
					}
					
					((TextView)findViewById(R.id.piName)).setText(jInfo.getString("name"));
					((TextView)findViewById(R.id.piAge)).setText( 
							( (jInfo.getString("age").equals("0") ?
									"" : jInfo.getString("age") + "Y   " )
									+ jInfo.getString("date_of_birth")));
					
					((TextView)findViewById(R.id.piPosition)).setText(position.toUpperCase());
					
					// A non-empty value such as "GK-DC" is split on "-", and each part is used as
					// a view id name to make visible; empty parts from "--" are skipped. An empty
					// value falls back to marking only the main position.
					String posiciones = jInfo.getString("played_positions");
					if (posiciones.equals(""))
					{
						switch (resourceId)
						{
						case R.string.keeper:
						case R.string.goalkeeper:
							findViewById(R.id.GK).setVisibility(View.VISIBLE);
							break;
						case R.string.midfielder:
							findViewById(R.id.MC).setVisibility(View.VISIBLE);
							break;
						case R.string.defender:
							findViewById(R.id.DC).setVisibility(View.VISIBLE);
							break;
						case R.string.forward:
						case R.string.striker:
							findViewById(R.id.FW).setVisibility(View.VISIBLE);
							break;
						}
					}
					else
					{
						String[] vPosiciones = posiciones.split("-");
						for (int i=0;i<vPosiciones.length;i++)
							if (!vPosiciones[i].equals(""))
								findViewById(res.getIdentifier(vPosiciones[i],"id", "com.zennoria.pro.soccer"))
									.setVisibility(View.VISIBLE);
					}
					
					// A value of "0" means unknown, so that field is hidden.
					if (jInfo.getString("height").equals("0"))
						findViewById(R.id.piHeight).setVisibility(View.GONE);
					else
						((TextView)findViewById(R.id.piHeight)).setText(jInfo.getString("height") + "CM");
					
					if (jInfo.getString("weight").equals("0"))
						findViewById(R.id.piWeight).setVisibility(View.GONE);
					else
						((TextView)findViewById(R.id.piWeight)).setText(jInfo.getString("weight") + "KG");
					
					// The full name is hidden when first_name is missing (the literal "null" or
					// empty), or when "first last" trimmed equals the display name. Otherwise it
					// is shown as "last, first".
					if (jInfo.getString("first_name").equals("null") || jInfo.getString("first_name").equals("") ||
							(jInfo.getString("first_name") + " " + jInfo.getString("last_name")).trim().equals(jInfo.getString("name")   ))
						findViewById(R.id.piFullName).setVisibility(View.GONE);
					else
						((TextView)findViewById(R.id.piFullName)).setText(jInfo.getString("last_name") + ", " + jInfo.getString("first_name"));
					
					((TextView)findViewById(R.id.piCountry)).setText(jInfo.getString("region_name").toUpperCase());
					((ImageView) findViewById(R.id.piFlag)).setImageResource(SoccerUtils.flagId(this, jInfo.getString("region_code")));
					
					//SUMARIO
					JSONArray sumario = jInfo.getJSONArray("su");
					
					if (sumario.length() == 0)
					{
						findViewById(R.id.piSumario).setVisibility(View.GONE);
						findViewById(R.id.piSumarioNoDisponible).setVisibility(View.VISIBLE);
					}
					else
					{
						int alto = SoccerUtils.pixelsFromDp(res, 8);
						
						findViewById(R.id.piSumario).setVisibility(View.VISIBLE);
						findViewById(R.id.piSumarioNoDisponible).setVisibility(View.GONE);
						
						for (int i=0;i<sumario.length();i++)
						{
							// Each summary entry reads "key|value". For example, "3|75" gives bar
							// piBarra3 a zero width, an 8 dp height and a layout weight of 75, and
							// sets piBarraValor3 to "75".
							String[] valor = sumario.getString(i).split("\\|");
							
							findViewById(res.getIdentifier("piBarra" + valor[0], "id", "com.zennoria.pro.soccer")).
								setLayoutParams(new LinearLayout.LayoutParams( 0, alto, Integer.valueOf(valor[1])));
								
							
							((TextView)findViewById(res.getIdentifier("piBarraValor" + valor[0], "id", "com.zennoria.pro.soccer"))).setText(valor[1]);
						}
						
						if (sumario.length() > 0)
						{
							// The goalkeeper and outfield rating panels are shown one at a time.
							findViewById(R.id.piValoracionG).setVisibility((isGoalkeeper ? View.VISIBLE : View.GONE));
							findViewById(R.id.piValoracionA).setVisibility((isGoalkeeper ? View.GONE : View.VISIBLE));
						}
					}
				}
			}
			catch (JSONException e) { e.printStackTrace(); }
		}
		else {
			super.onJSONRetrieved(resultCode, response);
		}
		
		// The chat tab starts from the chat request's whole reply, or from info.chat inside a
		// player-info reply. DIRECT renders never start chat, and parse failures are only logged.
		FragmentChat f = (FragmentChat) getFragmentById(FRAGMENT_CHAT); 	
		if ((resultCode == JSON_PLAYER_INFO || resultCode == JSON_PLAYER_CHAT) && f != null) {
			try {
				JSONObject jChat = (resultCode == JSON_PLAYER_CHAT) ? new JSONObject(response) : lastData.getJSONObject("info").getJSONObject("chat");
				f.start(this, getChatChannel(), jChat.getJSONArray("mensajes"));
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	public int getPlayerId() { return playerId; }
}
