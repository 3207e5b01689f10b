package com.zennoria.soccer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start command (bash run start [Screen]): not a test. Starts the launcher, or the named
 * activity, against the data server, follows the screens it opens, prints the text of the screen
 * it reaches and writes target/screens/[Screen].png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String name = System.getProperty("start.activity", "Loader");
		Context context = AppHost.prepare();
		Intent intent;
		if (name.equals("Loader")) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			intent = new Intent(context, Class.forName("com.zennoria.soccer." + name));
		}
		Activity activity = AppHost.start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		AppHost.pump(3000);
		for (Activity next; (next = AppHost.follow(activity)) != null; ) {
			activity = next;
			AppHost.pump(3000);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
		System.out.println(AppHost.screen(activity));
		File png = new File("target/screens/" + name + ".png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			AppHost.screenshot(activity.getWindow().getDecorView(), png, dialog.getWindow().getDecorView());
		} else {
			AppHost.screenshot(activity.getWindow().getDecorView(), png);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
