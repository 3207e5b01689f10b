/*
 * Drives the chat feature in Robolectric and checks what the user sees: the rendered chat text,
 * the adapter items and the chat-count badge. Each test first calls prepare, which stores a
 * nickname with chat on and empties the topic set of the FirebaseMessaging instance, so a
 * subscription left by an earlier test cannot pass a check. It then opens the news screen or a
 * team, season, player or match screen, optionally opens the chat tab, and reads the result.
 * Pushes are fed straight into CloudMessagingService.onMessageReceived. FavouritesTest reuses the
 * static helpers.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.zennoria.Application;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerFragmentActivity.FragmentChat;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;

/** The chat tab: history (s=ch), composing, pushed messages and the language picker. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * True once the topic name is in the FirebaseMessaging instance's topic set; tests poll it to
	 * know a channel was joined, for example "ws_chat_news" for the news channel.
	 */
	static boolean subscribed(String topic) {
		return FirebaseMessaging.getInstance().topics.contains(topic);
	}

	/** Opens a team, season, player or match screen from the given one, as a tap on its name does. */
	static Activity launch(SoccerFragmentActivity from, String type, String id) throws Exception {
		// The four checks are independent, so a type string matching none of them starts no
		// screen.
		if (type.equals("team")) from.launchTeam(id);
		if (type.equals("season")) from.launchSeason(id);
		if (type.equals("player")) from.launchPlayer(id);
		if (type.equals("match")) from.launchMatch(id);
		// Waits until the source screen has queued an activity start, hands that intent to
		// AppHost.follow to bring up the new screen, then lets 2500 ms pass so its data and chat
		// can load.
		AppHost.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Activity screen = AppHost.follow(from);
		AppHost.run(2500);
		return screen;
	}

	/**
	 * Returns the first FragmentChat among the activity's support fragments, or null when no chat
	 * was added, which chatOffShowsNoChat relies on.
	 */
	static FragmentChat chatOf(Activity activity) {
		for (androidx.fragment.app.Fragment f : ((SoccerFragmentActivity) activity).getSupportFragmentManager().getFragments())
			if (f instanceof FragmentChat) return (FragmentChat) f;
		return null;
	}

	static Context prepare(String nick) {
		Context context = AppHost.prepare();
		// commit writes synchronously, so both values are stored before any screen reads them.
		context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE).edit()
				.putBoolean("chat_service", true).putString("chat_nick", nick).commit();
		// Clears the nickname held by Application and the topic set, so nothing carries over from
		// a previous test.
		Application.setNickName(null);
		FirebaseMessaging.getInstance().topics.clear();
		return context;
	}

	static News news(Context context) {
		// Menu item 5 is the selected item; when chat_service is off no ws_chat_news subscription
		// is expected, so the wait is skipped.
		News news = AppHost.start(News.class, new Intent(context, News.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 5));
		AppHost.run(1000);
		if (SoccerUtils.getPreferences(context).getBoolean("chat_service", false)) AppHost.until(() -> subscribed("ws_chat_news"));
		return news;
	}

	/** Opens the chat tab through the action bar's chat button. */
	static FragmentChat openChat(Activity activity) {
		// Returns null when the click did not attach a chat fragment within the 1500 ms.
		activity.findViewById(R.id.viewChat).performClick();
		AppHost.run(1500);
		return chatOf(activity);
	}

	static void push(String json) {
		// The JSON goes in as the single "data" entry of the RemoteMessage, the form a Firebase
		// push takes here.
		Robolectric.setupService(CloudMessagingService.class).onMessageReceived(new RemoteMessage(Collections.singletonMap("data", json)));
		AppHost.run(1500);
	}

	@Test
	public void newsChatShowsTheChannelNewestFirst() {
		News news = news(prepare("Zed"));
		String chat = AppHost.text(openChat(news).getView());

		// The newer message is listed above the older one, so the newest item's nickname, "Bob",
		// starts the text.
		assertTrue(chat, chat.indexOf("Silva to Northfield, finally") < chat.indexOf("¡Gran fichaje de Silva!"));
		assertTrue(chat, chat.startsWith("Bob\n"));
		// The badge counts the two messages of the news channel's history.
		assertEquals("2", ((TextView) news.findViewById(R.id.viewChatCount)).getText().toString());
		assertTrue(subscribed("ws_chat_news"));
	}

	@Test
	public void chatTabsOfTeamSeasonPlayerAndMatch() throws Exception {
		Context context = prepare("Zed");
		// Each row is screen type, id, text of the newest history message (null for the match,
		// whose channel is empty) and channel name; the topic is "ws_" plus the channel, for
		// example ws_chat_season_502.
		String[][] screens = {{"team", "20", "Top of the league", "chat_team_20"}, {"season", "502", "The title race is on", "chat_season_502"},
				{"player", "2010", "Carl Swift is on fire", "chat_play_2010"}, {"match", "5108", null, "chat_match_5108"}};
		News news = news(context);
		for (String[] s : screens) {
			// Every screen is launched from the same news screen, so Application.mChatListener is
			// read again after each launch and belongs to the newest screen.
			launch(news, s[0], s[1]);
			AppHost.until(() -> subscribed("ws_" + s[3]));

			// The chat started on the screen's channel listens for pushes.
			FragmentChat chat = (FragmentChat) Application.mChatListener;
			assertEquals(s[0], s[3], chat.getChannel());
			// An empty adapter maps to null, so the match row's null expectation compares equal.
			assertEquals(s[0], s[2], chat.adapter.getCount() == 0 ? null : ((JSONObject) chat.adapter.getItem(0)).getString("texto"));
		}
	}

	@Test
	public void chatOffShowsNoChat() {
		Context context = prepare("Zed");
		// Turns chat off after prepare turned it on, so news() skips the topic wait.
		context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE).edit().putBoolean("chat_service", false).commit();
		News news = news(context);

		assertEquals(null, chatOf(news));
		assertEquals(View.GONE, news.findViewById(R.id.viewChat).getVisibility());
	}

	@Test
	public void composedMessageShowsInTheList() throws Exception {
		News news = news(prepare("Zed"));
		Activity team = launch(news, "team", "10");
		AppHost.until(() -> subscribed("ws_chat_team_10"));
		FragmentChat chat = openChat(team);
		// Team 10's channel has no history, so the empty-list text shows before anything is
		// posted.
		assertTrue(AppHost.text(chat.getView()).contains("No messages"));

		chat.getView().findViewById(R.id.mensajeWrite).performClick();
		AppHost.run(500);
		assertEquals(FragmentChat.CHAT_MODE_WRITE, chat.mode);
		((EditText) chat.getView().findViewById(R.id.mensajeTexto)).setText("  Come on Costa ");
		chat.getView().findViewById(R.id.mensajePost).performClick();
		AppHost.run(1500);

		String text = AppHost.text(chat.getView());
		assertTrue(text, text.startsWith("Zed\n") && text.contains("\nCome on Costa\n"));
		assertFalse(text, text.contains("No messages"));
		assertEquals(FragmentChat.CHAT_MODE_READ, chat.mode);
		// The post is the newest item, at index 0, and carries the channel of the screen it was
		// written on.
		JSONObject sent = (JSONObject) chat.adapter.getItem(0);
		assertEquals("chat_team_10", sent.getString("canal"));
		assertEquals("5d1e0a9c33f2b7e4", sent.getString("device_id"));
		// One post, one on the badge.
		assertEquals("1", ((TextView) team.findViewById(R.id.viewChatCount)).getText().toString());

		// Blank text is not posted.
		chat.getView().findViewById(R.id.mensajePost).performClick();
		AppHost.run(500);
		assertEquals(1, chat.adapter.getCount());
	}

	@Test
	public void withoutNicknameTheChatAsksForOne() {
		// An empty nickname puts the chat in CHAT_MODE_SET_NICK instead of read or write mode.
		News news = news(prepare(""));
		FragmentChat chat = openChat(news);
		assertEquals(FragmentChat.CHAT_MODE_SET_NICK, chat.mode);

		chat.getView().findViewById(R.id.mensajeSetNickname).performClick();
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		// getIntExtra defaults to 0, so a missing extra fails this check instead of passing.
		assertEquals(2, intent.getIntExtra(Settings.EXTRA_INITIAL_PAGE, 0));
	}

	@Test
	public void pushedMessageReachesTheOpenChannel() {
		Context context = prepare("Zed");
		News news = news(context);

		// Pushes come in while the news page is shown.
		push("{\"tipo\":\"mensaje\",\"canal\":\"chat_team_20\",\"nick\":\"Bob\",\"device_id\":\"1b2c3d4e5f607182\",\"texto\":\"Other channel\",\"tiempo\":"
				+ System.currentTimeMillis() / 1000 + ",\"extra\":{\"app\":\"3.17\",\"lang\":\"en\"}}");
		push("{\"tipo\":\"mensaje\",\"canal\":\"chat_news\",\"nick\":\"Kike\",\"device_id\":\"3b7c26c7989f19b8\",\"texto\":\"Ana1: agreed\",\"tiempo\":"
				+ System.currentTimeMillis() / 1000 + ",\"extra\":{\"app\":\"3.17\",\"lang\":\"es\"}}");

		String text = AppHost.text(openChat(news).getView());
		// Only the chat_news push joins the list, as its newest item.
		assertTrue(text, text.startsWith("Kike\n") && text.indexOf("Ana1: agreed") < text.indexOf("Silva to Northfield, finally"));
		assertFalse(text, text.contains("Other channel"));
		// Three is the two history messages plus the one chat_news push; the other channel's push
		// is not counted.
		assertEquals("3", ((TextView) news.findViewById(R.id.viewChatCount)).getText().toString());
		// A chat message is no notification.
		assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void languagePickerSetsTheLanguageOfMessages() throws Exception {
		Context context = prepare("Zed");
		News news = news(context);
		FragmentChat chat = openChat(news);

		chat.getView().findViewById(R.id.mensajeSetLang).performClick();
		ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The picker offers seven languages; item 3 is stored as "de" in user_default_language and
		// set as the adapter's toLanguage.
		assertEquals(7, picker.getAdapter().getCount());
		picker.clickOnItem(3);
		assertEquals("de", context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE).getString("user_default_language", ""));
		assertEquals("de", chat.adapter.toLanguage);

		chat.getView().findViewById(R.id.mensajeWrite).performClick();
		((EditText) chat.getView().findViewById(R.id.mensajeTexto)).setText("Hallo");
		chat.getView().findViewById(R.id.mensajePost).performClick();
		// Read right after the post click with no time advanced, so the item is already in the
		// adapter by then.
		assertEquals("de", ((JSONObject) chat.adapter.getItem(0)).getJSONObject("extra").getString("lang"));
	}

	@Test
	public void chatRefreshEndsWithItsScreen() throws Exception {
		// An ActivityController is used instead of AppHost.start so the test can drive pause, stop
		// and destroy itself.
		ActivityController<News> controller = Robolectric.buildActivity(News.class, new Intent(prepare("Zed"), News.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 5)).setup();
		AppHost.until(() -> subscribed("ws_chat_news"));
		FragmentChat chat = (FragmentChat) Application.mChatListener;
		// notifyAdapter and taskNotifyAdapter are private fields of FragmentChat, read by
		// reflection so the queued refresh task can be looked up on its handler.
		Field handler = FragmentChat.class.getDeclaredField("notifyAdapter"), task = FragmentChat.class.getDeclaredField("taskNotifyAdapter");
		handler.setAccessible(true);
		task.setAccessible(true);
		assertTrue(((Handler) handler.get(chat)).hasCallbacks((Runnable) task.get(chat)));

		controller.pause().stop().destroy();
		// Once the screen is destroyed, the refresh task is no longer queued.
		assertFalse(((Handler) handler.get(chat)).hasCallbacks((Runnable) task.get(chat)));
	}
}
