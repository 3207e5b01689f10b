/*
 * Exercises the three tabs of News on a tall British-English device, so long lists fit and the
 * device country is gb. Each test opens News through the menu extra, then waits with AppHost.until
 * or pump for the server's replies before it reads the current fragment's text. The feed, country
 * and date pickers are driven through the latest dialog. The private helpers hold the shared
 * steps: opening, reading the tab, waiting for a string, swiping the pager, clicking a view and
 * picking a dialog row. The last test passes as long as destroying the activity during a cover
 * download throws nothing.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.zennoria.soccer.adapter.NewsAdapter;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** News from the menu: the news, transfers (s=tra) and covers (s=cov) tabs, on a tall device in Great Britain. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB-w400dp-h2000dp")
public class NewsTest {

	/**
	 * MENU_NEWS under the menu extra starts News as a tap on the menu would.
	 */
	private static News open() {
		Context context = AppHost.prepare();
		return AppHost.start(News.class, new Intent(context, News.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", MenuFragment.MENU_NEWS));
	}

	private static String tab(News news) {
		// Reads only the fragment the pager currently shows, so text from the other tabs cannot
		// match.
		return AppHost.text(news.getCurrentFragment().getView());
	}

	private static void shows(News news, String text) {
		// until waits for the text to appear; the assert after it reports the whole tab text if
		// the wait gave up.
		AppHost.until(() -> tab(news).contains(text));
		assertTrue(tab(news), tab(news).contains(text));
	}

	/** Swipes to the page and lets it settle, frame by frame, as a user's swipe does. */
	private static void swipe(News news, int position) {
		ViewPager pager = news.findViewById(R.id.pager);
		pager.setCurrentItem(position, true);
		// Sixty frames of 16 ms, about one second, let the smooth scroll finish; computeScroll
		// moves the pager on each frame, and the pump afterwards lets the new page load.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
		AppHost.pump(300);
	}

	private static void click(News news, int id) {
		news.findViewById(id).performClick();
		// 300 ms after each click lets posted work and replies arrive before the next check.
		AppHost.pump(300);
	}

	private static void pick(int position) {
		// The picker's rows sit in the dialog's R.id.list; the shadow click calls the list's
		// item-click listener for that position.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(position);
	}

	@Test
	public void newsTabShowsTheFeedsOfTheServerAndOpensItsLinks() {
		News news = open();
		shows(news, "Northfield top the table");
		// The derby item belongs only to the feed picked below, so it must be absent before the
		// pick.
		assertFalse(tab(news), tab(news).contains("Real Costa ready for the derby"));

		// The feed picker lists the countries of s=nwic, the device's own first.
		click(news, R.id.changeFeed);
		assertTrue(AppHost.screen(news), AppHost.screen(news).endsWith("Choose source\nENGLAND\nSPAIN\n"));
		pick(1);
		shows(news, "Real Costa ready for the derby\nReal Costa ready for the derby\nNEWS\n");

		ListView list = news.findViewById(R.id.lvNoticias);
		shadowOf(list).performItemClick(0);
		Intent view = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(AppHost.BASE + "/news/1", view.getDataString());
		list.getChildAt(0).findViewById(R.id.newsShare).performClick();
		// Sharing starts a chooser, and the text to share sits in the Intent that the chooser
		// wraps in EXTRA_INTENT.
		Intent share = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("Diario Gol | t | Real Costa ready for the derby. Ortiz names an unchanged side for the trip to Atlético Sierra. " + AppHost.BASE + "/news/1"));
	}

	@Test
	public void feedsWithoutNewsShowTheirMessageUntilOneHasNews() {
		News news = open();
		shows(news, "Northfield top the table");
		NewsAdapter adapter = (NewsAdapter) ((ListView) news.findViewById(R.id.lvNoticias)).getAdapter();
		View noNews = news.findViewById(R.id.tvNoticiasSinDatos);

		// A feed with no news ([]), then the pick of one with news.
		adapter.onJSONRetrieved(1, "[]");
		assertEquals(View.VISIBLE, noNews.getVisibility());
		click(news, R.id.changeFeed);
		pick(1);
		shows(news, "Real Costa ready for the derby");
		assertEquals(View.GONE, noNews.getVisibility());

		// With no feed at all the server answers an empty line; the picker then lists nothing.
		adapter.onJSONRetrieved(0, "");
		click(news, R.id.changeFeed);
		assertTrue(AppHost.screen(news), AppHost.screen(news).endsWith("Choose source\n"));
	}

	@Test
	public void transfersTabFollowsTheCountryAndTheSearchField() {
		News news = open();
		// Page 0 holds transfers; page 2 holds the covers.
		swipe(news, 0);
		// The device country first: gb.
		shows(news, "TODAY\nMarco Silva\nCentre-Forward\n24\n€12.00m\n15.000.000 EUR\nReal Costa\nLa Liga\nNorthfield\nPremier Division\nYESTERDAY\nTom Lee");
		assertFalse(tab(news).contains("Álex Núñez"));

		click(news, R.id.viewChooseCountry);
		pick(1);
		shows(news, "Álex Núñez");
		assertFalse(tab(news).contains("Tom Lee"));

		// Search: words starting with the text, in player and team names; every matching day stays open.
		click(news, R.id.viewShowSearch);
		EditText search = news.findViewById(R.id.ab_busqueda);
		// "Ree" and "ree" both keep only Jake Reed, which shows the match ignores case; "r" also
		// keeps Marco Silva, whose row lists Real Costa, and Álex Núñez.
		for (String text : new String[] {"Ree", "r", "ree"}) {
			search.setText(text);
			search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			AppHost.pump(300);
			String tab = tab(news);
			// Each equality ties a player's presence to the text being "r", so those two players
			// must be present only in that round.
			assertTrue(tab, tab.contains("\nJake Reed\n") && tab.contains("Marco Silva") == text.equals("r") && tab.contains("Álex Núñez") == text.equals("r"));
		}
		// Closing the search field clears it and shows every transfer again.
		click(news, R.id.viewShowSearch);
		assertEquals("", search.getText().toString());
		String tab = tab(news);
		assertTrue(tab, tab.contains("Marco Silva") && tab.contains("Álex Núñez") && tab.contains("Jake Reed"));

		// "All" countries.
		click(news, R.id.viewChooseCountry);
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		shows(news, "Tom Lee");
		assertTrue(tab(news).contains("Álex Núñez"));
		// Every day is open, and no group past the last one.
		ExpandableListView list = news.findViewById(R.id.lvTransferenciasEx);
		// getGroupCount is one past the last group index, so position days has no group and cannot
		// be expanded.
		int days = list.getExpandableListAdapter().getGroupCount();
		assertTrue(list.isGroupExpanded(days - 1));
		assertFalse(list.isGroupExpanded(days));
	}

	@Test
	public void coversTabShowsTheCoversOfTheDayChosen() {
		News news = open();
		swipe(news, 2);
		// "1/4" is the counter: the first of four covers.
		shows(news, "England: Daily Sport\n1/4");
		click(news, R.id.navigateNext);
		shows(news, "England: Evening Post\n2/4\n<\n>");

		click(news, R.id.coverShare);
		Intent share = shadowOf(news).getNextStartedActivity();
		// The shared text embeds mfCovers.fecha, the day being shown, so the expectation follows
		// whatever date the tab opened on.
		assertEquals("England: Evening Post - " + AppHost.BASE + "/covers/" + news.mfCovers.fecha
				+ "/EveningPost.big.png - https://eveningpost.example - Via Soccer App", share.getStringExtra(Intent.EXTRA_TEXT));

		// A day with no covers, then an earlier day.
		click(news, R.id.changeDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes months from zero: (2099, 0, 5) is 5 January, shown as "05" and "JAN".
		picker.updateDate(2099, 0, 5);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pump(300);
		shows(news, "Not available");
		assertEquals("05\nJAN\n", AppHost.text(news.findViewById(R.id.changeDate)));
		click(news, R.id.changeDate);
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// (2020, 1, 29) is 29 February of a leap year, shown as "29" and "FEB".
		picker.updateDate(2020, 1, 29);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pump(300);
		shows(news, "England: Daily Sport\n1/4");
		assertEquals("29\nFEB\n", AppHost.text(news.findViewById(R.id.changeDate)));
	}

	@Test
	public void coverWithoutBigImageZoomsToNotAvailable() throws Exception {
		News news = open();
		swipe(news, 2);
		shows(news, "England: Daily Sport\n1/4");
		// The covers are copied through their JSON text, so removing "big" from the first one
		// changes only the copy until setData hands it to the tab.
		JSONArray covers = new JSONArray(news.mfCovers.data.toString());
		covers.getJSONObject(0).remove("big");
		news.mfCovers.setData(covers, false);
		AppHost.pump(500);

		// With no big image for the current cover, the zoom ends with the status view visible.
		click(news, R.id.coverZoom);
		View status = news.findViewById(R.id.coverStatus);
		AppHost.until(() -> status.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, status.getVisibility());
	}

	@Test
	public void closingWhileACoverDownloadsLeavesItBe() {
		Context context = AppHost.prepare();
		ActivityController<News> controller = Robolectric.buildActivity(News.class, new Intent(context, News.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", MenuFragment.MENU_NEWS)).setup();
		// buildActivity with setup keeps the controller, so the test can end the lifecycle itself.
		AppHost.pump(1500);
		News news = controller.get();
		swipe(news, 2);
		shows(news, "England: Daily Sport\n1/4");

		// The next cover starts downloading, and the screen is closed before it arrives.
		news.findViewById(R.id.navigateNext).performClick();
		// The activity is destroyed right after the click, before the pump delivers the cover.
		controller.pause().stop().destroy();
		AppHost.pump(1500);
	}
}
