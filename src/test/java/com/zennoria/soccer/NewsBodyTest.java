/*
 * Starts NewsBody with the extras of one news item and compares the text it lays out, in order. It
 * then checks that tapping the title fires an ACTION_VIEW Intent for the item's link.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NewsBody, started with the extras of one news item. */
@RunWith(RobolectricTestRunner.class)
public class NewsBodyTest {

	@Test
	public void showsTheItemItWasStartedWithAndOpensItsLink() {
		Context context = AppHost.prepare();
		// All seven extras are set so the whole screen text can be compared; the expected text has
		// no line for IMAGE.
		NewsBody body = AppHost.start(NewsBody.class, new Intent(context, NewsBody.class)
				.putExtra(NewsBody.TITLE, "Real Costa ready for the derby")
				.putExtra(NewsBody.DESCRIPTION, "Ortiz names an unchanged side.")
				.putExtra(NewsBody.LINK, AppHost.BASE + "/news/1")
				.putExtra(NewsBody.CREATOR, "R. Blanco")
				.putExtra(NewsBody.DATE, "17-12-2026 9:30")
				.putExtra(NewsBody.IMAGE, AppHost.BASE + "/img/news1.png")
				.putExtra(NewsBody.SOURCE, "Diario Gol"));

		// The source is the title in the window's bar; the image is not shown.
		assertEquals("Real Costa ready for the derby\nR. Blanco\n17-12-2026 9:30\nOrtiz names an unchanged side.\nDiario Gol\n",
				AppHost.screen(body));
		// The title is the tap target; the started Intent is read from the shadow, not launched.
		body.findViewById(R.id.tvTitle).performClick();
		Intent link = shadowOf(body).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(AppHost.BASE + "/news/1", link.getDataString());
	}
}
