/*
 * Feeds CloudMessagingService Firebase data messages built around a real match reply from the test
 * server, then reads the posted notifications through the notification manager's shadow. setUp
 * resets the service's static notifier, loads match 5007 at minute 67' and bookmarks team 11, so
 * each test starts with a bookmarked team and no events seen. The tests cover event titles and
 * icons, filtering by settings and bookmarks, duplicate events, the mute and dismiss actions sent
 * through NotificationActionReceiver, a tap that opens MatchInfo through Loader, and BootReceiver
 * subscribing the stored topics again.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.BootReceiver;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.NotificationActionReceiver;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Pushes of match events as Firebase hands them to CloudMessagingService, their notifications, actions and topics. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Context context;
	private SharedPreferences prefs;
	private ShadowNotificationManager notifications;
	/** Live match 5007 (Atlético Sierra - Real Costa, season 501) as the server sends it. */
	private JSONObject partido;

	@Before
	public void setUp() throws Exception {
		context = AppHost.prepare();
		prefs = SoccerUtils.getPreferences(context);
		// The shadow lets tests fetch a posted notification by its id, which is the match id.
		notifications = shadowOf(context.getSystemService(NotificationManager.class));
		// A new process: the service builds its notifier afresh (it keeps the sequence numbers seen).
		Field field = CloudMessagingService.class.getDeclaredField("mNotifications");
		field.setAccessible(true);
		field.set(null, null);
		// The minute "67'" is what gives the goal notification a progress of 67.
		partido = match(5007).put("minuto", "67'");
		// Team 11 is Atlético Sierra, so 5007's events notify through this bookmark.
		new SoccerDBUtil(context).addBookmark("team", 11, "Atlético Sierra");
	}

	private static JSONObject match(int id) throws Exception {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL(AppHost.BASE + "/data_317.php?s=mh&m=" + id).openStream(), StandardCharsets.UTF_8))) {
			// The s=mh reply is read as one JSON object from its first line only.
			return new JSONObject(in.readLine());
		}
	}

	private void push(String tipo, String sec, String texto) throws Exception {
		// The payload is one "data" entry holding JSON; sec values such as "5007-2" identify an
		// event, and a repeated one is dropped.
		JSONObject data = new JSONObject().put("tipo", tipo).put("sec", sec).put("texto", texto).put("partido", partido);
		// Each push uses a new service instance, so only static state carries over between pushes.
		Robolectric.setupService(CloudMessagingService.class)
				.onMessageReceived(new RemoteMessage(Collections.singletonMap("data", data.toString())));
	}

	/** The notification as the user sees it: null when none is posted or its channel blocks it. */
	private Notification shown(int id) {
		Notification n = notifications.getNotification(id);
		if (n == null) return null;
		// A notification posted to a channel with importance NONE is hidden from the user, so it
		// counts as not shown.
		return context.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getImportance()
				> NotificationManager.IMPORTANCE_NONE ? n : null;
	}

	private long matchUpdates() {
		// Counts match-update broadcasts for 5007. A push is counted here even when it shows
		// nothing, so the count shows how many pushes were processed.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.zennoria.ACTION_MATCH_UPDATE".equals(i.getAction())
						&& i.getIntExtra("com.zennoria.pro.soccer.match.info.MATCH_UPDATE", 0) == 5007).count();
	}

	@Test
	public void goalOfABookmarkedTeamIsNotified() throws Exception {
		push("goal", "5007-1", "2-1");

		Notification n = shown(5007);
		assertEquals("events", n.getChannelId());
		assertEquals("Goal", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("2-1, Atlético Sierra - Real Costa", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_ntf_goal, n.getSmallIcon().getResId());
		// Minute 67 of 90 becomes the progress bar.
		assertEquals(67, n.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(90, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("Mute match", n.actions[0].title.toString());
		assertEquals(1, matchUpdates());
	}

	@Test
	public void lineUpGivesTheLocalKickOff() throws Exception {
		partido = match(5108);
		new SoccerDBUtil(context).addBookmark("match", 5108, "Westham Rovers - Northfield");
		TimeZone zone = TimeZone.getDefault();
		// The default zone is Tokyo during the push, and the expected kick-off converts the London
		// fecha and hora to Tokyo; finally restores the zone so later tests keep theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			push("lineup", "5108-1", "");
		} finally {
			TimeZone.setDefault(zone);
		}

		Notification n = shown(5108);
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy H:mm");
		String kickOff = LocalDateTime.parse(partido.getString("fecha") + " " + partido.getString("hora"), format)
				.atZone(ZoneId.of("Europe/London")).withZoneSameInstant(ZoneId.of("Asia/Tokyo")).format(DateTimeFormatter.ofPattern("H:mm"));
		assertEquals("Line-ups available", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(kickOff + ", Westham Rovers - Northfield", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_ntf_lineup, n.getSmallIcon().getResId());
		// A maximum of 0 means the line-up notification has no progress bar.
		assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
	}

	@Test
	public void eventsFollowTheirSettingsAndBookmarks() throws Exception {
		push("finish", "5007-2", "");
		Notification n = shown(5007);
		assertEquals("Full-time", n.extras.getString(Notification.EXTRA_TITLE));
		// The score from resultado with ':' turned into '-', so "2:1" would read "2-1".
		assertEquals(partido.getString("resultado").replace(':', '-') + ", Atlético Sierra - Real Costa", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, n.actions == null ? 0 : n.actions.length);
		// The same event again (another topic's copy) is dropped.
		push("finish", "5007-2", "");
		// Two pushes, one broadcast: the duplicate is dropped before the update goes out.
		assertEquals(1, matchUpdates());

		// Clears earlier notifications, so the null checks below see only what later pushes post.
		context.getSystemService(NotificationManager.class).cancelAll();
		prefs.edit().putBoolean("notify_match_halftime", false).commit();
		push("halftime", "5007-3", "");
		assertNull(shown(5007));
		// The team's own options switch red cards (type 5) off.
		prefs.edit().putString(SoccerUtils.calcNotificationConfigKey("team", 11), "[true,true,true,true,false]").commit();
		push("red", "5007-4", "Red card: Jon Aguirre");
		assertNull(shown(5007));
		// With the team's bookmark gone, nothing asks for 5007's events.
		new SoccerDBUtil(context).delBookmark("team", 11);
		push("start", "5007-5", "");
		assertNull(shown(5007));
	}

	@Test
	public void mutedMatchAndDismissedGoalStaySilent() throws Exception {
		push("goal", "5007-6", "2-1");
		// deleteIntent is what the system sends when the user swipes a notification away; the test
		// cancels it and replays that Intent to the receiver.
		Intent dismissed = shadowOf(shown(5007).deleteIntent).getSavedIntent();
		context.getSystemService(NotificationManager.class).cancel(5007);
		new NotificationActionReceiver().onReceive(context, dismissed);
		push("goal-player", "5007-7", "2-1");
		assertNull(shown(5007));

		push("goal", "5007-8", "3-1");
		// actions[0] is the "Mute match" action checked in the goal test.
		Intent mute = shadowOf(shown(5007).actions[0].actionIntent).getSavedIntent();
		new NotificationActionReceiver().onReceive(context, mute);
		assertNull(shown(5007));
		// muted_matches maps the match id to 1.
		assertEquals(1, new JSONObject(prefs.getString("muted_matches", "{}")).getInt("5007"));
		push("red", "5007-9", "Red card: Jon Aguirre");
		assertNull(shown(5007));
		// The match still updates on screen.
		assertEquals(4, matchUpdates());
	}

	@Test
	public void tappingTheNotificationOpensTheMatch() throws Exception {
		// A user past the first start: disclaimer, theme and start screen already chosen.
		prefs.edit().putBoolean("hidedisclaimer", true).putInt("theme", 1).putBoolean("ask_sws", true).commit();
		AppHost.setInstalledFromStore(context);
		push("goal", "5007-10", "2-1");

		// The content Intent starts Loader as a tap on the notification would.
		Intent tap = shadowOf(shown(5007).contentIntent).getSavedIntent();
		Activity loader = AppHost.start(Loader.class, tap);
		// Waits up to 60 rounds of 500 ms for Loader to start its next screen.
		for (int i = 0; i < 60 && shadowOf(loader).peekNextStartedActivity() == null; i++) AppHost.pump(500);
		Activity match = AppHost.follow(loader);

		assertTrue(match instanceof MatchInfo);
		String screen = AppHost.screen(match);
		assertTrue(screen, screen.contains("Atlético Sierra"));
		assertTrue(screen, screen.contains("Real Costa"));
		// The tapped goal counts as seen: its scorer's push stays silent.
		context.getSystemService(NotificationManager.class).cancel(5007);
		push("goal-player", "5007-11", "2-1");
		assertNull(shown(5007));
	}

	@Test
	public void bootSubscribesTheStoredTopics() {
		SoccerDBUtil dbu = new SoccerDBUtil(context);
		dbu.addBookmark("match", 5107, "Eastbury Town - Southport United");
		// Stores the topics that the bookmarks give: team 11 from setUp and match 5107.
		prefs.edit().putString(CloudMessagingService.PREF_FCM_TOPICS, dbu.getBookmarkPushSubcriptions(context)).commit();
		// After a reboot Firebase holds no subscription and the process tracks none.
		FirebaseMessaging.getInstance().topics.clear();
		CloudMessagingService.clearSubscribedTopicsList();

		new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

		// List.copyOf keeps the topics' iteration order, so the team topic must come before the
		// match topic.
		assertEquals(Arrays.asList("ws_team_11", "ws_match_5107"), List.copyOf(FirebaseMessaging.getInstance().topics));
	}
}
