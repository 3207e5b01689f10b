/*
 * Runs with the "sr" qualifier, so the device language is Serbian. Application caches the
 * to_cyrillic option, the language and the converter in statics, and reset clears them by
 * reflection before and after each test so each test starts fresh. The first test turns the option
 * on, waits for converted names on Matches, then reads the serialized dictionary cyrillic.dic from
 * the cache folder after pausing. The second calls CyrillicConverter directly with a folder under
 * target.
 */
package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyvitia.CyrillicConverter;
import com.zennoria.Application;
import com.zennoria.soccer.util.SoccerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** The to_cyrillic option on a Serbian device: marked texts and converted labels in Cyrillic, the dictionary kept. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sr")
public class CyrillicTest {

	/** The app caches the option, the device language and the converter (with its folder) for the process. */
	@Before
	@After
	public void reset() throws Exception {
		Application.setToCyrillic(null);
		// language and converter are private static fields, nulled through reflection.
		for (String name : new String[] {"language", "converter"}) {
			Field field = Application.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void matchesShowCyrillicAndKeepTheDictionary() throws Exception {
		Context context = AppHost.prepare();
		SoccerUtils.getPreferences(context).edit().putBoolean("to_cyrillic", true).commit();
		ActivityController<Matches> controller = Robolectric.buildActivity(Matches.class, new Intent(context, Matches.class)
				.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 2)).setup();
		String screen = "";
		// Polls the screen up to 60 times, pumping 500 ms between reads, so it gives up after
		// about 30 s.
		for (int i = 0; i < 60 && !screen.contains("Реал Цоста"); i++, AppHost.pump(500)) screen = AppHost.screen(controller.get());
		assertTrue(screen, screen.contains("СПАИН: ЛА ЛИГА"));
		assertTrue(screen, screen.contains("Реал Цоста"));

		controller.pause();
		// The dictionary file is read only after pausing and letting 7 s of main-looper time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getCacheDir(), "cyrillic.dic")))) {
			// The file holds a serialized Map from the Latin text to its Cyrillic form.
			assertEquals("Реал Цоста", ((Map<?, ?>) in.readObject()).get("Real Costa"));
		}
	}

	@Test
	public void digraphsBecomeOneLetter() {
		CyrillicConverter converter = new CyrillicConverter(new File("target").getAbsolutePath());
		// Each Latin digraph (lj, dž, nj) turns into a single Cyrillic letter, and upper case is
		// kept.
		assertEquals("Љубљана", converter.toCyrillic("Ljubljana"));
		assertEquals("Џеко", converter.toCyrillic("Džeko"));
		assertEquals("ЊЕГОШ", converter.toCyrillic("NJEGOŠ"));
	}
}
