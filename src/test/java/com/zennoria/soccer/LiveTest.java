/*
 * Checks the Live screen, which starts with the live matches (s=lm) and a toggle that switches to
 * all current matches grouped by competition. The static flag Live.visibleTournamentsChanged
 * persists across tests, so start and the reload test reset it before starting. AppHost.advance
 * moves the screen's clock, driving the 30 s refresh. The last test opens a match from
 * JSON_MATCH_DATA and checks that recreating the screen does not open it again.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zennoria.soccer.database.SoccerDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	@Test
	public void liveMatchesFirstThenTheCurrentOnes() throws Exception {
		Context context = AppHost.prepare();
		// Competition 12 becomes the default, so its group is the one that starts expanded.
		new SoccerDBUtil(context).setConfig("defaultseason2", "12");
		Live live = start(context);

		// s=lm: the live matches 5007 and 5107, and their count on the toggle.
		assertEquals("2", ((TextView) live.findViewById(R.id.actionLiveOnlyNumber)).getText().toString());
		String screen = AppHost.text(list(live));
		assertTrue(screen, screen.contains("Atlético Sierra") && screen.contains("Eastbury Town"));

		// All current matches: only the default competition's group starts open.
		live.findViewById(R.id.actionLiveOnly).performClick();
		// Advances by 0 ms to run what the click posted.
		AppHost.advance(live, 0);
		screen = AppHost.text(list(live));
		assertTrue(screen, screen.contains("ENGLAND: PREMIER DIVISION") && screen.contains("Atlético Sierra"));
		// Eastbury Town's group is not the default one, so it stays collapsed and its rows are not
		// rendered.
		assertFalse(screen, screen.contains("Eastbury Town"));
	}

	@Test
	public void aNewLiveMatchReloadsTheCurrentMatches() throws Exception {
		Context context = AppHost.prepare();
		SoccerDBUtil dbu = new SoccerDBUtil(context);
		// Hides season 13, so the Premier Division group is absent from the current matches.
		dbu.setHiddenSeason(13, 0, false);
		Live live = start(context);
		live.findViewById(R.id.actionLiveOnly).performClick();
		AppHost.advance(live, 0);
		assertFalse(AppHost.text(list(live)).contains("PREMIER DIVISION"));

		// Showing the Premier Division again stands in for its match going live: the next 30 s
		// refresh (s=lm&ol=1) brings a new id in live_ids, which reloads the whole list.
		dbu.setHiddenSeason(13, 0, true);
		// Reset so the reload cannot come from the visibility flag, only from the new id in
		// live_ids.
		Live.visibleTournamentsChanged = false;
		AppHost.advance(live, 30000);

		String screen = AppHost.text(list(live));
		assertTrue(screen, screen.contains("ENGLAND: PREMIER DIVISION"));
	}

	@Test
	public void matchDataOpensTheMatchOnceNotAgainOnRecreation() throws Exception {
		Context context = AppHost.prepare();
		// Opened with JSON_MATCH_DATA for match 5007, Live queues MatchInfo on its own.
		ActivityController<Live> controller = Robolectric.buildActivity(Live.class, new Intent(context, Live.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", MenuFragment.MENU_HOME)
				.putExtra(Live.JSON_MATCH_DATA, "{\"id\":\"5007\"}")).setup();
		AppHost.until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		assertEquals(MatchInfo.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

		// A rotation recreates the screen with the same intent: the match is not opened again.
		controller.recreate();
		AppHost.pump(1500);
		// Recreation reuses the intent, yet no start is queued.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	// ---- helpers ----

	private static Live start(Context context) {
		// Reset because the static flag keeps its value between tests.
		Live.visibleTournamentsChanged = false;
		Live live = AppHost.start(Live.class, new Intent(context, Live.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", MenuFragment.MENU_HOME));
		// Advances by 0 ms so the first load runs before the screen is returned.
		AppHost.advance(live, 0);
		return live;
	}

	private static ExpandableListView list(Live live) {
		return live.findViewById(R.id.lvPartidosEx);
	}
}
