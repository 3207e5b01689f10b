package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;

import com.zennoria.soccer.database.SoccerDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The competitions list opened from the menu (job 3). */
@RunWith(RobolectricTestRunner.class)
public class SeasonsTest {

	@Test
	public void competitionsByCountryHideShowAndOpen() throws Exception {
		Seasons seasons = TeamInfoTest.host();
		ExpandableListView list = seasons.findViewById(R.id.lvTemporadas);
		String p = TeamInfoTest.period(0);
		// Grouped by country (s=s), only the first group expanded.
		assertEquals("ENGLAND\nPremier Division\n" + p + "\nNational Cup\n" + p + "\nSPAIN\n", AppHost.text(list));

		// The visible tick hides a competition from the match lists and shows it again.
		SoccerDBUtil dbu = new SoccerDBUtil(seasons);
		list.getChildAt(1).findViewById(R.id.cbVisible).performClick();
		assertEquals(",13,", dbu.getHiddenSeasons());
		AppHost.run(300);
		list.getChildAt(1).findViewById(R.id.cbVisible).performClick();
		assertEquals("", dbu.getHiddenSeasons());
		shadowOf(seasons).clickMenuItem(R.id.menu_hide_all);
		AppHost.run(1000);
		assertEquals(",13,14,12,", dbu.getHiddenSeasons());
		shadowOf(seasons).clickMenuItem(R.id.menu_visible_all);
		AppHost.run(1500);
		assertEquals("", dbu.getHiddenSeasons());

		shadowOf(seasons).clickMenuItem(R.id.menu_legend);
		AppHost.run(500);
		assertTrue(AppHost.screen(seasons).contains("Visible: shown in the match lists"));

		// A row opens its season.
		TeamInfoTest.childClick(list, 0, 1);
		SeasonInfo season = (SeasonInfo) TeamInfoTest.follow(seasons);
		assertEquals(503, season.getSeasonId());
		// A cup: its teams tab is titled Teams and the screen opens on the matches.
		assertTrue(TeamInfoTest.page(season).startsWith("SEMIFINALS\n"));
	}
}
