package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;
import com.zennoria.soccer.adapter.LineUpStatsAdapter;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.SoccerNotifications;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** The match screen against the data server: finished match 5001 and live match 5007. */
@RunWith(RobolectricTestRunner.class)
public class MatchInfoTest {

	/** Today's match list, from which the match screens are opened. */
	static Matches matches() {
		Context context = AppHost.prepare();
		return AppHost.start(Matches.class, new Intent(context, Matches.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 2));
	}

	/** The match screen as a match row opens it by id (s=mh). */
	static MatchInfo open(int id) throws Exception {
		Matches matches = matches();
		matches.launchMatch("{\"id\":" + id + "}");
		AppHost.pump(2500);
		MatchInfo match = (MatchInfo) AppHost.follow(matches);
		AppHost.pump(2000);
		return match;
	}

	/** Shows page i as a tap on its title does once the pager settles. */
	static View tab(MatchInfo match, int i) {
		ViewPager pager = match.findViewById(R.id.pager);
		pager.setCurrentItem(i, false);
		((TitlePageIndicator) match.findViewById(R.id.titles)).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		AppHost.pump(1500);
		return ((TabsAdapter) pager.getAdapter()).getItem(i).getView();
	}

	/** The screen the activity started last, once the server answered the hand-off request. */
	static Intent started(Activity activity) {
		AppHost.pump(2000);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The shared database helper, made again for this test's app: replies of an earlier test
	 * that arrive late may have made it for that test's files.
	 */
	static SoccerDBUtil db(Activity activity) {
		SoccerUtils.finalizeDBU();
		return SoccerUtils.getDBU(activity);
	}

	static String header(MatchInfo match) {
		return AppHost.text(((ListView) match.findViewById(R.id.lvEventos)).getChildAt(0));
	}

	@Test
	public void finishedMatchOpensFromItsRowWithEveryTab() throws Exception {
		MatchInfo match = open(5001);

		ViewPager pager = match.findViewById(R.id.pager);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.append(pager.getAdapter().getPageTitle(i)).append('|');
		assertEquals("Players|Line-up|Events|Stats|Preview|News: Real Costa|News: Atlético Sierra|", titles.toString());
		assertEquals(2, pager.getCurrentItem());
		// The first row of the events list is the header.
		assertTrue(header(match), header(match).matches("(?s)LA LIGA 20\\d\\d/\\d\\d\n.*Real Costa\n1\n2 : 1\nFinished\nAtlético Sierra\n4\n"));
		String events = AppHost.text(tab(match, 2));
		assertTrue(events, events.contains("MATCH FINISHED\n78'\nLucas Ferreira\n2-1\n78'\nAdrián Molina\n"));
		assertEquals(12, ((ListView) match.findViewById(R.id.lvEventos)).getAdapter().getCount());
		assertTrue(AppHost.text(tab(match, 0)).startsWith("REAL COSTA\nLined up\nIker Sanz\n6,8\n"));
		String lineUp = AppHost.text(tab(match, 1));
		assertTrue(lineUp, lineUp.startsWith("Real Costa\n4-4-2\nSubstitutions\n1\nIker Sanz\nGK\n6.8\n"));
		// Each coloured line-up stats bar is its value's share of the maximum (25 goals conceded).
		ListView xi = tab(match, 1).findViewById(R.id.lvLineUpStats);
		((LineUpStatsAdapter) xi.getAdapter()).setData(new JSONObject("{\"k\":\"gc\",\"v\":{\"gc\":\"200|50\"}}"));
		View gc = xi.getAdapter().getView(0, null, xi);
		assertEquals(80, ((LinearLayout.LayoutParams) gc.findViewById(R.id.msBarraGrafico1).getLayoutParams()).weight, 0);
		assertEquals(20, ((LinearLayout.LayoutParams) gc.findViewById(R.id.msBarraGrafico2).getLayoutParams()).weight, 0);
		assertTrue(AppHost.text(tab(match, 3)).startsWith("GENERAL\nPossession\n55\n45\nRating\n"));
		String preview = AppHost.text(tab(match, 4));
		assertTrue(preview, preview.contains("Standings\n1\nReal Costa\n") && preview.endsWith("Stadium\nEstadio del Mar\nRamón Ortiz\nEmilio Vargas\n"));
		assertTrue(AppHost.text(tab(match, 5)).contains("Real Costa ready for the derby"));
		assertTrue(AppHost.text(tab(match, 6)).contains("Sierra count on Vega"));
		// A finished match has no bell, but its player stats.
		assertEquals(View.GONE, match.findViewById(R.id.switchNotificationContainer).getVisibility());
		assertEquals(View.VISIBLE, match.findViewById(R.id.viewMPS).getVisibility());
	}

	@Test
	public void liveMatchFromItsListRowRefreshesAndRings() throws Exception {
		Matches matches = matches();
		ViewPager days = matches.findViewById(R.id.pager);
		ExpandableListView list = ((TabsAdapter) days.getAdapter()).getItem(days.getCurrentItem()).getView().findViewById(R.id.lvPartidosEx);
		// A tap on the row of match 5007.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
				if (((JSONObject) list.getExpandableListAdapter().getChild(g, c)).getInt("id") == 5007)
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
		MatchInfo match = (MatchInfo) AppHost.follow(matches);
		AppHost.pump(2000);

		assertTrue(header(match), header(match).matches("(?s)LA LIGA.*\nAtlético Sierra\n4\n\\d : \\d\n\\d+:\\d\\d\nReal Costa\n1\n.*"));
		assertEquals(View.VISIBLE, match.findViewById(R.id.matchProgressContainer).getVisibility());
		// A live match asks again every 30 s.
		JSONObject before = match.getMatch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AppHost.pump(2000);
		assertNotSame(before, match.getMatch());
		// The bell bookmarks the match and offers its notification settings.
		match.findViewById(R.id.switchNotificationContainer).performClick();
		assertTrue(db(match).isBookmarked("match", 5007));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Delivers a broadcast to the open match screen as Android does, with the screen as context. */
	static void deliver(MatchInfo match, int matchId) {
		Intent update = new Intent("com.zennoria.ACTION_MATCH_UPDATE").putExtra(SoccerNotifications.EXTRA_MATCH_UPDATE_ID, matchId);
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update))
			receiver.onReceive(match, update);
		AppHost.pump(2000);
	}

