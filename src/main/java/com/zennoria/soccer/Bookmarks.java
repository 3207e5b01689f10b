/*
 * Shows the user's bookmarks and a search page as two swipeable tabs, working on the bookmarks
 * kept through the inherited dbu helper. The activity fills a TabsAdapter with a FragmentBookmarks
 * and a FragmentSearch. Each fragment stores its index constant under the "ID" argument, and these
 * are the same constants passed to getFragmentById and compared with getCurrentFragmentId. Menu
 * actions and row buttons change the stored bookmarks first, then call syncBookmarks and
 * updateBookmarks so the list shows the change. The search field's soft keyboard is raised on the
 * search tab and hidden on pause or when a swipe settles on the bookmarks tab.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.Application;
import com.zennoria.soccer.adapter.BookmarksExpandableAdapter;
import com.zennoria.soccer.adapter.SearchExpandableAdapter;
import com.zennoria.soccer.item.BookmarksItem;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerNotificationSettings;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONArray;

public class Bookmarks extends SoccerFragmentActivity {
	// Indice del Fragment Bookmarks
	final private static int FRAGMENT_BOOKMARKS = 1;
	// Indice del Fragment Search
	final private static int FRAGMENT_SEARCH = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bookmarks);
		setUpNavigationDrawer();
		menuResId = R.menu.activity_bookmarks;
		// Starts at -1 and only takes the current page if the inherited mViewPager is already set
		// when onCreate runs; the value is handed to the title indicator below as its starting
		// page.
		int initialPosition = -1;
		if (mViewPager != null) {
			initialPosition = mViewPager.getCurrentItem();
		}

		FragmentManager supportFragmentManager = getSupportFragmentManager();
		mTabsAdapter = new TabsAdapter(this, supportFragmentManager);
		// On a fresh start new fragments are built; when state is being restored, the instances
		// the support FragmentManager already holds are fetched by their index constant instead.
		mTabsAdapter
				.addItem(
						(savedInstanceState == null ? new FragmentBookmarks()
								: getFragmentById(supportFragmentManager,
										FRAGMENT_BOOKMARKS)),
						getString(R.string.title_bookmarks));
		mTabsAdapter
				.addItem(
						(savedInstanceState == null ? new FragmentSearch()
								: getFragmentById(supportFragmentManager,
										FRAGMENT_SEARCH)),
						getString(R.string.title_search));
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);
		TitlePageIndicator tabs = (TitlePageIndicator) findViewById(R.id.titles);
		tabs.setViewPager(mViewPager, initialPosition);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// When a swipe is settling and getCurrentFragmentId reports the bookmarks tab, the
				// search field's keyboard is hidden, since that field is no longer the visible
				// page.
				if ((arg0 == ViewPager.SCROLL_STATE_SETTLING && getCurrentFragmentId() == FRAGMENT_BOOKMARKS)) {
					SoccerUtils.hideSoftKeyboard(findViewById(R.id.busquedaText));
				}

			}
		});

        addAd((LinearLayout)findViewById(R.id.lyActivityMain));
    }

    @Override
    protected void onStart() {
        super.onStart();

        setTitle(R.string.title_activity_bookmarks);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marcadores
        updateBookmarks(mViewPager);

        // Busqueda
        if (getCurrentFragmentId() == FRAGMENT_SEARCH) {
            // On the search tab the keyboard is raised only while the results list has no rows, so
            // existing results are not covered by it.
            ExpandableListView ex = (ExpandableListView) findViewById(R.id.exResultados);
            if (ex != null && ex.getCount() == 0) {
                SoccerUtils.showSoftKeyboard(findViewById(R.id.busquedaText));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

		// Hides the search keyboard on every pause, whichever tab is showing.
		SoccerUtils.hideSoftKeyboard(findViewById(R.id.busquedaText));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean doMenuItemClick(int idMenu, Object data) {
		switch (idMenu) {
		case R.id.menu_yesnotify:
		case R.id.menu_nonotify: {
			// Placeholder that the inner switch always replaces, because only the two matching ids
			// reach this block.
			String stringUpdateBookmarks = "NO DEFINIDO";
			try {
				switch (idMenu) {
				case R.id.menu_nonotify:
					stringUpdateBookmarks = "0";
					break;
				case R.id.menu_yesnotify:
					stringUpdateBookmarks = "1";
					break;
				}

				JSONArray BookmarksGlobal = new JSONArray(dbu
						.getConfig("bookmarks"));

				for (int i = 0; i < BookmarksGlobal.length(); i++) {
					String tipo = BookmarksGlobal.getJSONObject(i).getString(
							"tipo");

					// Entries of tipo "match" are never changed, and "player" entries are only
					// changed when Application.proVersion is set; e.g. without it, an array with
					// tipos "season", "player" and "match" gets "notifica" updated on the "season"
					// entry only.
					if ((tipo.equals("match"))
							|| (!Application.proVersion && tipo
									.equals("player"))) {
						continue;
					}

					BookmarksGlobal.getJSONObject(i).put("notifica",
							stringUpdateBookmarks);
				}

				// The array must be saved before the refresh and sync calls below, so they can see
				// the new "notifica" values.
				dbu.setConfig("bookmarks", BookmarksGlobal.toString());
				updateBookmarks(mViewPager);

				syncBookmarks();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Refreshes the bookmarks list found inside the given view, falling back to the pager when
	 * view is null. Nothing happens if no lvBookmarks list is found, and the adapter only reloads
	 * when its hasChanged reports true.
	 */
	public void updateBookmarks(View view) {
		if (view == null) {
			view = mViewPager;
		}
		ExpandableListView lv = (ExpandableListView) view
				.findViewById(R.id.lvBookmarks);
		if (lv != null) {
			BookmarksExpandableAdapter adapter = (BookmarksExpandableAdapter) lv
					.getExpandableListAdapter();
			if (adapter.hasChanged()) {
				adapter.syncBookmarks(lv);
			}
		}
	}

	@Override
	public void onClickHandler(View v) {
		// Only the delete and notify buttons of a bookmark row are handled here; every other click
		// goes to the inherited handler.
		if (v.getId() != R.id.marcadorBorrar
				&& v.getId() != R.id.marcadorNotificar) {
			super.onClickHandler(v);
			return;
		}
		ExpandableListView lv = (ExpandableListView) findViewById(R.id.lvBookmarks);
		BookmarksExpandableAdapter adapter = (lv == null ? null : (BookmarksExpandableAdapter) lv
				.getExpandableListAdapter());

		// The row buttons carry their group and child positions as view tags, which locate the
		// BookmarksItem in the adapter.
		final BookmarksItem item = (BookmarksItem) adapter.getChild(
				(Integer) v.getTag(R.integer.tagGroupPosition),
				(Integer) v.getTag(R.integer.tagChildPosition));

		switch (v.getId()) {
		case R.id.marcadorNotificar: {
			boolean activate = false;

			int id = Integer.valueOf(item.get("id"));
			// activate is the opposite of the stored notify flag, i.e. the state being switched
			// to.
			activate = !dbu.getBookmarkNotifica(item.get("tipo"), id);

			// Player bookmarks are toggled directly in storage, synced and the list refreshed,
			// then activate is re-read so it matches what was stored; other tipos are not toggled
			// here and go to the settings dialog instead.
			if (item.get("tipo").equals("player")) {
				dbu.switchNotificaBookmark(this, item.get("tipo"), id);
				syncBookmarks();
				updateBookmarks(mViewPager);
				activate = dbu.getBookmarkNotifica(item.get("tipo"), id);
			} else {
				// Borrar explicito
				if (activate) {
					// When turning notifications on for a non-player bookmark, any preference
					// saved under its calcNotificationConfigKey for that tipo and id is removed
					// before the dialog opens.
					mPreferences
							.edit()
							.remove(SoccerUtils.calcNotificationConfigKey(
									item.get("tipo"), id)).commit();
				}
			}

			// Non-player bookmarks open SoccerNotificationSettings, told whether notifications are
			// being activated.
			if (!item.get("tipo").equals("player")) {
				new SoccerNotificationSettings(this).show(activate,
						item.get("tipo"), id);
			}
		}
			break;

		case R.id.marcadorBorrar: {
			// Season names lose everything up to and including the first comma before being shown,
			// e.g. "Cup, Final" becomes " Final"; other tipos use the name unchanged.
			String nombre = item.get("tipo").equals("season") ? item
					.get("nombre").replaceFirst("^[^,]*,", "") : item
					.get("nombre");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			alertDialogBuilder.setTitle(R.string.title_bookmarks);

			alertDialogBuilder.setMessage(getString(R.string.confirm_delete)
					+ " \"" + nombre + "\"");
			alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
			alertDialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						// Deletion only happens on OK: the bookmark is removed by tipo and numeric
						// id, then synced and the list refreshed. Cancel just closes the dialog.
						public void onClick(DialogInterface dialog, int id) {
							dbu.delBookmark(item.get("tipo"),
									Integer.valueOf(item.get("id")));
							syncBookmarks();
							updateBookmarks(mViewPager);

							dialog.dismiss();
						}
					});

			alertDialogBuilder.create().show();
		}
			break;
		}
	}

	/**
	 * Tab page listing the bookmarks; the constructor stores FRAGMENT_BOOKMARKS under "ID" in its
	 * arguments.
	 */
	public static class FragmentBookmarks extends Fragment {
		BookmarksExpandableAdapter aBookmarks;
		ExpandableListView lBookmarks;

		private View view;

		public FragmentBookmarks() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_BOOKMARKS);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// The inflated view is kept for the fragment's lifetime. Later calls detach it from
			// its old parent, because a view that still has a parent cannot be added to a new
			// container, and return it as is, so the list and adapter are not rebuilt.
			if (view != null) {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				return view;
			}

			View v = inflater.inflate(R.layout.bookmarks, null);
			aBookmarks = new BookmarksExpandableAdapter();
			aBookmarks.initialize(getActivity());

			view = v;
			lBookmarks = (ExpandableListView) v.findViewById(R.id.lvBookmarks);
			lBookmarks.setAdapter(aBookmarks);
			lBookmarks.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					BookmarksExpandableAdapter adapter = ((BookmarksExpandableAdapter) (parent
							.getExpandableListAdapter()));

					BookmarksItem item = (BookmarksItem) adapter.getChild(
							groupPosition, childPosition);

					// A child with id "0" sends the user to the search tab instead of opening an
					// item.
					if (item.get("id").equals("0")) {
						((SoccerFragmentActivity) getActivity())
								.navigateToFragment(FRAGMENT_SEARCH);
					} else {
						item.Click(getActivity());
					}
					return false;
				}
			});
			((Bookmarks) getActivity()).updateBookmarks(view);

			return view;
		}
	}

	/**
	 * Tab page with the search field and its results; it stores FRAGMENT_SEARCH under "ID" and
	 * caches its view the same way as FragmentBookmarks.
	 */
	public static class FragmentSearch extends Fragment {
		ExpandableListView searchListView;
		SearchExpandableAdapter searchAdapter;

		private View view;

		public FragmentSearch() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_SEARCH);
			setArguments(args);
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

			view = inflater.inflate(R.layout.search, null);
			searchAdapter = new SearchExpandableAdapter();

			searchListView = (ExpandableListView) view
					.findViewById(R.id.exResultados);
			searchListView.setAdapter(searchAdapter);
			searchListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					SearchExpandableAdapter adapter = ((SearchExpandableAdapter) (parent
							.getExpandableListAdapter()));
					adapter.click((SoccerFragmentActivity) getActivity(),
							groupPosition, childPosition);
					return false;
				}
			});

			TextView searchEditText = (EditText) (view
					.findViewById(R.id.busquedaText));
			searchEditText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							// Only the keyboard's search action is handled; returning false for
							// other actions leaves them to the widget's default behaviour.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								Resources res = v.getContext().getResources();
								// Trims the query, then strips every character in the ASCII range
								// '!' to '@', which covers digits and most punctuation, and writes
								// the result back into the field.
								String busqueda = v.getText().toString().trim()
										.replaceAll("[!-@]", "");
								v.setText(busqueda);
								// Queries shorter than three characters after cleaning show an
								// error on the field and do not search; e.g. "a1b" cleans to "ab"
								// (length 2) and is rejected.
								if (busqueda.length() < 3) {
									v.setError(res
											.getString(R.string.error_search_too_short));
									return false;
								}

								searchAdapter.syncSearch(searchListView,
										busqueda);

								SoccerUtils.hideSoftKeyboard(v);
								// Returning true marks the action as consumed once the search is
								// started and the keyboard hidden.
								return true;
							}
							return false;
						}
					});
			searchEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Gaining focus raises the keyboard; losing focus does nothing here.
							if (hasFocus) {
								SoccerUtils.showSoftKeyboard(v);
							}
						}
					});

			return view;
		}
	}
}
