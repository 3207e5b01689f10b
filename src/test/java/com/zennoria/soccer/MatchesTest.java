/*
 * Drives the day list of matches against the data server. start opens the screen on today's page,
 * waits for its first load and checks it has groups; list finds the expandable list of the page
 * shown, and position finds a team's row among those drawn. The tests read that list for day
 * contents, hidden competitions, live rows, group state across the timed refresh and the bell,
 * then check a match hand-off through a new intent and shield pictures bound to a reused view.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.ShieldDownload;
import com.zennoria.soccer.util.SoccerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class MatchesTest {

	@Test
	public void todaysMatchesComeFromTheServer() {
		Context context = AppHost.prepare();
		Matches matches = AppHost.start(Matches.class, new Intent(context, Matches.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 2));

		String screen = AppHost.screen(matches);
		// Today's day list (s=dm) holds the live La Liga match 5007 and the Premier Division ones.
		assertTrue(screen, screen.contains("SPAIN: LA LIGA"));
		assertTrue(screen, screen.contains("Atlético Sierra"));
		assertTrue(screen, screen.contains("Real Costa"));
	}

	@Test
	public void dayTabsAroundTodayLoadTheirOwnDay() throws Exception {
		Matches matches = start(AppHost.prepare());
		ViewPager pager = matches.findViewById(R.id.pager);
		// Seven day pages with today at index 3: titles 2, 3 and 4 read Yesterday, Today and
		// Tomorrow.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals("Yesterday Today Tomorrow", pager.getAdapter().getPageTitle(2) + " " + pager.getAdapter().getPageTitle(3)
				+ " " + pager.getAdapter().getPageTitle(4));

		// Swipe to tomorrow: once the pager settles, that page asks s=dm for its own day.
		pager.setCurrentItem(4);
		AppHost.advance(matches, 1000);
		// Two computeScroll calls after the clock advance move the pager's scroll on to its end,
		// so it settles on page 4 and that page loads.
		pager.computeScroll();
		pager.computeScroll();
		AppHost.advance(matches, 100);

		String tomorrow = AppHost.text(list(matches));
		assertTrue(tomorrow, tomorrow.contains("ENGLAND: NATIONAL CUP"));
		assertTrue(tomorrow, tomorrow.contains("Southport United"));
		// Tomorrow's page shows only its own day: today's La Liga match must not leak into it.
		assertFalse(tomorrow, tomorrow.contains("LA LIGA"));
	}

	@Test
	public void hiddenCompetitionsAreLeftOut() throws Exception {
		Context context = AppHost.prepare();
		// The hidden setting is stored before the screen starts, so the very first load must
		// already leave that competition out while La Liga stays.
		new SoccerDBUtil(context).setHiddenSeason(13, 0, false);
		Matches matches = start(context);

		String screen = AppHost.text(list(matches));
		assertTrue(screen, screen.contains("SPAIN: LA LIGA"));
		assertFalse(screen, screen.contains("PREMIER DIVISION"));
	}

	@Test
	public void liveRowShowsScoreAndMinuteAndOpensTheMatch() throws Exception {
		Matches matches = start(AppHost.prepare());
		ExpandableListView list = list(matches);
		// position counts drawn children, and the same index serves as child index and as flat
		// position; the two agree only while the list is scrolled to its top.
		int row = position(list, "Atlético Sierra");
		View view = list.getChildAt(row);

		// A live row's minute is bare digits and its score two numbers around " : ".
		assertTrue(((TextView) view.findViewById(R.id.partidoMinuto)).getText().toString().matches("\\d+"));
		assertTrue(((TextView) view.findViewById(R.id.partidoResultado)).getText().toString().matches("\\d+ : \\d+"));
		list.performItemClick(view, row, list.getItemIdAtPosition(row));
		Intent next = shadowOf(matches).getNextStartedActivity();
		assertEquals(MatchInfo.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("com.zennoria.pro.soccer.match.info.JSON_DATA").contains("\"id\":5007"));
	}

	@Test
	public void groupsCollapseAndStaySoThroughTheLiveRefresh() throws Exception {
		Matches matches = start(AppHost.prepare());
		// The first refresh of a first run reloads the whole day (the date is stored then).
		AppHost.advance(matches, 30000);
		ExpandableListView list = list(matches);

		// A click on the first group's header collapses it, so group 0 starts expanded.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertFalse(list.isGroupExpanded(0));
		// The next one only refreshes today's live matches (s=dm&ol=1), and keeps the user's choice.
		AppHost.advance(matches, 30000);
		assertFalse(list.isGroupExpanded(0));
		// Group 1 is untouched and still open, so the refresh neither collapsed nor re-expanded
		// the groups wholesale.
		assertTrue(list.isGroupExpanded(1));

		shadowOf(matches).clickMenuItem(R.id.menu_expand);
		assertTrue(list.isGroupExpanded(0));
	}

	@Test
	public void bellSwitchesTheMatchTopicAndBookmark() throws Exception {
		Context context = AppHost.prepare();
		Matches matches = start(context);
		ExpandableListView list = list(matches);
		int row = position(list, "Atlético Sierra");
		// A long press turns the rows' bells on.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
		AppHost.advance(matches, 100);

		list.getChildAt(row).findViewById(R.id.partidoSwitchBookmarkContainer).performClick();
		// The tap both subscribes to the match's topic and stores the match among the bookmarks;
		// the second tap below undoes both.
		assertTrue(FirebaseMessaging.getInstance().topics.contains("ws_match_5007"));
		assertTrue(new SoccerDBUtil(context).getConfig("bookmarks").contains("\"id\":5007"));

		AppHost.advance(matches, 100);
		list.getChildAt(row).findViewById(R.id.partidoSwitchBookmarkContainer).performClick();
		assertFalse(FirebaseMessaging.getInstance().topics.contains("ws_match_5007"));
		assertFalse(new SoccerDBUtil(context).getConfig("bookmarks").contains("\"id\":5007"));
	}

	@Test
	public void matchDataOfANewIntentOpensThatMatchOnce() throws Exception {
		Context context = AppHost.prepare();
		// A controller keeps hold of the one instance, so newIntent reaches the screen that is
		// already open.
		ActivityController<Matches> controller = Robolectric.buildActivity(Matches.class, new Intent(context, Matches.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 2)).setup();
		AppHost.advance(controller.get(), 0);

		// The screen is already open (singleTop): the match comes in a new intent, whose data is then used up.
		Intent intent = new Intent(context, Matches.class).putExtra(Matches.JSON_MATCH_DATA, "{\"id\":\"5007\"}");
		controller.newIntent(intent);
		AppHost.until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MatchInfo.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("com.zennoria.pro.soccer.match.info.JSON_DATA").contains("\"id\":5007"));
		// The extra is checked on the test's own Intent object, so it must be removed from that
		// instance, not from a copy.
		assertFalse(intent.hasExtra(Matches.JSON_MATCH_DATA));
	}

	@Test
	public void aShieldViewBoundToAnotherTeamWhileLoadingShowsThatTeam() {
		Context context = AppHost.prepare();
		// A recycled row: its shield view is bound to team 10, then to team 11 before 10's picture is in.
		ImageView shield = new ImageView(context);
		SoccerUtils.setImageViewTeamPicture(shield, 10, 1);
		SoccerUtils.setImageViewTeamPicture(shield, 11, 1);
		// Waits until the view's processed tag is set before reading which picture won.
		AppHost.until(() -> shield.getTag(R.integer.tagImageViewProcessed) != null);

		// The tag holds team 11's picture id, not team 10's, so the later bind won even though
		// 10's download started first.
		assertEquals(ShieldDownload.calcId(SoccerUtils.getTeamPictureURL(context, 11, false)), shield.getTag(R.integer.tagImageViewProcessed));
		assertNotEquals(R.drawable.empty_shield, shadowOf(shield.getDrawable()).getCreatedFromResId());
	}

	// ---- helpers ----

	private static Matches start(Context context) {
		Matches matches = AppHost.start(Matches.class, new Intent(context, Matches.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 2));
		// Advancing by 0 runs what is already due, so the first day load lands before the check
		// below.
		AppHost.advance(matches, 0);
		// A non-empty group count proves the server's day arrived; the tests that use this helper
		// rely on it.
		assertTrue(list(matches).getExpandableListAdapter().getGroupCount() > 0);
		return matches;
	}

	/** The list of the page shown. */
	private static ExpandableListView list(Matches matches) {
		return matches.getCurrentFragment().getView().findViewById(R.id.lvPartidosEx);
	}

	/** The flat position of the shown row naming the team. */
	private static int position(ExpandableListView list, String team) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.text(list.getChildAt(i)).contains(team)) return i;
		}
		throw new AssertionError(team + " not in " + AppHost.text(list));
	}
}
