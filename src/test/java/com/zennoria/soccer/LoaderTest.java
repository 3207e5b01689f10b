package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	@Test
	public void startsWithVersionAndDisclaimer() {
		Context context = AppHost.prepare();
		AppHost.setInstalledFromStore(context);
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

		assertFalse(loader.isFinishing());
		assertEquals("3.17", ((TextView) loader.findViewById(R.id.loaderVersion)).getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.dialogOkDisclaimer));
	}

	@Test
	public void closesWithoutInstaller() {
		Context context = AppHost.prepare();
		Loader loader = AppHost.start(Loader.class, new Intent(context, Loader.class));

		assertTrue(loader.isFinishing());
	}
}
