/*
 * Tests the Loader screen's start-up chain. It shows the version, checks the installer, shows the
 * disclaimer and theme dialogs, fetches or reuses the s=startup reply, shows a server message once
 * per id, then starts the next screen. noDialogs pre-stores the answers so the chain runs without
 * dialogs, and startup builds a cached reply with a chosen version check and message. Statics such
 * as Application.loaded and SoccerProvider.baseURL stay set across Loader runs, so tests set them
 * explicitly. Each test ends by reading which activity the loader queued.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.SoccerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	private static final String SEASON = "com.zennoria.pro.soccer.season.JSON_SEASON_DATA";
	private static final String SELECTED = "com.zennoria.pro.soccer.menufragment.item_selected";

	@Test
	public void startsWithVersionAndDisclaimer() {
		Context context = AppHost.prepare();
		// Marks the app as installed from the store; without this the loader finishes at once, as
		// closesWithoutInstaller shows.
		AppHost.setInstalledFromStore(context);
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

		assertFalse(loader.isFinishing());
		assertEquals("3.17", ((TextView) loader.findViewById(R.id.loaderVersion)).getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.dialogOkDisclaimer));
	}

	@Test
	public void closesWithoutInstaller() {
		Context context = AppHost.prepare();
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

		assertTrue(loader.isFinishing());
	}

	@Test
	public void firstLaunchRunsTheStartupChainIntoTheDefaultLeague() {
		Context context = AppHost.prepare();
		AppHost.setInstalledFromStore(context);
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

		// Disclaimer: "don't show again", then OK stores the version.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.dialogDontShowAgain)).setChecked(true);
		dialog.findViewById(R.id.dialogOkDisclaimer).performClick();
		assertTrue(prefs(context).getBoolean("hidedisclaimer", false));
		// OK records the current version, 3.17, as the disclaimed one.
		assertEquals("3.17", prefs(context).getString("askdisclaimed", ""));

		// Theme picker: the choice is stored as it is made.
		dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.dialogThemeSpinner)).setSelection(3);
		AppHost.pump(200);
		// The theme is stored on selection, before OK is pressed.
		assertEquals(3, prefs(context).getInt("theme", -1));
		dialog.findViewById(R.id.dialogOkDisclaimer).performClick();

		// s=startup: the server's default league (cl 12) is offered as the start screen.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
		ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertTrue(AppHost.text(choices), AppHost.text(choices).startsWith("La Liga\nAll matches"));
		shadowOf(choices).performItemClick(0);
		AppHost.advance(800);

		Intent next = shadowOf(loader).getNextStartedActivity();
		assertEquals(SeasonInfo.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra(SEASON), next.getStringExtra(SEASON).contains("\"idc\":12"));
		// The selected-menu extra is 1000012 for league 12.
		assertEquals(1000012, next.getIntExtra(SELECTED, 0));
		// What the keys of the reply left behind.
		SoccerDBUtil dbu = new SoccerDBUtil(context);
		// url and url_shield come from the reply's gu block.
		assertEquals(AppHost.BASE, prefs(context).getString("url", ""));
		assertEquals(AppHost.BASE + "/shields", prefs(context).getString("url_shield", ""));
		assertEquals("12", dbu.getConfig("defaultseason2"));
		assertTrue(dbu.getConfig("favseasonjson"), dbu.getConfig("favseasonjson").contains("La Liga"));
		assertTrue(dbu.getConfig("topseasonjson"), dbu.getConfig("topseasonjson").contains("Premier Division"));
		assertTrue(prefs(context).getString("startup_data", "").contains("\"gu\""));
		assertEquals("n", dbu.getConfig("first_launch"));
	}

	@Test
	public void disclaimerCancelClosesTheApp() {
		Context context = AppHost.prepare();
		AppHost.setInstalledFromStore(context);
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

		ShadowDialog.getLatestDialog().findViewById(R.id.dialogCancelDisclaimer).performClick();

		assertTrue(loader.isFinishing());
	}

	@Test
	public void startWithSeasonAlreadySetGoesOnToTheSeason() {
		Context context = AppHost.prepare();
		AppHost.setInstalledFromStore(context);
		// With start_with_season set and ask_sws false, the chain skips the start-screen question
		// and opens the season.
		noDialogs(context).putBoolean("start_with_season", true).putBoolean("ask_sws", false).commit();
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

		// Application.loaded turns true when the startup data is in; the 800 ms advance then lets
		// the next screen start.
		waitFor(() -> Application.loaded);
		AppHost.advance(800);

		Intent next = shadowOf(loader).getNextStartedActivity();
		assertEquals(SeasonInfo.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void cachedReplyIsReusedAndItsMessageShownOncePerId() {
		Context context = AppHost.prepare();
		Loader loader = startWithCachedMessage(context);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.screen(loader), AppHost.screen(loader).contains("Cup final tonight"));
		assertTrue(new SoccerDBUtil(context).getConfig("topseasonjson").contains("Cached Cup"));
		AppHost.pump(1500);
		AppHost.advance(800);
		// While message 7 is on screen, nothing is started even after time passes.
		assertNull("nothing opens while the message is shown", shadowOf(loader).getNextStartedActivity());

		dialog.findViewById(android.R.id.button1).performClick();
		AppHost.advance(800);
		assertEquals(Matches.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		// Exactly one screen is started.
		assertNull(shadowOf(loader).getNextStartedActivity());
		// OK stores the message id in the messages config, which suppresses it on the next start.
		assertEquals("7", new SoccerDBUtil(context).getConfig("messages"));

		// The same id is not shown again.
		Application.loaded = false;
		Loader again = AppHost.start(Loader.class, new Intent(context, Loader.class));
		AppHost.advance(800);
		assertEquals(Matches.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnTheMessageGoesOnWithoutStoringIt() {
		Context context = AppHost.prepare();
		Loader loader = startWithCachedMessage(context);

		ShadowDialog.getLatestDialog().onBackPressed();
		AppHost.advance(800);
		assertEquals(Matches.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		// Dismissing with back stores no id, so the message is not marked as seen.
		assertNull(new SoccerDBUtil(context).getConfig("messages"));
	}

	/** A store install's later start on a fresh cached reply that carries message 7. */
	private static Loader startWithCachedMessage(Context context) {
		AppHost.setInstalledFromStore(context);
		// first_launch "n" and the current startup_time and version make this a later start on a
		// fresh cached reply.
		new SoccerDBUtil(context).setConfig("first_launch", "n");
		noDialogs(context).putLong("startup_time", System.currentTimeMillis()).putString("startup_version", "3.17")
				.putString("startup_data", startup("\"result\":\"ok\"", "{\"id\":\"7\",\"text\":\"Cup final tonight\"}")).commit();
		return AppHost.start(Loader.class, new Intent(context, Loader.class));
	}

	@Test
	public void disabledVersionStopsTheLoader() {
		Context context = AppHost.prepare();
		AppHost.setInstalledFromStore(context);
		noDialogs(context).putLong("startup_time", System.currentTimeMillis()).putString("startup_version", "3.17")
				.putString("startup_data", startup("\"result\":\"no\"", "{\"id\":\"0\",\"text\":\"\"}")).commit();
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));
		AppHost.advance(800);

		assertEquals("Version 3.17 is disabled", ((TextView) loader.findViewById(R.id.loaderMessage)).getText().toString());
		// The disabled message stays, and no screen opens.
		assertNull(shadowOf(loader).getNextStartedActivity());
	}

	@Test
	public void failedRequestShowsProblemsAndRetries() {
		Context context = AppHost.prepare();
		AppHost.setInstalledFromStore(context);
		// Points the stored url at a path that fails, so the first request fails.
		noDialogs(context).putString("url", AppHost.BASE + "/gone").commit();
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

		waitFor(() -> loader.findViewById(R.id.loaderProblems).getVisibility() == View.VISIBLE);
		// The server is back: the retry 5 s later gets the reply and the chain goes on.
		SoccerProvider.baseURL = AppHost.BASE;
		// One 5000 ms step brings the retry due.
		AppHost.advance(5000);
		waitFor(() -> Application.loaded);
		AppHost.advance(800);

		assertEquals(Matches.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serbianIsOfferedCyrillic() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is switched to Serbian and the cached language cleared; both are
		// restored in finally so other tests keep their own locale.
		Locale.setDefault(new Locale("sr", "RS"));
		language(null);
		try {
			Context context = AppHost.prepare();
			AppHost.setInstalledFromStore(context);
			noDialogs(context).commit();
			Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkCyrillic) != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((CheckBox) dialog.findViewById(R.id.dialogEnableCyrillic)).setChecked(true);
			dialog.findViewById(R.id.dialogOkCyrillic).performClick();
			AppHost.advance(800);

			assertTrue(prefs(context).getBoolean("to_cyrillic", false));
			// After the Cyrillic dialog, the chain goes on to Matches.
			assertEquals(Matches.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		} finally {
			Locale.setDefault(locale);
			language(null);
		}
	}

	// ---- helpers ----

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE);
	}

	/** Disclaimer accepted, theme chosen and the start screen asked before: the chain runs without dialogs. */
	private static SharedPreferences.Editor noDialogs(Context context) {
		return prefs(context).edit().putBoolean("hidedisclaimer", true).putInt("theme", 1).putBoolean("ask_sws", true);
	}

	/** A startup reply with the given version check and message, and a top list of its own. */
	private static String startup(String cv, String ntf) {
		// The reply carries gu with the test server's url and shields, the given version check and
		// message, an empty favourites list, a top list of only "Cached Cup" and default league
		// 12.
		return "{\"gu\":{\"result\":\"ok\",\"url\":\"" + AppHost.BASE + "\",\"shields\":\"" + AppHost.BASE + "/shields\"},"
				+ "\"cv\":{" + cv + "},\"ntf\":" + ntf + ",\"fvs\":{\"ids\":\",\",\"items\":[]},"
				+ "\"top\":[{\"id\":\"503\",\"idc\":14,\"tipo\":1,\"rk\":\"n\",\"nw\":\"n\",\"nombre\":\"Cached Cup\",\"pais\":\"gb-eng\"}],"
				+ "\"dh\":\"0\",\"nst\":\",\",\"cl\":\"12\"}";
	}

	private static void waitFor(BooleanSupplier condition) {
		AppHost.until(condition);
		// The assert fails the test here if the condition is still false when the wait ends.
		assertTrue(condition.getAsBoolean());
	}

	/** Application caches the device language once a process; a new process would read it again. */
	private static void language(String value) throws Exception {
		// Cleared through reflection because the field is private and static.
		Field field = Application.class.getDeclaredField("language");
		field.setAccessible(true);
		field.set(null, value);
	}
}
