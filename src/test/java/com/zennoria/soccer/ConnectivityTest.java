/*
 * Checks the offline flow. With no active network, starting Matches queues the Disconnected
 * screen. That screen survives retries and offline broadcasts, finishes when a CONNECTIVITY_ACTION
 * broadcast arrives while connected, and leaves no receiver for that action.
 * ConnectionChangeReceiver.activity is a static shared across tests, so setUp clears it. The
 * second test fetches a reply and an image from the test server through HttpUtil.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zennoria.HttpUtil;
import com.zennoria.soccer.util.ConnectionChangeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/** Losing and regaining the connection: Disconnected opens on resume and closes when the network is back; the download helpers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

	private Context context;

	@Before
	public void setUp() {
		context = AppHost.prepare();
		ConnectionChangeReceiver.activity = null;
	}

	private void setOnline(boolean online) {
		// Online installs a connected Wi-Fi NetworkInfo on the shadow ConnectivityManager; offline
		// installs null, meaning no active network at all.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	@Test
	public void offlineResumeShowsDisconnectedUntilTheNetworkIsBack() throws Exception {
		setOnline(false);
		Matches matches = AppHost.start(Matches.class, new Intent(context, Matches.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 2));
		// Started while offline, Matches queues Disconnected as its first start.
		Intent next = shadowOf(matches).getNextStartedActivity();
		assertEquals(Disconnected.class.getName(), next.getComponent().getClassName());
		// Built with its own controller so the test can later pause, stop and destroy it.
		ActivityController<Disconnected> controller = Robolectric.buildActivity(Disconnected.class, next).setup();
		Disconnected disconnected = controller.get();
		assertTrue(AppHost.screen(disconnected), AppHost.screen(disconnected).contains("No internet connection"));

		// Retry while still offline: it stays and says so.
		disconnected.onClickHandler(null);
		assertFalse(disconnected.isFinishing());
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		// A change that leaves the device offline does not close it either.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcast receivers run on the main looper, so it is idled before the screen's state is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(disconnected.isFinishing());

		setOnline(true);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(disconnected.isFinishing());
		// After finishing, no receiver registered on the application still listens for
		// CONNECTIVITY_ACTION.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
		controller.pause().stop().destroy();
		// Destroying the screen clears the static reference that setUp also resets.
		assertNull(ConnectionChangeReceiver.activity);
		// Back online, resuming opens nothing more.
		ConnectionChangeReceiver.checkOnline(matches);
		// Online, checkOnline queues no start on Matches.
		assertNull(shadowOf(matches).getNextStartedActivity());
	}

	@Test
	public void downloadHelpersHandOverWhatTheServerSent() throws Exception {
		InputStream stream = new HttpUtil().URLToStream(new URL(AppHost.BASE + "/data_317.php?s=mh&m=5007"));
		// The match reply for id 5007 is a JSON object, so its first line starts with "{".
		assertTrue(new BufferedReader(new InputStreamReader(stream)).readLine().startsWith("{"));
		stream.close();

		File file = new File(context.getCacheDir(), "shield11.png");
		// One call both saves the download to the given file and decodes it; the shield decodes 48
		// pixels wide.
		Bitmap shield = new HttpUtil().URLToFileAndBitmap(new URL(AppHost.BASE + "/shields/11.png"), file);
		assertTrue(file.length() > 0);
		assertEquals(48, shield.getWidth());
	}
}