	@Test
	public void matchUpdateRefreshesOnlyItsMatch() throws Exception {
		MatchInfo match = open(5007);
		JSONObject before = match.getMatch();

		deliver(match, 5001);
		assertSame(before, match.getMatch());
		deliver(match, 5007);
		assertNotSame(before, match.getMatch());
	}

	/** The live match's events, tall enough to show every row: the server's reply, then the same reply as later polls change it. */
	@Test
	@Config(qualifiers = "w400dp-h2000dp")
	public void liveEventsTakeTheFinishRowAndALatePrediction() throws Exception {
		MatchInfo match = open(5007);
		ListView events = match.findViewById(R.id.lvEventos);
		Field lastData = MatchInfo.class.getDeclaredField("lastData");
		lastData.setAccessible(true);
		JSONObject reply = new JSONObject(lastData.get(match).toString());
		int rows = events.getCount();

		// The match ends with the same events: the list is told of the finish row it gains.
		reply.getJSONObject("partido").put("estado", 1);
		match.onJSONRetrieved(1, reply.toString());
		assertEquals(rows + 1, events.getCount());
		AppHost.pump(500);
		assertTrue(AppHost.text(events), AppHost.text(events).contains("MATCH FINISHED"));

		// The prediction row, bound hidden while there was no prediction, shows one that comes later.
		reply.put("evextra", new JSONObject("{\"predict\":[\"48;27;25\"]}"));
		match.onJSONRetrieved(1, reply.toString());
		AppHost.pump(500);
		View prediction = events.getChildAt(events.getChildCount() - 1);
		assertEquals(View.VISIBLE, prediction.getVisibility());
		assertEquals("48%\n27%\n25%\n", AppHost.text(prediction));
	}

