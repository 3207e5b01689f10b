package com.zennoria.soccer;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
