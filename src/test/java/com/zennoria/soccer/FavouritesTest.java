/*
 * Checks the bookmark, notification and favourite controls of team, season and player screens
 * through the database (SoccerDBUtil), the FOOTBALLWS preferences and the FirebaseMessaging topic
 * set. open prepares chat and the topic lists, then launches the screen from News through
 * ChatTest's helpers. The bell tests read the bell drawable, the indicator and the notification
 * dialog's list rows. The star tests open the action bar's menu popup, find its ListView in the
 * window manager's views and click entries by menu id. The popup list is kept in a static field
 * shared by the star and tap helpers.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

/**
 * The favourite star and the notification bell of the team, season and player screens, the
 * per-item notification dialog, and the topics they leave subscribed.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	private Context context;

	/**
	 * ChatTest.prepare turns chat on; the flag is then set again for this test, and the subscribed
	 * list of CloudMessagingService is emptied.
	 */
	private Activity open(String type, String id, boolean chat) throws Exception {
		context = ChatTest.prepare("Zed");
		prefs().edit().putBoolean("chat_service", chat).commit();
		CloudMessagingService.clearSubscribedTopicsList();
		Activity screen = ChatTest.launch(AppHost.start(News.class, new Intent(context, News.class)), type, id);
		// With chat on, waits for the chat topic so later topic checks do not race its
		// subscription.
		if (chat) AppHost.until(() -> ChatTest.subscribed("ws_chat_" + type + "_" + id));
		return screen;
	}

	private SharedPreferences prefs() {
		return SoccerUtils.getPreferences(context);
	}

	private SoccerDBUtil dbu() {
		return new SoccerDBUtil(context);
	}

	private static Set<String> topics() {
		return FirebaseMessaging.getInstance().topics;
	}

	private static void bell(Activity screen) {
		// The click goes to switchNotificationContainer, and 300 ms are then let pass.
		screen.findViewById(R.id.switchNotificationContainer).performClick();
		AppHost.run(300);
	}

	private static boolean indicator(Activity screen) {
		return screen.findViewById(R.id.switchNotificationIndicator).getVisibility() == View.VISIBLE;
	}

	private static int bellImage(Activity screen) {
		// Returns the resource id the bell drawable was created from, so tests compare it with
		// ic_ab_viewbell_on or ic_ab_viewbell_off.
		return shadowOf(((ImageView) screen.findViewById(R.id.switchNotification)).getDrawable()).getCreatedFromResId();
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was closed counts as null, so assertNull(dialog()) means no dialog is
		// open.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void option(Dialog dialog, int position) {
		ListView list = dialog.findViewById(R.id.list);
		// Clicks the row view the adapter builds for the position, passing the position as the row
		// id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void teamBellAndItsNotificationDialog() throws Exception {
		Activity team = open("team", "20", true);
		assertFalse(indicator(team));
		assertEquals(R.drawable.ic_ab_viewbell_off, bellImage(team));

		bell(team);
		// The first bell on a team both bookmarks it and turns its notifications on.
		assertTrue(dbu().getBookmarkNotifica("team", 20));
		assertTrue(indicator(team));
		assertEquals(R.drawable.ic_ab_viewbell_on, bellImage(team));
		// The open chat keeps its topic.
		assertTrue(topics().toString(), topics().contains("ws_team_20") && topics().contains("ws_chat_team_20"));

		// The dialog lists the 7 kinds of events, all on; Goals (3) is switched off.
		Dialog dialog = dialog();
		ListView list = dialog.findViewById(R.id.list);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.button1).getVisibility());
		option(dialog, 3);
		dialog.findViewById(R.id.button3).performClick();
		// Settings are stored under not_config_team_20 as a JSON array of booleans, one per event
		// kind; optBoolean defaults to true, so a missing entry counts as on.
		JSONArray config = new JSONArray(prefs().getString("not_config_team_20", "[]"));
		assertFalse(config.optBoolean(3, true));
		assertTrue(config.optBoolean(0, true));
		assertNull(dialog());
		assertTrue(topics().contains("ws_team_20"));

		// Tapped again, the bell reopens the dialog as stored; None stops the notifications.
		bell(team);
		dialog = dialog();
		list = dialog.findViewById(R.id.list);
		// Row tags mirror the stored settings: null for the switched-off Goals row 3, "1" for row
		// 2, still on.
		assertNull(list.getAdapter().getView(3, null, list).getTag());
		assertEquals("1", list.getAdapter().getView(2, null, list).getTag());
		// button2 is None: it turns notifications off, keeps the bookmark and drops the ws_team_20
		// topic.
		dialog.findViewById(R.id.button2).performClick();
		assertFalse(dbu().getBookmarkNotifica("team", 20));
		assertTrue(dbu().isBookmarked("team", 20));
		assertFalse(indicator(team));
		assertFalse(topics().toString(), topics().contains("ws_team_20"));

		// Delete drops the bookmark and its settings.
		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dbu().isBookmarked("team", 20));
		assertNull(prefs().getString("not_config_team_20", null));
		assertEquals(R.drawable.ic_ab_viewbell_off, bellImage(team));
	}

	@Test
	public void playerBellSubscribesMutesAndRemoves() throws Exception {
		Activity player = open("player", "2010", false);

		bell(player);
		// Without chat, the player bell cycles through three states: the first tap bookmarks with
		// notifications and a toast, the second mutes, the third removes.
		assertEquals(context.getString(R.string.message_added_to_bookmarks), ShadowToast.getTextOfLatestToast());
		assertTrue(dbu().getBookmarkNotifica("player", 2010));
		assertTrue(topics().contains("ws_player_2010"));
		assertNull(dialog());

		bell(player);
		assertTrue(dbu().isBookmarked("player", 2010));
		assertFalse(dbu().getBookmarkNotifica("player", 2010));
		assertFalse(indicator(player));
		assertFalse(topics().toString(), topics().contains("ws_player_2010"));

		bell(player);
		assertFalse(dbu().isBookmarked("player", 2010));
	}

	@Test
	public void withNotificationsOffTheBellOnlyBookmarks() throws Exception {
		Activity team = open("team", "21", false);
		// With notifications_service off, the bell only toggles the bookmark; it neither lights
		// the indicator nor adds a topic.
		prefs().edit().putBoolean("notifications_service", false).commit();

		bell(team);
		assertTrue(dbu().isBookmarked("team", 21));
		assertEquals(R.drawable.ic_ab_viewbell_on, bellImage(team));
		assertFalse(indicator(team));
		assertNull(dialog());
		assertFalse(topics().contains("ws_team_21"));

		bell(team);
		assertFalse(dbu().isBookmarked("team", 21));
	}

	/** The star of the action bar's menu, as the popup the menu button opens shows it. */
	private static MenuItem star(Activity screen) {
		screen.findViewById(R.id.viewMenu).performClick();
		AppHost.run(100);
		// The popup is the last view added to the window manager; find digs out its ListView,
		// which tap uses next.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
		popup = (ListView) find(windows.get(windows.size() - 1));
		for (int i = 0; i < popup.getAdapter().getCount(); i++)
			if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == R.id.menu_add_favorite) return (MenuItem) popup.getAdapter().getItem(i);
		return null;
	}

	private static ListView popup;

	/**
	 * Depth-first search that returns the first ListView at or below the view, or null.
	 */
	private static View find(View view) {
		if (view instanceof ListView) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static void tapStar(Activity screen) {
		tap(screen, R.id.menu_add_favorite);
	}

	/** Taps the entry of the popup the menu button opens. */
	private static void tap(Activity screen, int id) {
		// Called first so the popup is open and the static popup field points at its list.
		star(screen);
		for (int i = 0; i < popup.getAdapter().getCount(); i++)
			if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == id) popup.performItemClick(popup.getAdapter().getView(i, null, popup), i, i);
		AppHost.run(300);
	}

	@Test
	public void seasonStarMakesAFavourite() throws Exception {
		Activity season = open("season", "502", false);
		assertFalse(star(season).isChecked());

		// The first star also bookmarks the season and asks for its notifications.
		tapStar(season);
		// The favourite is stored under 13, not under the season id 502.
		assertTrue(dbu().isFavorite(13));
		assertTrue(dbu().isBookmarked("season", 502));
		assertTrue(topics().contains("ws_season_502"));
		// button3 closes the notification dialog the first star opened.
		dialog().findViewById(R.id.button3).performClick();
		assertTrue(star(season).isChecked());

		tapStar(season);
		// The second star removes only the favourite; the bookmark stays.
		assertFalse(dbu().isFavorite(13));
		assertFalse(star(season).isChecked());
		assertTrue(dbu().isBookmarked("season", 502));
	}

	@Test
	public void defaultSeasonStaysAFavouriteAfterThePopupStarTookItOff() throws Exception {
		Activity first = open("season", "502", false);
		tapStar(first);
		dialog().findViewById(R.id.button3).performClick();
		// Opened again, the season is a favourite. The device's menu key opens the options menu
		// too; the popup's star takes the favourite off.
		Activity season = ChatTest.launch((SoccerFragmentActivity) first, "season", "502");
		// A down and an up of the menu key go to the window callback, as a hardware key press
		// would.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			season.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_MENU));
		tapStar(season);
		assertFalse(dbu().isFavorite(13));

		// Made the default season, it is a favourite again.
		tap(season, R.id.menu_default_season);
		assertTrue(dbu().isFavorite(13));
	}
}
