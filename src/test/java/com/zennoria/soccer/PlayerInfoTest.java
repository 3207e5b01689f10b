/*
 * Opens the player screen through Seasons.launchPlayer on a host built by TeamInfoTest, and reads
 * its info, stats and played-matches pages with TeamInfoTest's helpers. It then follows taps on to
 * MatchInfo and TeamInfo. A player id with no data must start nothing and show a toast instead.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The player screen as launchPlayer opens it (job 2). */
@RunWith(RobolectricTestRunner.class)
public class PlayerInfoTest {

	@Test
	public void infoStatsAndPlayedMatches() throws Exception {
		Seasons host = TeamInfoTest.host();
		host.launchPlayer("1110");
		PlayerInfo player = (PlayerInfo) TeamInfoTest.follow(host);

		String info = TeamInfoTest.page(player);
		// The age is matched as digits, since it depends on today's date; the five trailing
		// numbers are the values of the summary bars.
		assertTrue(info, info.matches("Carlos Vega\n\\d+Y   26-05-1996\nSPAIN\nFORWARD\n183CM\nAttack\nTechnique\nTactics\nDefence\nCreativity\n(\\d+\n){5}"));
		// The pitch marks the main position; the outfield legend labels the five summary bars.
		assertEquals(View.VISIBLE, player.findViewById(R.id.FW).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.GK).getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.piValoracionA).getVisibility());

		String stats = TeamInfoTest.tab(player, 1);
		assertTrue(stats, stats.startsWith("LA LIGA\nAtlético Sierra\n") && stats.contains("Goals\n3\n0.8\n"));

		// Played matches, newest first under a header row: the live match opens MatchInfo with its row.
		String played = TeamInfoTest.tab(player, 2);
		assertTrue(played, played.startsWith("Sh\nLA LIGA\nAtlético Sierra\nReal Costa\n1 : 0\n"));
		ListView list = player.findViewById(R.id.pmsLvStats);
		// Row 0 is the "Sh" header, so position 1 is the newest match.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(TeamInfoTest.extra(player, "com.zennoria.pro.soccer.match.info.JSON_DATA").contains("\"id\":5007,"));

		shadowOf(player).clickMenuItem(R.id.menu_legend);
		// Lets the legend dialog show before its text is read.
		AppHost.run(500);
		assertTrue(AppHost.screen(player).contains("Position (Sub: came on as a substitute)"));

		// The team row of a stats group opens the team (s=th).
		TeamInfoTest.tab(player, 1);
		TeamInfoTest.childClick((ExpandableListView) player.findViewById(R.id.lvPlayerStatsEx), 0, 0);
		TeamInfo team = (TeamInfo) TeamInfoTest.follow(player);
		assertEquals("Atlético Sierra", ((TextView) team.findViewById(R.id.tiNombre)).getText().toString());
	}

	@Test
	public void playerWithoutInformationOpensNothing() throws Exception {
		Seasons host = TeamInfoTest.host();
		host.launchPlayer("999");
		// follow gives null because no screen was started.
		assertNull(TeamInfoTest.follow(host));
		assertEquals("No information available", ShadowToast.getTextOfLatestToast());
	}
}
