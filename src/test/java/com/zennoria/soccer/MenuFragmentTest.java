/*
 * Checks the side menu that Matches shows, driven through Robolectric. One test follows a first
 * launch from Loader into Matches, then clicks menu rows and reads each Intent they start from the
 * activity's shadow. The other test starts Matches directly, opens the drawer with the dots button
 * and follows its settings view. Both use AppHost to prepare the context and to start or follow
 * activities. The startup test waits for Application.loaded before it reads the season rows.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zennoria.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

	/**
	 * Intent extra that carries the selected menu item: season rows send their id under it, and
	 * the drawer test passes 2 to start Matches without Loader.
	 */
	private static final String SELECTED = "com.zennoria.pro.soccer.menufragment.item_selected";

	@Test
	public void sectionsAndStartupSeasonsOpenTheirScreens() throws Exception {
		Matches matches = afterStartup();
		ListView menu = matches.findViewById(android.R.id.list);

		// Each click's Intent is taken off the shadow by getNextStartedActivity, so each check
		// sees only the screen its own click started.
		assertEquals(Matches.class.getName(), open(matches, menu, 0).getComponent().getClassName());
		assertEquals(Live.class.getName(), open(matches, menu, 1).getComponent().getClassName());
		assertEquals(Seasons.class.getName(), open(matches, menu, 2).getComponent().getClassName());
		assertEquals(News.class.getName(), open(matches, menu, 3).getComponent().getClassName());
		assertEquals(Bookmarks.class.getName(), open(matches, menu, 4).getComponent().getClassName());
		// The startup reply's favourite (fvs) and top seasons follow their headers.
		StringBuilder rows = new StringBuilder();
		// Rows from position 5 on are built through the adapter with no convert view, so all of
		// them are read, including any the list has not laid out.
		for (int i = 5; i < menu.getCount(); i++) rows.append(AppHost.text(menu.getAdapter().getView(i, null, menu)));
		assertEquals("Favourites\nLa Liga\nTop competitions\nLa Liga\nPremier Division\nNational Cup\n", rows.toString());
		// Position 6 is the first La Liga row, under the Favourites header; its Intent carries
		// 1000012 and the season JSON with id 501.
		Intent season = open(matches, menu, 6);
		assertEquals(SeasonInfo.class.getName(), season.getComponent().getClassName());
		assertEquals(1000012, season.getIntExtra(SELECTED, 0));
		assertTrue(season.getStringExtra("com.zennoria.pro.soccer.season.JSON_SEASON_DATA").contains("\"id\":501"));
		// With the rows listed above, the count is 11 and count - 2 is 9, Premier Division; its
		// extra, 2000013, differs from the favourite's.
		season = open(matches, menu, menu.getCount() - 2);
		assertEquals(2000013, season.getIntExtra(SELECTED, 0));
	}

	@Test
	public void openDrawerOffersSettings() throws Exception {
		Context context = AppHost.prepare();
		Matches matches = AppHost.start(Matches.class, new Intent(context, Matches.class).putExtra(SELECTED, 2));

		matches.findViewById(R.id.ab_menu_button_dots).performClick();
		DrawerLayout drawer = matches.findViewById(R.id.drawer_layout);
		// Each clock advance followed by computeScroll moves the drawer's slide further, so
		// isDrawerOpen holds only after the loop.
		for (int i = 0; i < 5; i++) {
			AppHost.advance(200);
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(matches.findViewById(R.id.navigation_drawer)));
		assertEquals(View.VISIBLE, matches.findViewById(R.id.ab_settings).getVisibility());

		matches.findViewById(R.id.viewSettings).performClick();
		assertEquals(Settings.class.getName(), shadowOf(matches).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers ----

	/** A first launch without dialogs, followed from Loader into Matches with a freshly built menu. */
	private static Matches afterStartup() throws Exception {
		Context context = AppHost.prepare();
		AppHost.setInstalledFromStore(context);
		context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE).edit()
				.putBoolean("hidedisclaimer", true).putInt("theme", 1).putBoolean("ask_sws", true).commit();
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));
		// Polls at most 100 rounds of 200 ms, so the test cannot hang if loading never finishes.
		for (int i = 0; i < 100 && !Application.loaded; i++) AppHost.pump(200);
		// The extra 800 ms gives Loader time to start the next screen once loading is done.
		AppHost.advance(800);
		return (Matches) AppHost.follow(loader);
	}

	/** Clicks the menu row; the screen it starts. */
	private static Intent open(Matches matches, ListView menu, int position) {
		// A freshly built row view is passed along with the position and the adapter's id for that
		// row, as a real tap would deliver them.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, menu.getItemIdAtPosition(position));
		return shadowOf(matches).getNextStartedActivity();
	}

}
