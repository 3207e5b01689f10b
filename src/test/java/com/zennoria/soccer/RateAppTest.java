/*
 * Sets Application.showRating, starts Matches, follows it to the RateApp screen it starts, and
 * answers the rating prompt. The positive button must open the store page and finish the screen;
 * the negative button must finish it without starting anything.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zennoria.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt a screen opens when Application.showRating is set. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

	private RateApp rateApp;

	@Before
	public void setUp() throws Exception {
		Context context = AppHost.prepare();
		// Set before Matches starts, since Matches reads it on start.
		Application.showRating = true;
		Matches matches = AppHost.start(Matches.class, new Intent(context, Matches.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 2));
		rateApp = (RateApp) AppHost.follow(matches);
	}

	private AlertDialog prompt() {
		// Takes the latest dialog and checks that its message is on screen before a test presses
		// one of its buttons.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String screen = AppHost.screen(rateApp);
		assertTrue(screen, screen.contains("Enjoying the app? Please take a moment to rate it."));
		return dialog;
	}

	@Test
	public void rateNowOpensTheStorePage() {
		prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		Intent store = shadowOf(rateApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zennoria.pro.soccer", store.getDataString());
		assertTrue(rateApp.isFinishing());
	}

	@Test
	public void notNowJustCloses() {
		prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(rateApp).getNextStartedActivity());
		assertTrue(rateApp.isFinishing());
	}
}
