package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zennoria.Application;
import com.zennoria.soccer.adapter.WidgetMatchesAdapter;
import com.zennoria.soccer.util.WidgetMatchesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetMatchesTest {

	private static final String DATA = "com.zennoria.widget.matches.list.DATA";

	@Test
	public void updateFillsTheRowsAndARowOpensItsMatch() throws Exception {
		Context context = AppHost.prepare();
		int widget = addWidget(context);
		RemoteViewsService.RemoteViewsFactory rows = rows(widget);

		// s=wm: today's and live matches, a header where the competition changes.
		int live = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			if (text(context, rows.getViewAt(i)).contains("Atlético Sierra")) live = i;
		}
		String row = text(context, rows.getViewAt(live));
		assertTrue(row, row.matches("(?s)(LA LIGA\nToday\n)?\\d+'\nAtlético Sierra\n\\d+ : \\d+\nReal Costa\n"));
		assertTrue(text(context, rows.getViewAt(0)).startsWith("LA LIGA\n"));

		// A tap opens the app through Loader with the row's match.
		Intent tap = new Intent(context, Loader.class);
		tap.fillIn(fillIn(rows.getViewAt(live)), 0);
		AppHost.setInstalledFromStore(context);
		context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE).edit()
				.putBoolean("hidedisclaimer", true).putInt("theme", 1).putBoolean("ask_sws", true).commit();
		Loader loader = AppHost.start(Loader.class, tap);
		for (int i = 0; i < 100 && !Application.loaded; i++) AppHost.pump(200);

		Intent next = shadowOf(loader).getNextStartedActivity();
		assertEquals(MatchInfo.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("com.zennoria.pro.soccer.match.info.JSON_DATA").contains("\"id\":5007"));
	}

	@Test
	public void refreshFetchesAgainAndKeepsTheRowsWhenItFails() throws Exception {
		Context context = AppHost.prepare();
		int widget = addWidget(context);
		rows(widget);
		SharedPreferences prefs = context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The refresh (the sync button's and the alarm's intent, which the rows' load arms).
		prefs.edit().remove(DATA).commit();
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		for (int i = 0; i < 100 && prefs.getString(DATA, null) == null; i++) AppHost.pump(200);
		assertNotNull(prefs.getString(DATA, null));

		// Without a reply the rows already shown stay, and the next try is set.
		int count = rows(widget).getCount();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		prefs.edit().putString("url", AppHost.BASE + "/gone").remove(DATA).commit();
		alarm.operation.send();
		for (int i = 0; i < 100 && shadowOf(alarms).peekNextScheduledAlarm() == alarm; i++) AppHost.pump(200);
		assertEquals(count, rows(widget).getCount());
		assertNull(prefs.getString(DATA, null));
	}

	// ---- helpers ----

	/** A widget put on the home screen while the app is in the background; its first update has come in. */
	private static int addWidget(Context context) {
		((Application) context).activityPaused();
		WidgetMatchesAdapter.setData(null);
		int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetMatches.class, R.layout.widget_matches);
		for (int i = 0; i < 100 && WidgetMatchesAdapter.countData() == 0; i++) AppHost.pump(200);
		return widget;
	}

	/** The widget's list rows, as its host gets them from WidgetMatchesService. */
	private static RemoteViewsService.RemoteViewsFactory rows(int widget) {
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetMatchesService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		factory.onCreate();
		factory.onDataSetChanged();
		assertTrue(factory.getCount() > 0);
		return factory;
	}

	private static String text(Context context, RemoteViews views) {
		return AppHost.text(views.apply(context, new FrameLayout(context)));
	}

	/** The fill-in intent the row sets for a click (the host merges it into the widget's Loader intent). */
	private static Intent fillIn(RemoteViews views) throws Exception {
		for (Object action : (List<?>) field(views, "mActions")) {
			if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
				return (Intent) field(field(action, "mResponse"), "mFillIntent");
			}
		}
		throw new AssertionError("no fill-in intent");
	}

	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