	@Test
	public void headerRowsAndMenuHandOff() throws Exception {
		MatchInfo match = open(5001);
		View header = ((ListView) match.findViewById(R.id.lvEventos)).getChildAt(0);

		header.findViewById(R.id.NombreTemporada).performClick();
		Intent season = started(match);
		assertEquals(SeasonInfo.class.getName(), season.getComponent().getClassName());
		assertTrue(season.getStringExtra("com.zennoria.pro.soccer.season.JSON_SEASON_DATA").contains("\"nombre\":\"La Liga\""));
		header.findViewById(R.id.Escudo2).performClick();
		assertTrue(started(match).getStringExtra("com.zennoria.pro.soccer.team.JSON_TEAM_DATA").startsWith("{\"id\":11,"));
		ListView events = match.findViewById(R.id.lvEventos);
		events.performItemClick(events.getChildAt(2), 2, 2);
		assertTrue(started(match).getStringExtra("com.zennoria.pro.soccer.jugador.JSON_PLAYER_DATA").contains("Lucas Ferreira"));
		ListView players = tab(match, 0).findViewById(R.id.lvJugadores);
		players.performItemClick(players.getChildAt(1), 1, 1);
		assertTrue(started(match).getStringExtra("com.zennoria.pro.soccer.jugador.JSON_PLAYER_DATA").contains("Iker Sanz"));
		tab(match, 1).findViewById(R.id.lyLineupItemMain).performClick();
		assertTrue(started(match).getStringExtra("com.zennoria.pro.soccer.jugador.JSON_PLAYER_DATA").contains("Iker Sanz"));

		// "View more" shows the whole table; its rows open the team.
		View preview = tab(match, 4);
		preview.findViewById(R.id.h2hPosicionesViewMore).performClick();
		ViewGroup table = preview.findViewById(R.id.h2hListaPosiciones);
		assertEquals(4, table.getChildCount());
		assertEquals("View less", ((TextView) preview.findViewById(R.id.h2hPosicionesViewMoreText)).getText().toString());
		table.getChildAt(2).performClick();
		assertTrue(started(match).getStringExtra("com.zennoria.pro.soccer.team.JSON_TEAM_DATA").startsWith("{\"id\":12,"));

		// The menu offers to delete the bookmark of a finished match.
		db(match).addBookmark("match", 5001, "name");
		RoboMenu menu = new RoboMenu(match);
		match.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_del_bookmark).isVisible());
		shadowOf(match).clickMenuItem(R.id.menu_del_bookmark);
		assertFalse(db(match).isBookmarked("match", 5001));
	}

	// The server sends no period detail (sumadet {}) and no comparative, so the period buttons
	// and the head-to-head options are shown with replies of the documented shape.

	@Test
	public void statsPeriodButtonsShowTheirValues() throws Exception {
		MatchInfo match = open(5001);
		View stats = tab(match, 3);
		match.onJSONRetrieved(1, "{\"sumario\":[{\"c\":\"g\",\"d\":[{\"clave\":\"goals\",\"valor_1\":\"2\",\"valor_2\":\"1\"}]}],"
				+ "\"sumadet\":{\"1H\":{\"goals\":[1,0]},\"2H\":{\"goals\":[1,1]}}}");
		AppHost.pump(500);

		ViewGroup periods = stats.findViewById(R.id.lySumarioDet);
		assertEquals("ALL\n1H\n2H\n", AppHost.text(periods));
		periods.getChildAt(1).performClick();
		AppHost.pump(500);
		assertEquals("GENERAL\nGoals\n1\n0\n", AppHost.text(stats.findViewById(R.id.lvSumarioEx)));
		periods.getChildAt(0).performClick();
		AppHost.pump(500);
		assertEquals("GENERAL\nGoals\n2\n1\n", AppHost.text(stats.findViewById(R.id.lvSumarioEx)));
		// Each coloured bar is its value's share of the maximum (9 goals): 2 draws the longer one.
		View goals = ((ViewGroup) stats.findViewById(R.id.lvSumarioEx)).getChildAt(1);
		assertEquals(22, ((LinearLayout.LayoutParams) goals.findViewById(R.id.msBarraGrafico1).getLayoutParams()).weight, 0);
		assertEquals(11, ((LinearLayout.LayoutParams) goals.findViewById(R.id.msBarraGrafico2).getLayoutParams()).weight, 0);
	}

	@Test
	public void previewOptionsSwitchHeadToHeadStats() throws Exception {
		MatchInfo match = open(5001);
		View preview = tab(match, 4);
		JSONObject partido = new JSONObject(match.getMatch().toString());
		partido.getJSONObject("preview").put("comparative", new JSONObject("{\"k\":[\"goals\"],\"v\":[[1.5,1.2]]}"))
				.put("direct_comparative", new JSONObject("{\"k\":3,\"c\":4,\"v\":{\"goals\":{\"0M\":[2,1],\"1M\":[3,0],\"2M\":[1,1],\"4M\":[0,0],\"6M\":[0,0]}}}"));
		match.onJSONRetrieved(1, new JSONObject().put("partido", partido).toString());
		AppHost.pump(500);

		ViewGroup options = preview.findViewById(R.id.lyH2hStatOptions);
		assertEquals("All (4M)\n1M\n2M\n", AppHost.text(options));
		assertEquals("2\nGoals\n1\n", AppHost.text(preview.findViewById(R.id.h2hListaH2H)));
		options.getChildAt(1).performClick();
		assertEquals("3\nGoals\n0\n", AppHost.text(preview.findViewById(R.id.h2hListaH2H)));
	}
}
