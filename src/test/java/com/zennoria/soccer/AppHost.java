package com.zennoria.soccer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.SoccerUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test host: points the app at the data server of stubs/server, starts activities as Android would
 * (following the ones they start), waits for the server's replies and reads what is on screen.
 */
public class AppHost {

	public static final String BASE = "https://localhost:" + System.getProperty("server.port", "8443") + "/soccer";

	/** A fresh app state, as in a new process: preferences aimed at the server, nothing loaded or cached yet. */
	public static Context prepare() {
		// Late replies of an earlier test land first.
		pump(500);
		Application.loaded = false;
		Application.showRating = false;
		Live.visibleTournamentsChanged = false;
		Matches.visibleTournamentsChanged = false;
		SoccerDBUtil.bookmarks = null;
		SoccerDBUtil.noShieldTeams = "";
		SoccerUtils.finalizeDBU();
		clear(MenuFragment.class, "adapter");
		clear(CloudMessagingService.class, "mNotifications");
		clear(Application.class, "converter", "language", "nickName", "deviceId", "notificationsEnabled", "chatEnabled",
				"toCyrillic", "narrowFont", "mChatListener", "appMenu", "shieldDownloader");
		Context context = RuntimeEnvironment.getApplication();
		// A device always has an id; Robolectric's starts empty.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e0a9c33f2b7e4");
		context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE).edit()
				.putString("url", BASE).putString("url_shield", BASE + "/shields").commit();
		return context;
	}

	private static void clear(Class<?> cls, String... names) {
		try {
			for (String name : names) {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The record of the store that installed the app, which Loader's installer check reads. */
	public static void setInstalledFromStore(Context context) {
		shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), "com.android.vending", "com.android.vending");
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		pump(1500);
		return controller.get();
	}

	/** Runs the main looper for about ms milliseconds while background requests finish. */
	public static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(50); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds (30 s at most); requests queue behind earlier downloads on one background thread. */
	public static void until(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) pump(100);
	}

	/** Runs the delays posted for the next ms milliseconds (hand-overs, retries, refresh timers) and lets replies in. */
	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		pump(300);
	}

	/** Moves the main looper's clock on by ms, in steps that leave replies time to arrive. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(50); } catch (InterruptedException e) { return; }
		}
	}

	/** Runs the posted delays (the pager settling, the 30 s refresh), then waits for the replies of what they asked. */
	public static void advance(Activity activity, long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		View progress = activity.findViewById(R.id.abProgressBar);
		until(() -> progress.getVisibility() != View.VISIBLE);
		pump(200);
	}

	/** Starts the activity the given one started last, as the system would; null when none. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return null;
		return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** The texts of every visible TextView under the view, in order. */
	public static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	/** The screen's text: the activity's window and the dialog shown last, if any. */
	public static String screen(Activity activity) {
		String s = text(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) s += text(dialog.getWindow().getDecorView());
		return s;
	}

	/** Draws the view at phone size, with each overlay (a dialog's window) centred on it, into a PNG. */
	public static void screenshot(View root, File file, View... overlays) throws Exception {
		int w = 1080, h = 1920;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (View overlay : overlays) {
			overlay.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			overlay.layout(0, 0, overlay.getMeasuredWidth(), overlay.getMeasuredHeight());
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate(w / 20, (h - overlay.getMeasuredHeight()) / 2);
			overlay.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
