/*
 * Shows seasons in an expandable list inside a one-page pager whose only page is FragmentSeasons.
 * The fragment builds a SeasonsExpandableAdapter and an ExpandableListView and keeps them alive
 * across view re-creations. The activity's menu actions, checkbox clicks and resume refresh each
 * look the fragment up by its "ID" argument and forward the request, so the fragment must be
 * registered before any of them runs. Syncing always goes through the adapter's syncSeasons with
 * the current list view.
 */
package com.zennoria.soccer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zennoria.soccer.adapter.SeasonsExpandableAdapter;
import com.zennoria.soccer.item.SeasonsItem;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

public class Seasons extends SoccerFragmentActivity {

	private static final int FRAGMENT_SEASONS = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seasons);
		setUpNavigationDrawer();
		menuResId = R.menu.activity_seasons;
			
		// Tab
		FragmentManager fm = getSupportFragmentManager();
		mTabsAdapter = new TabsAdapter(this, fm);
			
		// A fresh start creates the fragment; after a restore the FragmentManager has already
		// re-created it, so the existing one is looked up by id instead of adding a second copy.
		mTabsAdapter.addItem(savedInstanceState==null
				? new FragmentSeasons()
				: getFragmentById(fm, FRAGMENT_SEASONS), 
				getString(R.string.title_seasons));
		
		mViewPager = findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);
		((TitlePageIndicator)findViewById(R.id.titles)).setViewPager(mViewPager);
		
		// load Ad
		addAd((LinearLayout)findViewById(R.id.lyActivityMain));
	}

	@Override
	protected void onStart() {
		super.onStart();
		setTitle(R.string.title_seasons);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The list view only exists once the fragment has inflated its layout; before that,
		// onCreateView triggers the first sync itself.
		if (findViewById(R.id.lvTemporadas)!=null)
			updateSeasons(mViewPager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean doMenuItemClick(int itemId, Object extra) {
		FragmentSeasons fr = (FragmentSeasons)getFragmentById(FRAGMENT_SEASONS);

		switch (itemId) {
		case R.id.menu_expand:
			fr.expandAll();
			return true;
		case R.id.menu_collapse:
			fr.collapseAll();
			return true;
		case R.id.menu_hide_all:
			fr.hideAll();
			return true;
		case R.id.menu_visible_all:
			// Empties the "torneos_ocultos" table first, then resyncs so the adapter rebuilds its
			// items from the cleared table.
			dbu.clearTable("torneos_ocultos");
			fr.syncSeasons();
			return true;
		case R.id.menu_legend:
			Legend.showLegend(this, getSupportFragmentManager(), R.array.seasons_legend);
			return true;
		}
		return false;
	}

	public void updateSeasons(View view) {
		FragmentSeasons fr = (FragmentSeasons)getFragmentById(FRAGMENT_SEASONS);
		fr.syncSeasons();
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		// Both checkbox images are handed to the adapter, which toggles the matching flag for the
		// row; any other id goes to the base handler.
		case (R.id.cbFavorito):
		case (R.id.cbVisible): {
			FragmentSeasons fr = (FragmentSeasons)getFragmentById(FRAGMENT_SEASONS);
			fr.switchCheck((ImageView)view);
			break;
		}
		default:
			super.onClickHandler(view);
			return;
		}
	}

	public static class FragmentSeasons extends Fragment {
	
		private SeasonsExpandableAdapter adapter;
		private ExpandableListView list;
		private View view;
		
		/**
		 * The "ID" argument is what getFragmentById matches on.
		 */
		public FragmentSeasons() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_SEASONS);
			setArguments(args);
		}
		
		/**
		 * Clears the adapter's data and drops every reference, so the cached view is not reused by
		 * a later onCreateView after destruction.
		 */
		@Override
		public void onDestroy() {
			if (adapter!=null) 
				adapter.clear();
			adapter = null;
			list = null;
			view = null;			
			super.onDestroy();
		}

		/**
		 * Does nothing until onCreateView has built the adapter, or after onDestroy has cleared
		 * it.
		 */
		public void syncSeasons() {
			if (adapter!=null) 
				adapter.syncSeasons(list);
		}

		public void switchCheck(ImageView imageView) {
			if (adapter!=null) 
				adapter.switchCheck(imageView);
		}

		/**
		 * Relies on list being set whenever adapter is, since both are assigned together in
		 * onCreateView and cleared together in onDestroy.
		 */
		public void expandAll() {
			if (adapter!=null) {
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					list.expandGroup(i);
				}
			}
		}

		public void collapseAll() {
			if (adapter!=null) {
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					list.collapseGroup(i);
				}
			}
		}

		public void hideAll() {
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				SeasonsExpandableAdapter adapter;
				@Override
				protected void onPreExecute() {
					// The adapter is captured and its items switched on the UI thread, which
					// also draws and clears them. onPostExecute then keeps working on it even
					// after onDestroy clears the field.
					adapter = FragmentSeasons.this.adapter;

					// Walks every group and child; only children that are currently visible and
					// whose "activo" value is "S" get their cbVisible state switched, with false
					// as the last argument.
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						for (int j = 0; j < adapter.getChildrenCount(i); j++) {
							SeasonsItem item = (SeasonsItem)adapter.getChild(i, j);
							if (item.visible && item.get("activo").equals("S")) {
								adapter.switchCheck(R.id.cbVisible, i, j, false);
							}
						}
					}
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					// No background work is done; the task only defers the single
					// notifyDataSetChanged call to onPostExecute.
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// One refresh after all switches, instead of one per switched row.
					adapter.notifyDataSetChanged();
				}
				
			};

			task.execute();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 
			// When the pager asks for the view again, the cached view is detached from its old
			// parent, because a view can have only one parent, and reused with its adapter and
			// list.
			if (view!=null) {
			    if (view.getParent()!=null)
			        ((ViewGroup)view.getParent()).removeView(view);
			    
			    return view;
			}
		    // Inflated with no parent, so no layout params are taken from a container.
		    view = inflater.inflate(R.layout.seasons, null);
	 
			adapter = new SeasonsExpandableAdapter();
			adapter.initialize(getActivity());
			list = view.findViewById(R.id.lvTemporadas);

			// After wiring the list, the fragment asks the host activity to sync, so the host must
			// be a Seasons activity.
			list.setAdapter(adapter);
			list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					SeasonsExpandableAdapter adapter = (SeasonsExpandableAdapter)parent.getExpandableListAdapter();
					SeasonsItem item = (SeasonsItem)adapter.getChild(groupPosition, childPosition);
					item.Click(getActivity());
					// Returning false leaves the click unconsumed after the item has handled it.
					return false;
				}
				
			});
			
	 
	        ((Seasons)getActivity()).updateSeasons(view);
	 
			return view;
		}

		
	}
}
