/*
 * Opens season 501 through Seasons.launchSeason on TeamInfoTest's host and checks its tabs:
 * standings as the opening page, rankings by spinner criterion, matches under a team filter, news,
 * and the favourite and bookmark actions as they appear in the side menu. The retry test points
 * the stored server url at a missing path and builds a SoccerProvider, then restores the url and
 * builds another. It checks that the next criterion still loads. filterFirstTeam is shared by the
 * two filter tests, which differ only in the dialog button that ends the pick.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.SoccerProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The season screen as launchSeason and the menu favourites open it (job 4). */
@RunWith(RobolectricTestRunner.class)
public class SeasonInfoTest {

	/**
	 * Package-visible and static so other tests can open the same season.
	 */
	static SeasonInfo open(Seasons host) throws Exception {
		host.launchSeason("501");
		return (SeasonInfo) TeamInfoTest.follow(host);
	}

	@Test
	public void rankingsMatchesStandingsNewsAndFavourite() throws Exception {
		SeasonInfo season = open(TeamInfoTest.host());

		// A league opens on its standings, after the rankings and matches tabs.
		String standings = TeamInfoTest.page(season);
		assertTrue(standings, standings.startsWith("Standings\n1\nReal Costa\nLive\n3\n3\n0\n0\n6\n2\n9\n2\nUD Montaña\n"));
		assertTrue(standings, standings.endsWith("Champions League\nEuropa League\nRelegation\n"));

		String rankings = TeamInfoTest.tab(season, 0);
		assertTrue(rankings, rankings.startsWith("Goals\n1\nEnzo Paredes\nUD Montaña / 4 matches\n3\n2\nCarlos Vega\n"));
		((Spinner) season.findViewById(R.id.rankingDatos)).setSelection(1);
		// Gives the request for the new criterion time to return before the page is read.
		AppHost.run(2000);
		rankings = TeamInfoTest.page(season);
		assertTrue(rankings, rankings.startsWith("Assists\n1\n") && !rankings.contains("Enzo Paredes"));

		assertTrue(TeamInfoTest.tab(season, 1).contains("ROUND 4\n"));
		assertTrue(TeamInfoTest.tab(season, 3).contains("Real Costa ready for the derby"));

		// The star makes the competition a favourite, listed in the side menu; the bell bookmarks it.
		shadowOf(season).clickMenuItem(R.id.menu_add_favorite);
		season.findViewById(R.id.switchNotificationContainer).performClick();
		AppHost.run(500);
		assertTrue(new SoccerDBUtil(season).isFavorite(12));
		assertTrue(new SoccerDBUtil(season).isBookmarked("season", 501));
		ListView menu = season.findViewById(android.R.id.list);
		int row = 0;
		while (menu.getItemIdAtPosition(row) != MenuFragment.MENU_FAV_SEASON + 12) row++;
		menu.performItemClick(null, row, menu.getItemIdAtPosition(row));
		SeasonInfo fromMenu = (SeasonInfo) TeamInfoTest.follow(season);
		// The menu-started season carries 1000012, the same id MenuFragmentTest sees for its
		// favourite row.
		assertEquals(1000012, fromMenu.getIntent().getIntExtra("com.zennoria.pro.soccer.menufragment.item_selected", 0));
		assertTrue(TeamInfoTest.page(fromMenu).startsWith("Standings\n1\nReal Costa\n"));
	}

	@Test
	public void teamFilterKeepsThePickedTeamsMatches() throws Exception {
		// The teams in table order; the first pick is Real Costa, token t10_.
		SeasonInfo season = filterFirstTeam(R.id.button3);

		ExpandableListAdapter matches = ((ExpandableListView) season.findViewById(R.id.lvPartidosEx)).getExpandableListAdapter();
		int rows = 0;
		for (int g = 0; g < matches.getGroupCount(); g++)
			for (int c = 0; c < matches.getChildrenCount(g); c++, rows++) {
				JSONObject match = (JSONObject) matches.getChild(g, c);
				// Every remaining match has team 10 at home or away.
				assertTrue(match.toString(), match.getInt("id_equipo_1") == 10 || match.getInt("id_equipo_2") == 10);
			}
		// Real Costa plays six matches in the season's data.
		assertEquals(6, rows);
	}

	@Test
	public void allTeamsDropsTheTeamsJustTicked() throws Exception {
		SeasonInfo season = filterFirstTeam(R.id.button1);

		SharedPreferences prefs = season.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE);
		// Pressing button1 after a tick leaves no selection saved for season 501.
		assertEquals("", prefs.getString("season_filter_selected_501", ""));
	}

	@Test
	public void rankingsLoadAgainAfterAFailedRequest() throws Exception {
		SeasonInfo season = open(TeamInfoTest.host());
		TeamInfoTest.tab(season, 0);
		Spinner criteria = season.findViewById(R.id.rankingDatos);

		// The server cannot be reached (404) while "Assists" is picked.
		SharedPreferences prefs = season.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE);
		prefs.edit().putString("url", AppHost.BASE + "/gone").commit();
		// A SoccerProvider is built after each url change so the requests that follow use the new
		// address.
		new SoccerProvider(season, new Bundle());
		// Assists is requested while the url points at the missing path.
		criteria.setSelection(1);
		AppHost.run(1500);
		prefs.edit().putString("url", AppHost.BASE).commit();
		new SoccerProvider(season, new Bundle());

		// The next pick is asked for again: Jorge Pastor has a yellow card and no goal.
		criteria.setSelection(2);
		AppHost.run(2000);
		String rankings = TeamInfoTest.page(season);
		assertTrue(rankings, rankings.startsWith("Yellow cards\n") && rankings.contains("Jorge Pastor"));
		assertFalse(rankings, rankings.contains("Enzo Paredes"));
	}

	/** Opens the season's matches tab and its team filter, ticks the first team and presses the button. */
	private static SeasonInfo filterFirstTeam(int button) throws Exception {
		SeasonInfo season = open(TeamInfoTest.host());
		TeamInfoTest.tab(season, 1);
		season.findViewById(R.id.viewFilter).performClick();
		AppHost.run(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.list)).getChildAt(0).performClick();
		dialog.findViewById(button).performClick();
		// Gives the matches list time to reload under the filter before the tests read it.
		AppHost.run(2500);
		return season;
	}
}
