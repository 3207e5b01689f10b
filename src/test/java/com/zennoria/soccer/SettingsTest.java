/*
 * Robolectric tests that open Settings on one of its pages through EXTRA_INITIAL_PAGE (0 general,
 * 1 notifications, 2 chat), click its controls and read back what lands in the app preferences
 * from SoccerUtils.getPreferences. Each test calls AppHost.prepare first, then sets or removes the
 * keys it checks so that state left by an earlier test cannot decide the result, and only then
 * opens the screen. Side effects are checked as well: the theme restart into Loader, Firebase
 * topic subscriptions and the server check of the chat nickname.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zennoria.Application;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.SoccerUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextThemeWrapper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The three tabs of Settings: general, notifications and chat (nickname through s=cnk). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Captured when JUnit builds the instance for each test, before any test body changes the
	 * default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// Locale.setDefault is JVM-wide, so without this every later test in the same run would
		// see the Serbian locale set by cyrillicSwitchInSerbian.
		Locale.setDefault(locale);
	}

	private static SharedPreferences prefs(Context context) {
		return SoccerUtils.getPreferences(context);
	}

	private static ActivityController<Settings> open(Context context, int page) {
		// setup() runs the activity through create, start and resume, and the pump lets work
		// posted during that settle before the test touches views.
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class,
				new Intent(context, Settings.class).putExtra(Settings.EXTRA_INITIAL_PAGE, page)).setup();
		AppHost.pump(500);
		return controller;
	}

	@Test
	public void generalTabStoresItsSwitches() {
		Context context = AppHost.prepare();
		// With the keys unset, each click below moves a switch from its default to true, which the
		// assertions need.
		prefs(context).edit().remove("start_with_season").remove("no_shields").remove("to_cyrillic").commit();
		Settings settings = open(context, 0).get();

		settings.findViewById(R.id.settingsStartWithSeason).performClick();
		settings.findViewById(R.id.settingsNoShields).performClick();
		assertTrue(prefs(context).getBoolean("start_with_season", false));
		assertTrue(prefs(context).getBoolean("no_shields", false));
		assertTrue(SoccerUtils.getShieldDownload(context).noShields);
		// Outside Serbian the Cyrillic switch is shown but can't be changed.
		assertFalse(settings.findViewById(R.id.settingsToCyrillic).isEnabled());
	}

	@Test
	public void cyrillicSwitchInSerbian() {
		// Set before prepare and open so the activity is created under Serbian and enables the
		// switch.
		Locale.setDefault(new Locale("sr"));
		Context context = AppHost.prepare();
		prefs(context).edit().remove("to_cyrillic").commit();
		Settings settings = open(context, 0).get();

		View cyrillic = settings.findViewById(R.id.settingsToCyrillic);
		assertTrue(cyrillic.isEnabled());
		cyrillic.performClick();
		assertTrue(prefs(context).getBoolean("to_cyrillic", false));
		// Application.getToCyrillic must agree with the stored preference.
		assertTrue(Application.getToCyrillic(context));
	}

	@Test
	public void newThemeRestartsIntoIt() throws Exception {
		Context context = AppHost.prepare();
		// Theme 1 is stored first so that picking item 3 is a real change.
		prefs(context).edit().putInt("theme", 1).commit();
		ActivityController<Settings> controller = open(context, 0);
		Settings settings = controller.get();

		((Spinner) settings.findViewById(R.id.settingsTheme)).setSelection(3);
		AppHost.pump(200);
		// The checks come after pause, stop and destroy, so this test passes whether the theme is
		// saved on selection or while the screen closes.
		controller.pause().stop().destroy();

		assertEquals(3, prefs(context).getInt("theme", 1));
		assertEquals(Loader.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		Matches matches = AppHost.start(Matches.class, new Intent(context, Matches.class));
		// A freshly started Matches must apply the resource at THEMES[3], which shows the stored
		// index is used when later screens start.
		assertEquals(Settings.THEMES[3], (int) ((ShadowContextThemeWrapper) Shadow.extract(matches)).callGetThemeResId());
	}

	@Test
	public void notificationsTabStoresEverySwitchAndSubscribes() {
		Context context = AppHost.prepare();
		// A LinkedHashMap keeps the boxes in this order, and each key doubles as the failure
		// message.
		Map<Integer, String> keys = new LinkedHashMap<>();
		keys.put(R.id.settingsNotVibration, "notifications_vibration");
		keys.put(R.id.settingsNotMatchLineUp, "notify_match_lineup");
		keys.put(R.id.settingsNotMatchStart, "notify_match_start");
		keys.put(R.id.settingsNotMatchFinish, "notify_match_finish");
		keys.put(R.id.settingsNotMatchGoal, "notify_match_goal");
		keys.put(R.id.settingsNotMatchRedCard, "notify_match_redcard");
		keys.put(R.id.settingsNotMatchHalftime, "notify_match_halftime");
		keys.put(R.id.settingsNotMatchRestart, "notify_match_restart");
		keys.put(R.id.settingsNotPlayerIn, "notify_player_in");
		keys.put(R.id.settingsNotPlayerOut, "notify_player_out");
		keys.put(R.id.settingsNotPlayerInjured, "notify_player_injured");
		keys.put(R.id.settingsNotPlayerGoal, "notify_player_goal");
		keys.put(R.id.settingsNotPlayerPenaltyMissed, "notify_player_penaltymissed");
		keys.put(R.id.settingsNotPlayerOwngoal, "notify_player_owngoal");
		keys.put(R.id.settingsNotPlayerAssist, "notify_player_assist");
		keys.put(R.id.settingsNotPlayerRed, "notify_player_red");
		keys.put(R.id.settingsNotPlayerYellow, "notify_player_yellow");
		keys.put(R.id.settingsNotPlayerLined, "notify_player_lined");
		keys.put(R.id.settingsNotPlayerBench, "notify_player_bench");
		// The service is on and two topics are stored, and each switch key is removed, so every
		// box must show checked from its default.
		SharedPreferences.Editor editor = prefs(context).edit().putBoolean("notifications_service", true)
				.putString(CloudMessagingService.PREF_FCM_TOPICS, "ws/team_20,ws/season_502");
		for (String key : keys.values()) editor.remove(key);
		editor.commit();
		Settings settings = open(context, 1).get();

		for (Map.Entry<Integer, String> e : keys.entrySet()) {
			CheckBox box = settings.findViewById(e.getKey());
			assertTrue(e.getValue(), box.isChecked());
			box.performClick();
			// The default true means this passes only if the click actually wrote false.
			assertFalse(e.getValue(), prefs(context).getBoolean(e.getValue(), true));
		}

		// The service switch: off disables the options that depend on it, on subscribes the topics.
		CheckBox service = settings.findViewById(R.id.settingsNotifications);
		service.performClick();
		assertFalse(prefs(context).getBoolean("notifications_service", true));
		assertFalse(settings.findViewById(R.id.settingsNotPlayerGoal).isEnabled());
		// Both topic lists are emptied so the topics seen below can come only from switching the
		// service back on.
		CloudMessagingService.clearSubscribedTopicsList();
		FirebaseMessaging.getInstance().topics.clear();
		service.performClick();
		assertTrue(prefs(context).getBoolean("notifications_service", false));
		assertTrue(settings.findViewById(R.id.settingsNotPlayerGoal).isEnabled());
		// The stored "ws/team_20" must arrive as "ws_team_20", so a slash becomes an underscore
		// before subscribing.
		assertTrue(FirebaseMessaging.getInstance().topics.toString(),
				FirebaseMessaging.getInstance().topics.containsAll(java.util.Arrays.asList("ws_team_20", "ws_season_502")));
	}

	private static EditText enterNick(Settings settings, String nick) {
		EditText field = settings.findViewById(R.id.settingsChatNick);
		field.setText(nick);
		// IME_ACTION_DONE stands in for the keyboard's Done key, which starts the check.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Waits until the progress view is GONE, meaning the check has ended, before the caller
		// reads errors or preferences.
		AppHost.until(() -> settings.findViewById(R.id.settingsChatNickProgress).getVisibility() == View.GONE);
		return field;
	}

	@Test
	public void chatTabChecksTheNickname() {
		Context context = AppHost.prepare();
		// An empty stored nick and a null cached nickname make getNickName below depend on what
		// the accepted check stores.
		prefs(context).edit().putBoolean("chat_service", true).putString("chat_nick", "").commit();
		Application.setNickName(null);
		Settings settings = open(context, 2).get();
		assertTrue(settings.findViewById(R.id.settingsChatNick).isEnabled());

		// Ana1 belongs to another device: the server answers "exists".
		EditText field = enterNick(settings, "Ana1");
		// getError returns a CharSequence, possibly null, so String.valueOf turns it into a String
		// before it is compared.
		assertEquals(settings.getString(R.string.settings_chat_nick_exists), String.valueOf(field.getError()));
		// A nickname the server refuses is never saved.
		assertEquals("", prefs(context).getString("chat_nick", ""));

		field = enterNick(settings, "Zed7");
		assertEquals("Zed7", prefs(context).getString("chat_nick", ""));
		assertEquals("Zed7", Application.getNickName(context));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsChatNickValid).getVisibility());
		// Acceptance shows both the valid mark and a toast.
		assertEquals(settings.getString(R.string.settings_chat_nick_valid), ShadowToast.getTextOfLatestToast());

		// An emptied field or other characters than letters and digits are refused without asking.
		field = enterNick(settings, "");
		assertEquals(settings.getString(R.string.settings_chat_nick_invalid), String.valueOf(field.getError()));
		field = enterNick(settings, "Zed_8");
		assertEquals(settings.getString(R.string.settings_chat_nick_invalid), String.valueOf(field.getError()));
		// Refused input leaves the earlier accepted nickname in place.
		assertEquals("Zed7", prefs(context).getString("chat_nick", ""));

		// Turning chat off locks the field.
		settings.findViewById(R.id.settingsChat).performClick();
		assertFalse(prefs(context).getBoolean("chat_service", true));
		// With chat off the nickname field can no longer be edited.
		assertFalse(settings.findViewById(R.id.settingsChatNick).isEnabled());
	}
}
