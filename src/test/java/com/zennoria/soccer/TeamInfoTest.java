package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;
import com.zennoria.soccer.adapter.PlayersExpandableAdapter;
import com.zennoria.soccer.database.SoccerDBUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;

/** The team screen as launchTeam opens it (job 1); its helpers serve the other screen tests too. */
@RunWith(RobolectricTestRunner.class)
public class TeamInfoTest {

	/** The competitions screen, opened from the menu: a host for the launch* requests. */
	static Seasons host() throws Exception {
		Context context = AppHost.prepare();
		Seasons seasons = AppHost.start(Seasons.class, new Intent(context, Seasons.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", MenuFragment.MENU_SEASONS));
		AppHost.run(1500);
		return seasons;
	}

	/** Starts the screen the activity opened once its launch reply came, and waits for its data. */
	static Activity follow(Activity from) throws Exception {
		AppHost.run(1500);
		Activity next = AppHost.follow(from);
		AppHost.run(3500);
		return next;
	}

	/** A swipe to page i: the pager selects it, then reports the idle scroll state. */
	static String tab(Activity a, int i) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(i, false);
		((TitlePageIndicator) a.findViewById(R.id.titles)).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		AppHost.run(2500);
		return page(a);
	}

	/** The text of the pager's current page. */
	static String page(Activity a) {
		ViewPager pager = a.findViewById(R.id.pager);
		return AppHost.text(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView());
	}

	static void childClick(ExpandableListView list, int group, int child) {
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
	}

	/** The server's period label of the season back seasons ago, from today's date (it turns in July). */
	static String period(int back) {
		LocalDate d = LocalDate.now(ZoneId.of("Europe/London"));
		int y = d.getYear() - (d.getMonthValue() >= 7 ? 0 : 1) - back;
		return y + "/" + (y + 1);
	}

	static String extra(Activity a, String key) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getStringExtra(key);
	}

	@Test
	public void infoAndMatchesTabsShowTheTeam() throws Exception {
		Seasons host = host();
		host.launchTeam("11");
		TeamInfo team = (TeamInfo) follow(host);

		// Tabs: players first when "pl" is "s", so the information tab opens at index 1.
		assertEquals(1, ((ViewPager) team.findViewById(R.id.pager)).getCurrentItem());
		String info = page(team);
		assertTrue(info, info.startsWith("Atlético Sierra\nSPAIN\nLive\n4\nLa Liga\n" + period(0) + "\n1\n0\n1\n2\n"));
		// Last match first in prior; next holds the live match 5007, then the upcoming ones.
		assertTrue(info, info.contains("Atlético Sierra\n0 : 1\nUD Montaña\n"));
		assertTrue(info, info.contains("Atlético Sierra\n1 : 0\nReal Costa\nUD Montaña\n21:00\n"));
		assertEquals(View.VISIBLE, team.findViewById(R.id.equipoWdl).getVisibility());
		// Minute bars from the server's goal_minute: two scored up to minute 15, two conceded after 75.
		assertEquals(View.VISIBLE, team.findViewById(R.id.tiGoalMinute).getVisibility());
		assertEquals("2", ((TextView) team.findViewById(R.id.tiGoalMinText15)).getText().toString());
		assertEquals("2", ((TextView) team.findViewById(R.id.tiAgainstMinText90)).getText().toString());
		// Four finished matches: 5 goals each way, won 1, drawn 1, lost 2.
		assertTrue(info, info.contains("Matches with stats\n4\n5\n1,3\n5\n1,3\n1\n1\n2\n"));

		String matches = tab(team, 2);
		assertTrue(matches, matches.matches("(?s)LIVE\nLa Liga\n\\d+\nAtlético Sierra\n\\d : \\d\nReal Costa\nNEXT MATCHES\nLa Liga\nUD Montaña\n.*"));

		// The bell bookmarks the team.
		team.findViewById(R.id.switchNotificationContainer).performClick();
		AppHost.run(500);
		assertTrue(new SoccerDBUtil(team).isBookmarked("team", 11));

		shadowOf(team).clickMenuItem(R.id.menu_legend);
		AppHost.run(500);
		assertTrue(AppHost.screen(team).contains("Man of the match"));
	}

	@Test
	public void playersLineupsAndNewsTabs() throws Exception {
		Seasons host = host();
		host.launchTeam("11");
		TeamInfo team = (TeamInfo) follow(host);

		String players = tab(team, 0);
		assertTrue(players, players.startsWith("La Liga " + period(0) + "\nGOALKEEPER\nJon Aguirre\n4\n0\n"));
		// A pick in the tournament spinner loads that season's squad (s=tp).
		((Spinner) team.findViewById(R.id.jugadoresTorneos)).setSelection(1);
		AppHost.run(2500);
		players = page(team);
		assertTrue(players, players.startsWith("La Liga " + period(1) + "\nGOALKEEPER\nJon Aguirre\n1\n0\n"));
		// Child 0 is the position header; the player row opens the player screen with its row.
		ExpandableListView list = team.findViewById(R.id.lvJugadoresEx);
		childClick(list, 0, 1);
		String keeper = extra(team, PlayerInfo.JSON_PLAYER_DATA);
		assertTrue(keeper, keeper.contains("\"nombre\":\"Jon Aguirre\""));
		// Rows whose position group carries a trailing space share one header.
		PlayersExpandableAdapter adapter = (PlayersExpandableAdapter) list.getExpandableListAdapter();
		JSONObject row = new JSONObject(keeper).put("groupvalue2", "goalkeeper ");
		adapter.addAll(new JSONArray().put(row).put(new JSONObject(row.toString()).put("id", 1113)));
		adapter.notifyDataSetChanged();
		AppHost.run(500);
		assertEquals(3, adapter.getChildrenCount(0));

		// Line-ups, newest first: the live match with Real Costa, then the one with UD Montaña.
		String lineup = tab(team, 3);
		assertTrue(lineup, lineup.startsWith("La Liga - Round 4\nReal Costa\n"));
		assertTrue(lineup, lineup.contains("Carlos Vega\n") && lineup.endsWith("Jon Aguirre\n"));
		team.findViewById(R.id.alineacionSiguiente).performClick();
		AppHost.run(2500);
		lineup = page(team);
		assertTrue(lineup, lineup.startsWith("<\nLa Liga - Round 3\nUD Montaña\n0 : 1\n"));

		String news = tab(team, 4);
		assertTrue(news, news.contains("Sierra count on Vega"));
	}

	@Test
	public void onlyAGoallessDrawStillShowsTheStatistics() throws Exception {
		Seasons host = host();
		// CF Llano's one match: 0 : 0 with SD Pinar.
		host.launchTeam("24");
		TeamInfo team = (TeamInfo) follow(host);

		String info = page(team);
		assertTrue(info, info.contains("Matches with stats\n1\n0\n0,0\n0\n0,0\n"));
		assertEquals("0", ((TextView) team.findViewById(R.id.tiGoalMinText15)).getText().toString());
	}
}
