/*
 * Checks the player stats screen of finished match 5001 as the match screen starts it.
 * fromMatchScreen opens the match through MatchInfoTest.open, taps the stats button and takes the
 * intent that tap queued, and each test starts MatchPlayersStats from that intent. One test walks
 * the four pages and their lists split by team; the other strips a season field from the intent's
 * match to see which season the shields and menu hand on.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zennoria.soccer.item.MatchPlayerStatsItem;
import com.zennoria.soccer.util.TabsAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The player stats of finished match 5001, opened from its match screen. */
@RunWith(RobolectricTestRunner.class)
public class MatchPlayersStatsTest {

	/** The intent the match screen's player stats button starts. */
	static Intent fromMatchScreen() throws Exception {
		MatchInfo match = MatchInfoTest.open(5001);
		match.findViewById(R.id.viewMPS).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so each call of this
		// helper needs a fresh match screen, which open gives.
		return shadowOf(match).getNextStartedActivity();
	}

	@Test
	public void fourTabsListBothTeams() throws Exception {
		MatchPlayersStats stats = AppHost.start(MatchPlayersStats.class, fromMatchScreen());

		assertEquals("Real Costa 2 : 1 Atlético Sierra", ((TextView) stats.findViewById(R.id.Equipo1)).getText() + " "
				+ ((TextView) stats.findViewById(R.id.Resultado)).getText() + " " + ((TextView) stats.findViewById(R.id.Equipo2)).getText());
		ViewPager pager = stats.findViewById(R.id.pager);
		String[] titles = {"Summary", "Defence", "Attack", "Passing"};
		for (int i = 0; i < 4; i++) {
			// Each page is shown and the clock pumped before its fragment's view is read, so its
			// list exists and is filled.
			pager.setCurrentItem(i, false);
			AppHost.pump(1500);
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
			ListView list = ((TabsAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.mpsLvPlayers);
			assertTrue(AppHost.text(list), AppHost.text(list).startsWith("REAL COSTA\nIker Sanz\nGK\n"));
			// Real Costa's eleven and the substitute who came on, then Atlético Sierra's eleven.
			ListAdapter rows = list.getAdapter();
			// 25 rows: the Real Costa header at 0, its eleven and one substitute at 1 to 12, the
			// Atlético Sierra header at 13 and its eleven at 14 to 24.
			assertEquals(25, rows.getCount());
			assertTrue(((MatchPlayerStatsItem) rows.getItem(13)).teamHeader);
			assertEquals("Atlético Sierra", ((MatchPlayerStatsItem) rows.getItem(13)).get("equipo"));
		}
	}

	@Test
	public void menuAndShieldsTakeTheMatchSeason() throws Exception {
		Intent intent = fromMatchScreen();
		// Match objects name their season id_torneo; id_temporada is only the server's stop-gap.
		JSONObject match = new JSONObject(intent.getStringExtra(MatchPlayersStats.JSON_MATCH_DATA));
		// With id_temporada gone only id_torneo names the season, so the 501 checked below must
		// come from it.
		match.remove("id_temporada");
		MatchPlayersStats stats = AppHost.start(MatchPlayersStats.class, intent.putExtra(MatchPlayersStats.JSON_MATCH_DATA, match.toString()));

		stats.findViewById(R.id.Escudo1).performClick();
		AppHost.pump(1500);
		assertTrue(shadowOf(stats).getNextStartedActivity().getStringExtra("com.zennoria.pro.soccer.team.JSON_TEAM_DATA").startsWith("{\"id\":10,\"id_temporada\":501,"));
		shadowOf(stats).clickMenuItem(R.id.menu_tournament);
		AppHost.pump(1500);
		assertTrue(shadowOf(stats).getNextStartedActivity().getStringExtra("com.zennoria.pro.soccer.season.JSON_SEASON_DATA").startsWith("{\"id\":501,"));
		shadowOf(stats).clickMenuItem(R.id.menu_legend);
		AppHost.pump(500);
		String legend = AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(legend, legend.contains("Goals") && legend.contains("Minutes played"));
	}
}
