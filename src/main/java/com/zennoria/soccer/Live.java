/*
 * Shows a single tab of current matches and refreshes it on a repeating Handler timer while the
 * activity is in the foreground. The timer runnable reloads all matches when the static
 * visibleTournamentsChanged flag is set and otherwise only syncs live matches, then reposts itself
 * 30 seconds later. onResume starts it; pausing, launching a match and the refresh menu cancel or
 * restart it. A match can be opened from a JSON string passed in the intent under JSON_MATCH_DATA,
 * whose "id" is handed to the inherited launchMatch.
 */
package com.zennoria.soccer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class Live extends SoccerFragmentActivity {
	/**
	 * When true, the next timer run reloads all matches instead of only live ones; the task resets
	 * it after every run, even a failed one.
	 */
	public static boolean visibleTournamentsChanged = false;
	public static final String JSON_MATCH_DATA = "com.zennoria.pro.soccer.live.JSON_MATCH_DATA";

	// Indice del Fragment Partidos en Directo
	final private static int FRAGMENT_LIVE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_live);
		setUpNavigationDrawer();
		menuResId = R.menu.activity_live_matches;

		mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());

		// A fresh start builds the fragment; on restore, the instance held by the support
		// FragmentManager is fetched by FRAGMENT_LIVE.
		if (savedInstanceState == null) {
			mTabsAdapter.addItem(new FragmentLiveMatches(),
					getString(R.string.title_current_matches));
		} else {
			FragmentManager supportFragmentManager = getSupportFragmentManager();

			mTabsAdapter.addItem(
					getFragmentById(supportFragmentManager, FRAGMENT_LIVE),
					getString(R.string.title_current_matches));
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);
		TitlePageIndicator tabs = (TitlePageIndicator) findViewById(R.id.titles);
		tabs.setViewPager(mViewPager);

		addAd((LinearLayout) findViewById(R.id.lyActivityMain));

		// A match passed by the starting intent is opened once and its extra removed, so it is not
		// opened again. If extras exist without this key, getString yields null and launchMatch
		// returns at once.
		if (getIntent().getExtras() != null) {

			launchMatch(getIntent().getExtras().getString(JSON_MATCH_DATA));
			getIntent().removeExtra(JSON_MATCH_DATA);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		setTitle(R.string.title_live_matches);

		// Both toolbar controls are made visible on every start.
		findViewById(R.id.switchViewBellsContainer).setVisibility(
				View.VISIBLE);
		findViewById(R.id.actionLiveOnly).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent.getExtras() != null) {

			// Same handling as in onCreate, for an intent delivered to the running activity.
			launchMatch(intent.getExtras().getString(JSON_MATCH_DATA));
			intent.removeExtra(JSON_MATCH_DATA);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			ExpandableListView lvPartidos = ((ExpandableListView) (findViewById(R.id.lvPartidosEx)));
			// The list is only redrawn when the inherited pendingShields count is positive.
			if ((lvPartidos != null)
					&& (lvPartidos.getExpandableListAdapter() != null)
					&& pendingShields > 0) {
				((MatchesExpandableAdapter) (lvPartidos
						.getExpandableListAdapter()))
						.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Removing first keeps a single pending run; the first refresh comes 750 ms after
		// resuming.
		mHandler.removeCallbacks(timerTask);
		mHandler.postDelayed(timerTask, 750);
	}

	@Override
	public void onPause() {
		super.onPause();

		mHandler.removeCallbacks(timerTask);
		// Stops the timer and empties the match adapter while the screen is not visible.
		clearMatchesAdapter();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		clearMatchesAdapter();
	}

	/**
	 * Empties the match adapter if the list and its adapter exist; any exception is only printed.
	 */
	private void clearMatchesAdapter() {
		try {
			ExpandableListView lvPartidos = ((ExpandableListView) (findViewById(R.id.lvPartidosEx)));
			if ((lvPartidos != null)
					&& (lvPartidos.getExpandableListAdapter() != null)) {
				((MatchesExpandableAdapter) (lvPartidos
						.getExpandableListAdapter())).clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean doMenuItemClick(int idMenu, Object data) {
		switch (idMenu) {
		case R.id.menu_refresh:
			// Cancels the pending run and runs the task at once, which also restarts the 30-second
			// cycle.
			mHandler.removeCallbacks(timerTask);
			mHandler.post(timerTask);
			return true;

		case R.id.menu_collapse:
			ExpandableListView lvPartidos = ((ExpandableListView) (findViewById(R.id.lvPartidosEx)));
			// Collapses every group, reading the group count once before the loop; expand below
			// works the same way.
			for (int i = 0, cantidad = lvPartidos.getExpandableListAdapter()
					.getGroupCount(); i < cantidad; i++) {
				lvPartidos.collapseGroup(i);
			}
			return true;
		case R.id.menu_expand:
			lvPartidos = ((ExpandableListView) (findViewById(R.id.lvPartidosEx)));
			for (int i = 0, cantidad = lvPartidos.getExpandableListAdapter()
					.getGroupCount(); i < cantidad; i++) {
				lvPartidos.expandGroup(i);
			}
			return true;
		}

		return false;
	}

	@Override
	public void onClickHandler(View v) {
		switch (v.getId()) {
		// Toggles the adapter's live-only filter.
		case R.id.actionLiveOnly:
			ExpandableListView lvPartidos = (ExpandableListView) (findViewById(R.id.lvPartidosEx));
			MatchesExpandableAdapter mea = (MatchesExpandableAdapter) (lvPartidos
					.getExpandableListAdapter());
			mea.switchLiveOnly();
			break;

		case R.id.switchViewBellsContainer:
			// Toggling the bell view reschedules a refresh one second later, then falls through to
			// the inherited click handling.
			mHandler.removeCallbacks(timerTask);
			mHandler.postDelayed(timerTask, 1000);
			// continues into the default handling
		default:
			super.onClickHandler(v);
			break;
		}
	}

	@Override
	public void launchMatch(String jsonString) {
		if (jsonString == null) {
			return;
		}

		JSONObject match;
		try {
			mHandler.removeCallbacks(timerTask);
			match = new JSONObject(jsonString);
			super.launchMatch(match.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	int refreshRemain = 1;
	private Handler mHandler = new Handler();
	private Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			// While paused the task returns without reposting, so the cycle ends until onResume
			// posts it again.
			if (getPaused()) {
				return;
			}

			try {
				if (visibleTournamentsChanged) {
					updateCurrentMatches(mViewPager);
				} else {
					updateLiveMatches(mViewPager);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The flag is cleared and the next run scheduled 30 s (1000 × 30 ms) later,
				// whether or not the update threw.
				visibleTournamentsChanged = false;
				mHandler.postDelayed(this, 1000 * 30);
			}
		}
	};

	/**
	 * Full reload: firstLoad is set before syncCurrentMatches. Does nothing if the view holds no
	 * match list.
	 */
	private void updateCurrentMatches(View view) {
		ExpandableListView lv = (ExpandableListView) (view
				.findViewById(R.id.lvPartidosEx));
		if (lv == null) {
			return;
		}

		MatchesExpandableAdapter mea = (MatchesExpandableAdapter) (lv
				.getExpandableListAdapter());
		mea.firstLoad = true;
		mea.syncCurrentMatches(lv);
	}

	/**
	 * Lighter refresh through syncLiveMatches, used on each timer run unless a full reload was
	 * requested.
	 */
	private void updateLiveMatches(View view) {
		ExpandableListView lv = (ExpandableListView) (view
				.findViewById(R.id.lvPartidosEx));
		if (lv == null) {
			return;
		}
		MatchesExpandableAdapter mea = (MatchesExpandableAdapter) (lv
				.getExpandableListAdapter());
		mea.syncLiveMatches(lv, 0, 0);
	}

	/**
	 * Tab page holding the match list; it stores FRAGMENT_LIVE under "ID" and keeps its view
	 * across onCreateView calls, detaching it from an old parent before reuse.
	 */
	public static class FragmentLiveMatches extends Fragment {
		private MatchesExpandableAdapter adapter;
		private ExpandableListView list;
		private View view;

		public FragmentLiveMatches() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_LIVE);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			// Empties the adapter and drops the references when the fragment is destroyed.
			if (adapter != null) {
				adapter.clear();
			}

			adapter = null;
			list = null;

			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			if (view != null) {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				return view;
			}

			View v = inflater.inflate(R.layout.matches, null);
			adapter = new MatchesExpandableAdapter();
			// The adapter is set to live-only, initialised with the activity and given
			// FRAGMENT_LIVE as its context id before it is attached to the list.
			adapter.setLiveOnly(true);
			adapter.initialize(getActivity());
			adapter.setIdContext(FRAGMENT_LIVE);

			view = v;

			list = (ExpandableListView) v.findViewById(R.id.lvPartidosEx);
			list.setAdapter(adapter);
			list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					((MatchesExpandableAdapter) (parent
							.getExpandableListAdapter())).itemClick(
							groupPosition, childPosition);
					// Returning true marks the child click as handled once itemClick has run.
					return true;
				}
			});

			// After the adapter knows its list, the activity performs an initial full load into
			// this view.
			adapter.setParent(list);
			((Live) getActivity()).updateCurrentMatches(view);

			return view;
		}
	}
}
