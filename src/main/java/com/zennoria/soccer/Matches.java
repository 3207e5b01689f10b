/*
 * Shows soccer matches for seven day tabs, with ids 1 to 7 and today at 4, in a ViewPager with a
 * title indicator; each tab is a FragmentMatches whose MatchesExpandableAdapter is filled by
 * updateCurrentMatches (cached JSON from preferences, then syncDayMatches) or refreshed by
 * updateLiveMatches. A Handler-posted timerTask drives periodic refreshes and reposts itself 30
 * seconds after each run. The static visibleTournamentsChanged flag is shared state: when set, the
 * next tick marks every fragment and forces a full reload. onResume starts the timer after 750 ms,
 * while onPause stops it and clears all adapters.
 */
package com.zennoria.soccer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class Matches extends SoccerFragmentActivity {
	// Globals
	public static boolean visibleTournamentsChanged = false;
	
	/**
	 * Tab ids: a tab's day offset is id minus FRAGMENT_TODAY, so id 1 is 3 days ago and id 7 is 3
	 * days ahead, and its pager index is id minus 1.
	 */
	private static final int FRAGMENT_3DAY_BEFORE = 1;
	private static final int FRAGMENT_3DAY_AFTER = 7;
	private static final int FRAGMENT_YESTERDAY = 3;
	private static final int FRAGMENT_TODAY = 4;
	private static final int FRAGMENT_TOMORROW = 5;
	/**
	 * Intent extra key holding a match JSON string, handled in onNewIntent.
	 */
	public static final String JSON_MATCH_DATA = "com.zennoria.pro.soccer.matches.JSON_MATCH_DATA";
	/**
	 * Preference key for the last recorded date string; dayHasChanged reads it with default "x",
	 * meaning nothing stored yet.
	 */
	public static final String PREF_TODAY = "today";
	/**
	 * Preference key for cached matches JSON, loaded into an adapter only on its first load.
	 */
	public static final String PREF_TODAY_MATCHES = "today_matches";

	private Handler mHandler = new Handler();
	
	private Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			// Returning here skips the finally block, so a paused activity gets no repost and the
			// loop stays stopped until something posts timerTask again.
			if (getPaused()==true) return;
			try {
				int currentId = getCurrentFragmentId();
				boolean changed=false;
				
				// Copies the global flag into every tab so that each one reloads fully the next
				// time it is shown or updated.
				if (visibleTournamentsChanged==true) {
					for (int i=0;i<mTabsAdapter.getCount();i++) {
						((FragmentMatches)mTabsAdapter.getItem(i)).visibleTournamentsChanged = true;
					}
					changed=true;	
				}

				// A flag change or a tab outside yesterday..tomorrow (ids 3 to 5) gets a full
				// update; those three days only get a live sync.
				if (changed==true) {
					updateCurrentMatches(null, null);
				} else if ((currentId >= FRAGMENT_YESTERDAY) && (currentId <= FRAGMENT_TOMORROW)) {
					updateLiveMatches();
				} else {
					updateCurrentMatches(null, null);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				visibleTournamentsChanged = false;
				// Removing pending callbacks before reposting keeps at most one queued tick, even
				// when another path has already posted the task.
				mHandler.removeCallbacks(timerTask);
				mHandler.postDelayed(timerTask, 30000);
			}
		}
	};

	public static class FragmentMatches extends Fragment {
		public ExpandableListView listView;
		private View view;
		public MatchesExpandableAdapter adapter;
		/**
		 * Stops adapter initialization and the first load from repeating when the view is
		 * requested again.
		 */
		public Boolean initialized=false;
        public Boolean visibleTournamentsChanged=false;

		public FragmentMatches() {
			// Creación lista de elementos
			adapter = new MatchesExpandableAdapter();
			// Every tab's adapter is given FRAGMENT_TODAY as its context id, whichever day the tab
			// shows.
			adapter.setIdContext(FRAGMENT_TODAY);
			listView = null;
		}

		@Override
		public void onDestroy() {
			// After this the adapter is null, and the activity's update methods return early for
			// this fragment.
			if (adapter!=null) adapter.clear();
			adapter = null;
			listView = null;
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The view is built once and reused; it is detached from its old parent first because
			// a View cannot be added to a second parent.
			if (view!=null) {
			    if (view.getParent()!=null) {
					((ViewGroup)view.getParent()).removeView(view);
				}
				return view;
			}
			view = inflater.inflate(R.layout.matches, null);
			if (initialized==false) {
				adapter.initialize(getActivity());
			}
			listView = (ExpandableListView)view.findViewById(R.id.lvPartidosEx);
			listView.setAdapter(adapter);
			
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) {
					final MatchesExpandableAdapter adapter = (MatchesExpandableAdapter)parent.getExpandableListAdapter();
					adapter.itemClick(groupPosition, childPosition);
					return true;
				}
			});

			adapter.setParent(listView);
			
			// On first creation only today's tab loads itself; other tabs load when the pager
			// settles on them.
			if (initialized==false) {
				initialized=true;
				// Relies on the "ID" argument set in onCreate; without arguments this throws.
				int id = getArguments().getInt("ID");
				if (id==FRAGMENT_TODAY) {
					((Matches)getActivity()).updateCurrentMatches(this, view);
				}
			}
			return view;
		}
		/**
		 * Example: ID 2 gives 2 - 4 = -2, two days before today.
		 */
		public int getDayOffset() {
			int id = getArguments().getInt("ID");
			return (id - FRAGMENT_TODAY);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matches);
		
		setUpNavigationDrawer();

		menuResId = R.menu.activity_live_matches;
		mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());
		
		// After a restore, existing fragments are looked up by id and reused so the manager's
		// restored instances are not duplicated; a fresh start always builds new ones.
		FragmentManager fragmentManager = null;
        if (savedInstanceState==null) {
            fragmentManager = null;
        } else {
            fragmentManager = getSupportFragmentManager();
        }
		for (int i=FRAGMENT_3DAY_BEFORE; i<= FRAGMENT_3DAY_AFTER; i++) {
	        FragmentMatches f = savedInstanceState==null? null : (FragmentMatches) getFragmentById(fragmentManager, i);
	        String tabTitle = null;
	        if (f==null) {
		        Bundle args = new Bundle();
		        args.putInt("ID", i);
	        	f = new FragmentMatches();
	        	f.setArguments( args);
	        }
			if (i==FRAGMENT_YESTERDAY) {
				tabTitle = getString(R.string.yesterday);
			} else if (i==FRAGMENT_TODAY) {
				tabTitle = getString(R.string.today);
			} else if (i==FRAGMENT_TOMORROW) {
				tabTitle = getString(R.string.tomorrow);
			} else {
				// Tabs other than yesterday, today and tomorrow are titled with the long form of
				// their own date.
				SoccerDateUtil du = new SoccerDateUtil(getResources());
				tabTitle =  du.dateLong(SoccerDateUtil.dateString(f.getDayOffset()));
			}
			mTabsAdapter.addItem( f, tabTitle);
		}
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.titles);
		// Initial page index is 4 - 1 = 3, today's tab.
		indicator.setViewPager(mViewPager, FRAGMENT_TODAY-FRAGMENT_3DAY_BEFORE);
		
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Fragment id recorded at the last page selection; -1 until the first selection, so no
			// load runs before the user changes page.
			private int old=-1;
			public void onPageScrollStateChanged(int state) {
				
				Fragment item = mTabsAdapter.getItem(mViewPager.getCurrentItem());
				int currentFragmentId = item.getArguments().getInt("ID");
				// Loads only once scrolling is idle and the shown tab is the one last selected.
				if (state == ViewPager.SCROLL_STATE_IDLE && old==currentFragmentId) {
					try {
						// Clear shields cache on day change
						SoccerUtils.clearShieldsCache(500);
						// Load our fragment
						FragmentMatches f = (FragmentMatches) item;
						if (f!=null && f.adapter!=null) {
							// A full update runs for a tab never loaded, empty, or flagged;
							// otherwise days 3 to 5 get a live sync and other days just redraw
							// cached rows.
							if (f.adapter.firstLoad==true || f.adapter.getGroupCount()==0 || f.visibleTournamentsChanged==true) {
								updateCurrentMatches(f, null);
							} else {
								int currentId = getCurrentFragmentId();
								if ((currentId >= FRAGMENT_YESTERDAY) && (currentId <= FRAGMENT_TOMORROW)) {
									updateLiveMatches();
								} else {
									f.adapter.notifyDataSetChanged();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
	
			public void onPageSelected(int position) {
				old = getCurrentFragmentId();
			}
		});
		
		// Creación de AdView
		LinearLayout lLayout = (LinearLayout)findViewById(R.id.lyActivityMain);
		addAd(lLayout);
	}
	@Override
	protected void onStart() {
		super.onStart();
		setTitle(R.string.title_matches);

		View viewBells = findViewById(R.id.switchViewBellsContainer);
		viewBells.setVisibility(View.VISIBLE);
		
	}
	@Override
	protected void onDestroy() {
		// Drops the handler and task; both are used unguarded elsewhere, so nothing may post after
		// destruction.
		mHandler = null;
		timerTask = null;
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
    	if (bundle!=null && bundle.get(JSON_MATCH_DATA)!=null) {
    		// The extra is removed after launching so the same intent does not open the match
    		// again.
    		launchMatch(bundle.getString(JSON_MATCH_DATA));
	    	intent.removeExtra(JSON_MATCH_DATA);
    	}
	}
	@Override
	public void onResume() {
		super.onResume();
		// -------------------------------------------------------------
		// Resume existing adapter
		try {
			FragmentMatches current = (FragmentMatches)getCurrentFragment();
			if (
					current!=null && 
					current.adapter!=null && 
					current.initialized==true) {
				// pendingShields is set to 1 by clearMatchesAdapter; a positive value triggers a
				// redraw of the current tab on return.
				if (pendingShields>0) {
					if (current!=null && current.adapter!=null) {
						current.adapter.notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mHandler.removeCallbacks(timerTask);
		// The first tick after resuming runs after 750 ms, then every 30 seconds.
		mHandler.postDelayed(timerTask, 750);
		
		// With update true, a date differing from a previously stored one records the new date and
		// restarts this activity.
		if (dayHasChanged(SoccerDateUtil.dateString(0), true)) {
			// TODO: should recreate activity or perform view recreate
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(timerTask);
		// Adapters are emptied on pause to free memory; the next update reloads them.
		clearMatchesAdapter();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		clearMatchesAdapter();
	}

	private void clearMatchesAdapter() {
		try {
			for (int i=0;i<mTabsAdapter.getCount();i++) {
				Fragment fx = mTabsAdapter.getItem(i);
				if (fx!=null && fx instanceof FragmentMatches) {
					FragmentMatches f = (FragmentMatches) fx;
					if (f!=null) {
						if (f.adapter!=null) {
							f.adapter.clear();
						}
					}
				}	
			}
			pendingShields = 1;
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	@Override
	public boolean doMenuItemClick(int menuId, Object link) {
		switch (menuId) {
		case R.id.menu_collapse:
			try {
				FragmentMatches f = (FragmentMatches)getCurrentFragment();
				if (f!=null && f.getView()!=null) {
					ExpandableListView lv = (ExpandableListView)f.getView().findViewById(R.id.lvPartidosEx);
					// The loop bound comes from the adapter's group count, and each group is
					// collapsed in the list view found in the fragment's view.
					for (int i=0;i<f.adapter.getGroupCount();i++) {
						lv.collapseGroup(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		case R.id.menu_expand:
			try {
				FragmentMatches f = (FragmentMatches)getCurrentFragment();
				if (f!=null && f.getView()!=null) {
					ExpandableListView lv = (ExpandableListView)f.getView().findViewById(R.id.lvPartidosEx);
					for (int i=0;i<f.adapter.getGroupCount();i++) {
						lv.expandGroup(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		case R.id.menu_refresh:
			mHandler.removeCallbacks(timerTask);
			// Refresh runs the timer task at once instead of waiting for the next tick.
			mHandler.post(timerTask);
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public void onClickHandler(View v) {
		int id = v.getId();
		switch (id) {
		// Consumed here without action and without passing to the superclass.
		case R.id.actionLiveOnly:
			break;
		case R.id.switchViewBellsContainer:
			// Cancel main loop and restart
			mHandler.removeCallbacks(timerTask);
			// Toggling bells restarts the loop with a 1 second delay before the superclass handles
			// the click.
			mHandler.postDelayed(timerTask, 1000);
			super.onClickHandler(v);
			break;
		default:
			super.onClickHandler(v);
			break;
		}
	}
	
	/**
	 * Launch match viewer
	 */
	@Override
	public void launchMatch(String data) {
		// Null data is ignored; JSON without an "id" field throws JSONException, which is logged,
		// and no match opens.
		if (data!=null) {
			try {
				// Avoid auto refresh until we goes back
				mHandler.removeCallbacks(timerTask);
				
				// Pass just the id
				JSONObject json = new JSONObject(data);
			    String id = json.getString("id");
			    super.launchMatch(id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares a date string with the stored PREF_TODAY, and any difference raises the global
	 * flag. With update true the new date is saved; if nothing was stored before it returns false
	 * without restarting, otherwise it finishes and relaunches Matches and returns true, and
	 * returns false on an exception.
	 */
	private boolean dayHasChanged(String today, boolean update) {
		String prevDay = mPreferences.getString(PREF_TODAY, "x");
		boolean changed = !today.equals(prevDay);
		Log.d("debug", "debug: dayHasChanged " + today + " <> " + prevDay);

		if (changed) visibleTournamentsChanged = true;

		if (changed==true && update==true){
			try {
				mPreferences.edit().putString(PREF_TODAY, SoccerDateUtil.dateString(0)).commit();
				if (prevDay.equals("x")==true) return false;
				
				// Kill current activity and launch matches to avoid viewpager index problem
				finish();
				Intent intent = new Intent(this, Matches.class);
				startActivity(intent);
			} catch (Exception ex) {
				return false;
			}
		}		
		return changed;
	}

	private void updateCurrentMatches(FragmentMatches f, View vx) {
		try {
			if (f==null) f = (FragmentMatches)getCurrentFragment();
			if (f==null || f.adapter==null || (vx==null && f.getView()==null)) return;

			View v = vx==null ? f.getView() : vx;
			ExpandableListView lv = (ExpandableListView)v.findViewById(R.id.lvPartidosEx);
			if (lv==null) return;
			
			String day = SoccerDateUtil.dateString(f.getDayOffset());
			// The comparison uses the tab's own date, so it reports no change only for the tab
			// whose date equals the stored day.
			boolean dayHasChanged = dayHasChanged(day, false);
			// The cached JSON is used only on first load with no flag and an unchanged day; empty
			// data and data containing "groupvalue" are skipped.
			if ((f.visibleTournamentsChanged==false && f.adapter.firstLoad==true) && dayHasChanged==false) {
				try {
					String data = mPreferences.getString(PREF_TODAY_MATCHES, "");
					if (data!=null && !data.equals("") && !data.contains("groupvalue")) {
						JSONObject mItems = new JSONObject(data);
						f.adapter.addAll(mItems);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Force sync for yesterday/today/tomorrow, when visible tournaments changed, when empty or when the day is the stored one
			int currentId = getFragmentId(f);
			// FIXME: do not always update current day only
			if (f.visibleTournamentsChanged==true || (currentId >= FRAGMENT_YESTERDAY && currentId <= FRAGMENT_TOMORROW) || f.adapter.getGroupCount()==0 || dayHasChanged==false) {
				// The flag is cleared and firstLoad set before syncing, so the next timer tick
				// does not repeat this forced reload.
				f.visibleTournamentsChanged=false;
				f.adapter.firstLoad = true;
				f.adapter.syncDayMatches(lv, day, false);
			}			

			mHandler.removeCallbacks(timerTask);
			// Each full update pushes the next timer tick 30 seconds ahead.
			mHandler.postDelayed(timerTask, 30000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateLiveMatches() {
		try {
			FragmentMatches f = (FragmentMatches)getCurrentFragment();
			
			if (f==null || f.adapter==null) return;
			// A missing list view restarts the activity with its current intent instead of
			// updating.
			if (f.listView==null) {
				// Restart activity to regain resources
				Intent i = getIntent();
				finish();
				startActivity(i);
				return;
			}
			// A flagged or empty tab falls back to the full update path.
			if (f.visibleTournamentsChanged==true || f.adapter.getGroupCount()==0) {
				updateCurrentMatches(null, null);
			} else {
				// Force sync (live matches)
				int currentId = getFragmentId(f);
				if ((currentId >= FRAGMENT_YESTERDAY) && (currentId <= FRAGMENT_TOMORROW)) {
					ExpandableListView lv = (ExpandableListView)f.getView().findViewById(R.id.lvPartidosEx);
					String day = SoccerDateUtil.dateString(f.getDayOffset());
					// Passes true to syncDayMatches, unlike the full update path which passes
					// false.
					f.adapter.syncDayMatches(lv, day, true);
				}

				mHandler.removeCallbacks(timerTask);
				// Reposts only on this branch; the full update path schedules its own tick.
				mHandler.postDelayed(timerTask, 30000);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
