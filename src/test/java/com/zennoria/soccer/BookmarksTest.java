package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.SoccerUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Bookmarks from the menu: the bookmarked teams, players and seasons, and the search tab (s=srch). */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	private SoccerDBUtil dbu;

	/** Bookmarks as the bells of TeamInfo, PlayerInfo, SeasonInfo and MatchInfo store them, then the screen from the menu. */
	private Bookmarks open(boolean withBookmarks) {
		Context context = AppHost.prepare();
		dbu = SoccerUtils.getDBU(context);
		dbu.setConfig(SoccerDBUtil.CONFIG_BOOKMARKS, "[]");
		if (withBookmarks) {
			dbu.addBookmark("team", 20, "Northfield");
			dbu.addBookmark("player", 2010, "Carl Swift");
			dbu.addBookmark("season", 502, "gb-eng,Premier Division");
			dbu.addBookmark("match", 5007, "name");
			dbu.addBookmark("player", 20, "Tom Barker");
		}
		return AppHost.start(Bookmarks.class, new Intent(context, Bookmarks.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", MenuFragment.MENU_BOOKMARKS));
	}

	/** The row that shows the text, as the list shows it. */
	private static View row(ExpandableListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppHost.text(list.getChildAt(i)).equals(text + "\n")) return list.getChildAt(i);
		throw new AssertionError(text + " not in " + AppHost.text(list));
	}

	private static void shows(Activity activity, String text) {
		AppHost.until(() -> AppHost.screen(activity).contains(text));
		assertTrue(AppHost.screen(activity), AppHost.screen(activity).contains(text));
	}

	/** Taps the row and starts the screen that its reply starts, if any. */
	private static Activity tap(Activity activity, ExpandableListView list, String text) throws Exception {
		View row = row(list, text);
		list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
		AppHost.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return AppHost.follow(activity);
	}

	/** Picks the item of the screen's menu (the action bar's dots): 0 notify all, 1 notify none. */
	private static void menu(Activity activity, int item) {
		activity.findViewById(R.id.viewMenu).performClick();
		AppHost.pump(300);
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView items = (ListView) (popup instanceof ListView ? popup : popup.getChildAt(0));
		shadowOf(items).performItemClick(item);
		AppHost.pump(300);
	}

	/** Whether the match, the team, the season and the two players notify. */
	private String notifies() {
		return "[" + dbu.getBookmarkNotifica("match", 5007) + ", " + dbu.getBookmarkNotifica("team", 20) + ", " + dbu.getBookmarkNotifica("season", 502)
				+ ", " + dbu.getBookmarkNotifica("player", 2010) + ", " + dbu.getBookmarkNotifica("player", 20) + "]";
	}

	@Test
	public void bookmarksAreListedByKindAndOpenTheirScreens() throws Exception {
		Bookmarks bookmarks = open(true);
		ExpandableListView list = bookmarks.findViewById(R.id.lvBookmarks);

		// A team and a player with the same id (20) both show; the season without its country; no match.
		assertEquals("TEAMS\nNorthfield\nPLAYERS\nCarl Swift\nTom Barker\nCOMPETITIONS\nPremier Division\n", AppHost.text(list));
		Activity team = tap(bookmarks, list, "Northfield");
		assertTrue(team instanceof TeamInfo);
		shows(team, "Eastbury Town");
		Activity player = tap(bookmarks, list, "Carl Swift");
		assertTrue(player instanceof PlayerInfo);
		shows(player, "Carl Swift");
		Activity season = tap(bookmarks, list, "Premier Division");
		assertTrue(season instanceof SeasonInfo);
		shows(season, "Premier Division");
	}

	@Test
	public void notifyDeleteAndThePlaceholderRow() throws Exception {
		Bookmarks bookmarks = open(true);
		ExpandableListView list = bookmarks.findViewById(R.id.lvBookmarks);

		// The bell of a player switches its notifications; the menu switches all but the match.
		row(list, "Carl Swift").findViewById(R.id.marcadorNotificar).performClick();
		assertFalse(dbu.getBookmarkNotifica("player", 2010));
		assertTrue(dbu.getBookmarkNotifica("player", 20));
		dbu.switchNotificaBookmark(bookmarks, "match", 5007);
		menu(bookmarks, 0);
		assertEquals("[false, true, true, true, true]", notifies());
		menu(bookmarks, 1);
		assertEquals("[false, false, false, false, false]", notifies());

		// Delete asks first, naming the season without its country.
		row(list, "Premier Division").findViewById(R.id.marcadorBorrar).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppHost.screen(bookmarks), AppHost.screen(bookmarks).contains("Remove from bookmarks \"Premier Division\""));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pump(300);
		assertEquals("TEAMS\nNorthfield\nPLAYERS\nCarl Swift\nTom Barker\n", AppHost.text(list));

		for (String name : new String[] {"Northfield", "Carl Swift", "Tom Barker"}) {
			row(list, name).findViewById(R.id.marcadorBorrar).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.pump(300);
		}
		// With nothing left, one row leads to the search tab.
		assertEquals("BOOKMARKS\nSearch\n", AppHost.text(list));
		View search = row(list, "Search");
		list.performItemClick(search, list.indexOfChild(search), 0);
		AppHost.pump(300);
		assertEquals(1, ((ViewPager) bookmarks.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void searchFindsPlayersAndTeamsThatOpenTheirScreens() throws Exception {
		Bookmarks bookmarks = open(false);
		((ViewPager) bookmarks.findViewById(R.id.pager)).setCurrentItem(1);
		AppHost.pump(300);
		EditText text = bookmarks.findViewById(R.id.busquedaText);
		text.setText("or");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(bookmarks.getString(R.string.error_search_too_short), String.valueOf(text.getError()));

		text.setText("ort");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ExpandableListView results = bookmarks.findViewById(R.id.exResultados);
		AppHost.until(() -> results.getCount() > 0);
		assertEquals("ort\n3\nPLAYERS\nPablo Ortega\n29\nReal Costa\nTEAMS\nNorthfield\nSouthport United\n",
				AppHost.text(bookmarks.getCurrentFragment().getView()));
		Activity player = tap(bookmarks, results, "Pablo Ortega\n29\nReal Costa");
		assertTrue(player instanceof PlayerInfo);
		shows(player, "Pablo Ortega");
		Activity team = tap(bookmarks, results, "Southport United");
		assertTrue(team instanceof TeamInfo);
		shows(team, "Southport United");
	}
}
